/*
 * Formats a duration given in seconds as localized text, rounding up to whole minutes and then
 * splitting it into hours and minutes with singular or plural unit strings from the resources of
 * the context passed in. It also keeps a static context set through setupContext.
 */
package gr.cytaza.safebackhomecustomers;

import android.content.Context;

public class ApiHelper {

    private static Context theContext;

    public static void setupContext(Context cxt) {
        theContext = cxt;
    }

    public static String DurationToText(Context thiscontext, Integer duration_in_seconds) {

        String duration_text;
        // Seconds are rounded up, so 61 s gives 2 minutes and 0 s gives 0, which takes the plural
        // branch; a null argument fails on unboxing.
        Integer duration_in_minutes = (int) Math.ceil(duration_in_seconds/60.0);

        if (duration_in_minutes<60) {
            if (duration_in_minutes==1) {
                duration_text = duration_in_minutes+thiscontext.getResources().getString(R.string.code_minute);
            } else {
                duration_text = duration_in_minutes+thiscontext.getResources().getString(R.string.code_minutes);
            }
        } else if (duration_in_minutes<120) {
            // Between 60 and 119 minutes only exactly 60 is a whole hour; 61 gives the one-hour
            // prefix followed by 1 and the singular minute text.
            if (duration_in_minutes%60==0) {
                duration_text = thiscontext.getResources().getString(R.string.code_1_hour);
            } else if (duration_in_minutes%60==1) {
                duration_text = thiscontext.getResources().getString(R.string.code_1_hour_and)+duration_in_minutes%60+thiscontext.getResources().getString(R.string.code_minute);
            } else {
                duration_text = thiscontext.getResources().getString(R.string.code_1_hour_and)+duration_in_minutes%60+thiscontext.getResources().getString(R.string.code_minutes);
            }
        } else {
            if (duration_in_minutes%60==0) {
                // Integer division already drops the remainder, so 125 minutes gives 2 plus the
                // hours-and text, then 5 plus the plural minute text.
                duration_text = (int)Math.floor(duration_in_minutes/60)+thiscontext.getResources().getString(R.string.code_hours);
            } else if (duration_in_minutes%60==1) {
                duration_text = (int)Math.floor(duration_in_minutes/60)+thiscontext.getResources().getString(R.string.code_hours_and)+duration_in_minutes%60+thiscontext.getResources().getString(R.string.code_minute);
            } else {
                duration_text = (int)Math.floor(duration_in_minutes/60)+thiscontext.getResources().getString(R.string.code_hours_and)+duration_in_minutes%60+thiscontext.getResources().getString(R.string.code_minutes);
            }
        }

        return duration_text;
    }
}
