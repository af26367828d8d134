/*
 * Reads and stores the language choice under the LangSel preference key. An empty or missing value
 * means "follow the device": German is used when the value is "de", or when it is unset on a
 * German-locale device, and English otherwise.
 */
package job.tools.and4lunch;

import android.content.SharedPreferences;

import java.util.Locale;

public class Lang {
    private SharedPreferences mPref = null;


    Lang(SharedPreferences pref) {
        mPref = pref;
    }

    boolean useGerman() {
        String lang = mPref.getString("LangSel", "");
        return (lang.equals("de")
                || (lang.equals("") && Locale.getDefault().getLanguage().equals("de")));
    }

    String language() {
        return (useGerman()) ? "de" : "en";
    }

    void set(String val) {
        if (!val.equals(mPref.getString("LangSel", ""))) {
            SharedPreferences.Editor update = mPref.edit();
            update.putString("LangSel", val);
            update.commit();
        }
    }
}
