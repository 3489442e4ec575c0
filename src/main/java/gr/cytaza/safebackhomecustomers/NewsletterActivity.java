/*
 * Newsletter screen. It fetches the articles when its view is created and shows their titles in a
 * list. It also stores their ids as a JSON array under "articles_ids" and calls the inherited
 * checkUnread so the menu's unread count matches the fetched list. Tapping a row builds an
 * ArticleActivity, passes it the chosen article's fields as arguments, and swaps it into the
 * content area.
 */
package gr.cytaza.safebackhomecustomers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the articles from /api/articles by title, stores their ids under "articles_ids" for
 * checkUnread, and opens ArticleActivity for a tapped row.
 */
public class NewsletterActivity extends MyFragment {

    /**
     * Holds the last fetched "articles" array. Row positions index straight into it, because the
     * titles are added in the same order.
     */
    JSONArray articles = new JSONArray();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v_Incl = inflater.inflate(R.layout.activity_newsletter, container, false);
        getArticles(v_Incl);
        return v_Incl;
    }

    public void getArticles(final View v){
        final ProgressDialog progress = ProgressDialog.show(this.getContext(), getResources().getString(R.string.code_loading), getResources().getString(R.string.code_please_wait));
        String API_URL = SecurePreferences.getStringValue(this.getContext(), "api_url", "");
        API_URL = API_URL + "/api/articles";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, API_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progress.dismiss();
                        // Runs after the dismiss, so the dialog closes even when the user has
                        // already left this screen.
                        if (!isAdded()) return;
                        List<String> titles = new ArrayList<>();
                        JSONArray articles_ids = new JSONArray();
                        try {
                            // Without an "articles" field, the previous array is kept (empty at
                            // first), and the stored ids then reflect that array.
                            if (response.has("articles")) {
                                articles = response.getJSONArray("articles");
                            }
                            // A missing title or id throws and ends the loop. Titles and ids added
                            // up to that point are kept, still paired one to one.
                            for(int i=0;i<articles.length();i++){
                                titles.add(articles.getJSONObject(i).getString("title"));
                                // Ids are stored as strings, for example ["5","7"], which
                                // checkUnread compares against the viewed list with optString.
                                articles_ids.put(articles.getJSONObject(i).getString("id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // commit writes the ids before returning. checkUnread, called next, then
                        // counts unread articles against exactly this list.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("articles_ids", articles_ids.toString()).commit();
                        checkUnread();

                        ListView lstNewsletter = (ListView) v.findViewById(R.id.newsletter_list);
                        lstNewsletter.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles));
                        lstNewsletter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ArticleActivity fragment = new ArticleActivity();
                                Bundle args = new Bundle();
                                try {
                                    // position equals the array index because each title was added
                                    // in array order. If one field is missing, the arguments after
                                    // it stay unset and the article still opens.
                                    JSONObject article = articles.getJSONObject(position);
                                    args.putString("article_id", article.getString("id"));
                                    args.putString("article_title", article.getString("title"));
                                    args.putString("article_text", article.getString("text"));
                                    args.putString("article_image", article.getString("image"));
                                    args.putString("article_date", article.getString("created_at"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                fragment.setArguments(args);

                                hideMenuItems();

                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                transaction.replace(R.id.content_fragment, fragment);
                                // A plain commit is used here because the tap happens while the
                                // screen is in front, before its state has been saved.
                                transaction.commit();
                            }
                        });
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is only logged. The list keeps no adapter, so the screen stays empty.
                progress.dismiss();
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                String auth = "Basic "
                        + Base64.encodeToString((SecurePreferences.getStringValue(NewsletterActivity.this.getContext(), "api_username", "") + ":" + SecurePreferences.getStringValue(NewsletterActivity.this.getContext(), "api_password", "")).getBytes(),
                        Base64.NO_WRAP);

                params.put("Content-Type", "application/json");
                params.put("Authorization", auth);

                return params;
            }
        };
        RequestQueue requestQueue = AppDelegate.getRequestQueue();
        requestQueue.add(jsonObjReq);
    }
}
