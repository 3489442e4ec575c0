/*
 * Starts MainActivity under Robolectric, runs the main looper for two simulated seconds, then
 * prints the class of the fragment in content_fragment and, depth first, the text of each visible
 * TextView under that fragment's view.
 */
package gr.cytaza.safebackhomecustomers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: runs MainActivity under Robolectric (the host here) against the settings' api_url
 * and prints what the first screen shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Creates PicassoProvider so that Picasso has its context before any screen loads an
        // image.
        Robolectric.setupContentProvider(PicassoProvider.class, "gr.cytaza.safebackhomecustomers.com.squareup.picasso");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pending main-looper work, including anything posted up to two seconds ahead, runs before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment).getView();
        System.out.println("== " + activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment).getClass().getSimpleName());
        print(screen);
    }

    static void print(View view) {
        // A hidden view ends the walk there, so the children of a hidden group are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint instead: an empty field hinted "Email" prints "[EditText]
            // (Email)".
            System.out.println("[" + view.getClass().getSimpleName() + "] " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
