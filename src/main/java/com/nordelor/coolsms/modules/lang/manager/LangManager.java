package com.nordelor.coolsms.modules.lang.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.modules.lang.prefs.AppPreferences;

import java.util.Locale;

/**
 * Applies the language chosen in the settings ({@link AppPreferences#getLanguage()}) to the app:
 * it keeps resources in that language, gives contexts in that language to the activities and
 * services of the module, and sets the texts of the Lang* widgets and preferences from them.
 * The texts come by name from the installed language pack of that language (package
 * {@code <base package>.language.<code>}), else from the app's own resources.
 * {@link #init(Context)} creates the one instance; until then {@link #getInstance(Context)}
 * returns null.
 */
public class LangManager {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private static LangManager sInstance;

    private final Context appContext;
    private String resourcesLanguage;
    private Resources resources;

    private LangManager(Context context) {
        appContext = context;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            sInstance = new LangManager(app != null ? app : context);
        }
    }

    public static LangManager getInstance(Context context) {
        return sInstance;
    }

    /** The chosen language code. */
    public String getLanguage() {
        return AppPreferences.getInstance(appContext).getLanguage();
    }

    /** Switches the app to the given language; later activities and widgets show it. */
    public void setLanguage(String language) {
        AppPreferences.getInstance(appContext).setLanguage(language);
        synchronized (this) {
            resources = null;
            resourcesLanguage = null;
        }
    }

    /** The language chosen in the settings, "" when none was chosen. */
    private String chosenLanguage() {
        String lang = AppPreferences.getInstance(appContext).getString(AppPreferences.KEY_LANGUAGE, "");
        return lang == null ? "" : lang;
    }

    /** The chosen language as a Locale ("zh_CN" gives zh, CN). */
    public Locale getLocale() {
        String lang = getLanguage();
        if (lang.length() > 2 && (lang.charAt(2) == '_' || lang.charAt(2) == '-')) {
            return new Locale(lang.substring(0, 2), lang.substring(3));
        }
        return new Locale(lang);
    }

    /**
     * Resources in the chosen language, or null when that language is already the one the
     * application's resources show and no language pack of it is installed.
     */
    public synchronized Resources getResources() {
        String lang = chosenLanguage();
        if (lang.equals(resourcesLanguage)) {
            return resources;
        }
        // Set first: the application's getResources comes back here while this runs.
        resourcesLanguage = lang;
        resources = null;
        if (lang.length() == 0) {
            return null;
        }
        Locale locale = getLocale();
        Configuration current = appContext.getResources().getConfiguration();
        if (locale.equals(current.getLocales().get(0))) {
            resources = null;
        } else {
            Configuration config = new Configuration(current);
            config.setLocale(locale);
            resources = appContext.createConfigurationContext(config).getResources();
        }
        Resources packed = withPack(resources != null ? resources : appContext.getResources());
        resources = packed != null ? packed : resources;
        return resources;
    }

    /** The given resources with the texts of the chosen language's installed pack; null when none is installed. */
    private Resources withPack(Resources own) {
        String pack = AppConstants.basePackage + ".language." + getLocale().getLanguage();
        try {
            return new PackResources(own,
                    appContext.createPackageContext(pack, Context.CONTEXT_IGNORE_SECURITY).getResources(), pack);
        } catch (Exception e) {
            return null;
        }
    }

    /** Resources whose texts and lists come from the language pack by name, else from the app's own. */
    private static class PackResources extends Resources {
        private final Resources pack;
        private final String packName;

        PackResources(Resources own, Resources pack, String packName) {
            super(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration());
            this.pack = pack;
            this.packName = packName;
        }

        @Override
        public CharSequence getText(int id) throws NotFoundException {
            int packId = pack.getIdentifier(getResourceEntryName(id), "string", packName);
            return packId != 0 ? pack.getText(packId) : super.getText(id);
        }

        @Override
        public CharSequence[] getTextArray(int id) throws NotFoundException {
            int packId = pack.getIdentifier(getResourceEntryName(id), "array", packName);
            return packId != 0 ? pack.getTextArray(packId) : super.getTextArray(id);
        }

        @Override
        public String[] getStringArray(int id) throws NotFoundException {
            int packId = pack.getIdentifier(getResourceEntryName(id), "array", packName);
            return packId != 0 ? pack.getStringArray(packId) : super.getStringArray(id);
        }
    }

    /** A context showing the chosen language, for attachBaseContext of activities and services. */
    public Context wrapContext(Context base) {
        if (chosenLanguage().length() == 0) {
            return base;
        }
        Locale locale = getLocale();
        Configuration current = base.getResources().getConfiguration();
        if (!locale.equals(current.getLocales().get(0))) {
            Configuration config = new Configuration(current);
            config.setLocale(locale);
            base = base.createConfigurationContext(config);
        }
        final Resources res = withPack(base.getResources());
        return res == null ? base : new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    /** Sets the text and hint that the layout names by resource from the chosen language. */
    public void apply(TextView view, AttributeSet attrs) {
        Resources res = getResources();
        if (res == null || attrs == null) {
            return;
        }
        int text = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
        if (text != 0) {
            view.setText(res.getText(text));
        }
        int hint = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0);
        if (hint != 0) {
            view.setHint(res.getText(hint));
        }
    }

    /** Sets title, summary and dialog texts that the preference XML names from the chosen language. */
    public void applyAttributes(Preference preference, AttributeSet attrs) {
        Resources res = getResources();
        if (res == null || attrs == null) {
            return;
        }
        int title = attrs.getAttributeResourceValue(ANDROID_NS, "title", 0);
        if (title != 0) {
            preference.setTitle(res.getText(title));
        }
        int summary = attrs.getAttributeResourceValue(ANDROID_NS, "summary", 0);
        if (summary != 0) {
            preference.setSummary(res.getText(summary));
        }
        if (preference instanceof DialogPreference) {
            DialogPreference dialog = (DialogPreference) preference;
            // Without a dialog title the dialog shows the title, as DialogPreference does.
            int dialogTitle = attrs.getAttributeResourceValue(ANDROID_NS, "dialogTitle", title);
            if (dialogTitle != 0) {
                dialog.setDialogTitle(res.getText(dialogTitle));
            }
            int dialogMessage = attrs.getAttributeResourceValue(ANDROID_NS, "dialogMessage", 0);
            if (dialogMessage != 0) {
                dialog.setDialogMessage(res.getText(dialogMessage));
            }
            int positive = attrs.getAttributeResourceValue(ANDROID_NS, "positiveButtonText", 0);
            if (positive != 0) {
                dialog.setPositiveButtonText(res.getText(positive));
            }
            int negative = attrs.getAttributeResourceValue(ANDROID_NS, "negativeButtonText", 0);
            if (negative != 0) {
                dialog.setNegativeButtonText(res.getText(negative));
            }
        }
    }

    public void applyToPreference(Preference preference, AttributeSet attrs) {
        applyAttributes(preference, attrs);
    }

    public void apply(Preference preference, AttributeSet attrs) {
        applyAttributes(preference, attrs);
    }
}
