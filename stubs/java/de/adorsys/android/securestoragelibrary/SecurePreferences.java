// Stand-in for adorsys' secure storage library (not served here): plain values in a private preference file.
package de.adorsys.android.securestoragelibrary;

import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("secure_preferences", Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return preferences(context).getString(key, defValue);
    }

    public static void setValue(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
