/*
 * Applies the language code in AksaramayaApp.LANG to the default locale and to the given context's
 * resources, then returns that same context object.
 */
package mam.reader.ilibrary.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import mam.reader.ilibrary.app.AksaramayaApp;

public class LocaleManager {

    public static Context setLocale(Context context) {
        // With LANG null, nothing changes and the context comes back untouched.
        if (AksaramayaApp.LANG != null) {
            Locale locale = new Locale(AksaramayaApp.LANG);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            // A copy keeps every other setting and avoids editing the live configuration object in
            // place.
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        return context;
    }
}
