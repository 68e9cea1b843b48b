package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tells a view whether its red dot shows. The dot shows while any of the group flags A, B and C
 * is set; they are set until the user opens the update page, which clears all three. The
 * current state is told on register, then again whenever a flag changes, on the main thread.
 */
public abstract class SettingsObserver implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String[] FLAGS = {"group_flag_a", "group_flag_b", "group_flag_c"};
    private SharedPreferences preferences;

    public abstract void onChanged(boolean show);

    public void register(Context context) {
        preferences = preferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);
        onChanged(isShown(preferences));
    }

    public void unregister() {
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        preferences = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if (key != null && key.startsWith("group_flag_"))
            onChanged(isShown(sp));
    }

    public static void setGroupFlagA(Context context, boolean on) {
        preferences(context).edit().putBoolean(FLAGS[0], on).apply();
    }

    public static void setGroupFlagB(Context context, boolean on) {
        preferences(context).edit().putBoolean(FLAGS[1], on).apply();
    }

    public static void setGroupFlagC(Context context, boolean on) {
        preferences(context).edit().putBoolean(FLAGS[2], on).apply();
    }

    private static boolean isShown(SharedPreferences sp) {
        for (String flag : FLAGS)
            if (sp.getBoolean(flag, true))
                return true;
        return false;
    }

    // the settings file AppSettings keeps
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("clsetting", Context.MODE_PRIVATE);
    }
}
