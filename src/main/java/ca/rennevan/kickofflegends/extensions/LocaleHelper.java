package ca.rennevan.kickofflegends.extensions;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app language ("en", "fr", "de", "es", "ar"), saved in the preferences and applied to a
 * context's resources.
 */
public class LocaleHelper {
    private static final String LANGUAGE_KEY = "LANGUAGE";
    private static String curLocale = "en";

    /** Applies the saved language, if any, to a new activity before it builds its views. */
    public static void initLang(Context context) {
        String lang = new SharedPrefHelper(context).getString(LANGUAGE_KEY, null);
        if (lang != null) apply(context, lang);
    }

    /** Saves the language and applies it to the context. */
    public static void reInitLang(Context context, String lang) {
        new SharedPrefHelper(context).saveString(LANGUAGE_KEY, lang);
        apply(context, lang);
    }

    /** "en" until a language is applied. */
    public static String getCurLocale() {
        return curLocale;
    }

    private static void apply(Context context, String lang) {
        curLocale = lang;
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
