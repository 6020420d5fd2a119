// Stand-in for jonathanfinerty.once.Once (not served): counts how often each tag was marked done, kept in
// SharedPreferences, so the counts last for this install until clearAll() (the only scope the app asks for).
package jonathanfinerty.once;

import android.content.Context;
import android.content.SharedPreferences;

public final class Once {

    public static final int THIS_APP_INSTALL = 0;

    private static SharedPreferences prefs;

    public static void initialise(Context context) {
        prefs = context.getSharedPreferences("jonathanfinerty.once", Context.MODE_PRIVATE);
    }

    public static boolean beenDone(String tag) {
        return beenDone(THIS_APP_INSTALL, tag);
    }

    public static boolean beenDone(int scope, String tag) {
        return prefs.getInt(tag, 0) > 0;
    }

    public static boolean beenDone(int scope, String tag, Amount amount) {
        return amount.matches(prefs.getInt(tag, 0));
    }

    public static void markDone(String tag) {
        prefs.edit().putInt(tag, prefs.getInt(tag, 0) + 1).apply();
    }

    public static void clearAll() {
        prefs.edit().clear().apply();
    }
}
