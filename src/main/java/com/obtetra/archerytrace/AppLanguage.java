/*
 * Stores the user's UI language choice, limited to five codes, in shared preferences. Without a
 * stored choice it falls back to the system language, then English. Literal text is translated by
 * looking up a string resource whose name comes from the hash of the trimmed text.
 */
package com.obtetra.archerytrace;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

final class AppLanguage {
    private AppLanguage() {}

    static boolean supported(String code) {
        return "en".equals(code) || "es".equals(code) || "fr".equals(code)
                || "de".equals(code) || "it".equals(code);
    }

    /**
     * True only once save has stored a supported code; a system-language fallback does not count.
     */
    static boolean confirmed(Context context) {
        return supported(context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .getString("selected", ""));
    }

    static String language(Context context) {
        String stored = context.getSharedPreferences("language", Context.MODE_PRIVATE)
                .getString("selected", "");
        if (supported(stored)) return stored;
        // Only the first entry of the system locale list is considered.
        String system = LocaleList.getDefault().get(0).getLanguage();
        return supported(system) ? system : "en";
    }

    static void save(Context context, String code) {
        if (!supported(code)) throw new IllegalArgumentException("language");
        // commit writes synchronously, so a storage failure surfaces here as an exception.
        if (!context.getSharedPreferences("language", Context.MODE_PRIVATE).edit()
                .putString("selected", code).commit()) throw new IllegalStateException("language storage");
    }

    static String t(Context context, String text) {
        if (context == null) return text;
        Configuration configuration = context.getResources().getConfiguration();
        Configuration localized = new Configuration(configuration);
        localized.setLocales(new LocaleList(Locale.forLanguageTag(language(context))));
        Context target = context.createConfigurationContext(localized);
        String source = text.trim();
        // The name is "at_" plus the hex hash. For example, "Hello".hashCode() is 69609650, so the
        // lookup is at_42628b2. Negative hashes give eight hex digits.
        int identifier = target.getResources()
                .getIdentifier("at_" + Integer.toHexString(source.hashCode()), "string",
                        context.getPackageName());
        // Only the trimmed core is replaced, so "  Hello " keeps its surrounding spaces. Text
        // without a matching resource is returned unchanged.
        return identifier == 0 ? text : text.substring(0, text.indexOf(source))
                + target.getString(identifier)
                + text.substring(text.indexOf(source) + source.length());
    }
}
