/*
 * Shows one article taken from the fragment arguments and marks it as read the first time it is
 * opened. The viewed ids live as a JSON array string in the default shared preferences; an id not
 * yet there is appended and committed, and then checkUnread runs. The image is fetched with
 * Picasso from the API base URL stored in SecurePreferences, and the back button swaps in the
 * newsletter list.
 */
package gr.cytaza.safebackhomecustomers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import org.json.JSONArray;

public class ArticleActivity extends MyFragment {

    /**
     * Starts as "1" and becomes "0" once the id is found among the stored viewed ids; nothing in
     * this class sets it back.
     */
    String new_article = "1";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.activity_article, container, false);
        Bundle bundle = this.getArguments();
        // Arguments must be set before the view is created, as a null bundle throws here; missing
        // keys show as "0".
        final String article_id = bundle.getString("article_id", "0");
        final String article_title = bundle.getString("article_title", "0");
        final String article_text = bundle.getString("article_text", "0");
        final String article_image = bundle.getString("article_image", "0");
        final String article_date = bundle.getString("article_date", "0");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = settings.edit();

        try {

            // The default "[]" makes the first opened article a plain append to an empty list.
            JSONArray json_articles_viewed = new JSONArray(settings.getString("articles_ids_viewed", "[]"));

            for (int i=0; i < json_articles_viewed.length(); i++) {
                // Ids are stored as strings, but getInt converts numeric strings, so "12" matches
                // an article id "12"; a non-numeric entry throws and lands in the catch, skipping
                // the record step.
                if (article_id.equals(String.valueOf(json_articles_viewed.getInt(i)))) {
                    this.new_article = "0";
                }
            }

            if (this.new_article.equals("1")) {
                json_articles_viewed.put(article_id);
                editor.putString("articles_ids_viewed", json_articles_viewed.toString());
                Log.wtf("articles_ids_viewed", json_articles_viewed.toString());
                // commit writes synchronously, so the new list is stored before checkUnread runs.
                editor.commit();
                checkUnread();
            }

        } catch (Exception e) {
            // A parse or storage failure is only printed; the view is still filled below.
            e.printStackTrace();
        }

        TextView title_text = v.findViewById(R.id.article_title);
        title_text.setText(article_title);

        TextView article_text_field = v.findViewById(R.id.article_text);
        article_text_field.setText(article_text);

        TextView article_date_field = v.findViewById(R.id.article_date);
        article_date_field.setText(article_date);

        ImageView imageView = (ImageView) v.findViewById(R.id.article_image);
        String MyApiURL = SecurePreferences.getStringValue(getContext(), "api_url", "");
        // The image path is the base URL plus /images/articles/ plus the file name from the
        // arguments; with no stored base URL it starts at /images.
        String image_url = MyApiURL+"/images/articles/"+article_image;

        Picasso.get().load(image_url).into(imageView);

        Button btn_back = (Button) v.findViewById(R.id.newsletter_back);
        btn_back.setOnClickListener(
                new Button.OnClickListener(){
                    public void onClick(View v) {

                        // Back clears the menu items and replaces the content area with the
                        // newsletter list, using the same four animations as the other screen
                        // changes in these fragments.
                        hideMenuItems();

                        FragmentManager MyManager = getFragmentManager();
                        FragmentTransaction trans = MyManager.beginTransaction();
                        trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        trans.replace(R.id.content_fragment, new NewsletterActivity());
                        trans.commit();

                    }
                });


        // Return the fragment view/layout
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Function checks for Network availability
     *
     * @return true if Network is available. false otherwise
     */
    @Override
    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no network, so the null check has to
        // come before isConnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
