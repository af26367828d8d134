/*
 * Shows the meaning of the additive and allergen codes printed in brackets in a menu row when that
 * row is long-clicked. onItemLongClick reads the row's item_text view and passes its text to
 * getAdditivesFromItem. That method collects the bracketed codes and looks each one up in the
 * German or English table, as Lang chooses from the app's private preferences. If any code is
 * known, showAdditives puts the resulting lines into a dialog built from the additives layout. The
 * language is reread from preferences on every call, so a change applies at the next long click.
 */
package job.tools.and4lunch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClickListener implements AdapterView.OnItemLongClickListener {
    private ListActivity mActivity = null;
    /**
     * Opened under the app_name string, the same preferences file SpeakOut uses, so both read the
     * same LangSel value.
     */
    private SharedPreferences mPref = null;


    ClickListener(ListActivity activity) {
        mActivity = activity;
        mPref = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean ret = false;

        // The row layout must contain an item_text TextView; the text shown there is parsed, not
        // the LunchItem behind the row.
        TextView text = (TextView) view.findViewById(R.id.item_text);
        String msg = getAdditivesFromItem(text.getText());
        // Returning false when no code is recognised leaves the long click unconsumed, so Android
        // can pass it to other handling.
        if (!msg.equals("")) {
            showAdditives(msg);
            ret = true;
        }

        return ret;
    }


    /**
     * Returns one line per recognised code in order of first appearance, or an empty string if
     * none. Example in English: "Gulasch (1,3) mit Reis (A; G)" yields the groups "1,3" and "A;
     * G", the codes 1, 3, A, G, and " 1: preservatives\n 3: antioxidants\n A: gluten\n G: milk
     * products\n".
     */
    String getAdditivesFromItem(CharSequence menu) {
        String additives = "";
        // A LinkedHashSet keeps first-seen order and drops repeats, so "(1) ... (1,2)" lists code
        // 1 only once.
        LinkedHashSet<String> substances = new LinkedHashSet<String>();

        Map<String, String> additivesAll;

        Lang lang = new Lang(mPref);
        Pattern pat;
        // Both branches compile the same pattern; only the lookup table differs. A bracket matches
        // only if it holds nothing but digits, letters, whitespace, plus signs, commas, semicolons
        // and slashes, so "(1.2)" is ignored entirely.
        if (lang.useGerman()) {
            // (3,4)
            pat = Pattern.compile("\\(([0-9,;/\\s+A-Za-z]*)\\)");
            additivesAll = ADDITIVES_DE;
        } else {
            // (3,4)
            pat = Pattern.compile("\\(([0-9,;/\\s+A-Za-z]*)\\)");
            additivesAll = ADDITIVES_EN;
        }
        Matcher mat = pat.matcher(menu);

        while (mat.find()) {
            // Splits on a comma, semicolon or slash plus any spaces after it. Spaces before a code
            // are kept, so "( 1)" gives " 1" and "(1 ,2)" gives "1 "; neither is a table key. "()"
            // gives "", which is not a key either.
            String[] items = mat.group(1).split("[,;/]\\s*");
            for (int i = 0; i < items.length; i++) {
                substances.add(items[i]);
            }
        }

        Iterator<String> iter = substances.iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            // Upper-casing lets "a" match key "A"; codes missing from the table are skipped
            // without notice.
            String desc = additivesAll.get(id.toUpperCase());
            if (desc != null) {
                // %2s right-aligns each code to two characters: "1" becomes " 1", while "10" and
                // "++" stay unchanged.
                additives += String.format("%2s: %s\n", id, desc);
            }
        }

        return (additives);
    }


    protected void showAdditives(CharSequence message) {
        LayoutInflater factory = mActivity.getLayoutInflater();
        // Inflated with no parent, because the view is handed to the dialog by setView below.
        final View additivesView = factory.inflate(R.layout.additives, null, false);

        TextView text = (TextView) additivesView.findViewById(R.id.additives_title);
        // Setting the state list's default colour as a single colour fixes the text to that colour
        // for all view states.
        int color = text.getTextColors().getDefaultColor();
        text.setTextColor(color);
        Lang lang = new Lang(mPref);
        if (lang.useGerman()) {
            text.setText(R.string.additives_de);
        } else {
            text.setText(R.string.additives_en);
        }

        text = (TextView) additivesView.findViewById(R.id.additives);
        color = text.getTextColors().getDefaultColor();
        text.setTextColor(color);
        text.setText(message);

        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
        adb.setIcon(R.drawable.app_icon);
        adb.setTitle(R.string.app_name);
        adb.setView(additivesView);

        adb.create();
        adb.show();
    }



    /**
     * Keys are the codes exactly as printed: digits for additives, capital letters for allergens,
     * "+" and "++" for vegetarian and vegan. Keys must be upper case because lookups upper-case
     * the code. Both tables use the same keys, so a code added to only one is explained only in
     * that language.
     */
    static final Map<String, String> ADDITIVES_EN = new HashMap<String, String>() {
        {
            put("+", "vegetarian");
            put("++", "vegan");
            put("1", "preservatives"); // Konservierungsstoff
            put("2", "food colouring"); // Farbstoff
            put("3", "antioxidants"); // Antioxidationsmittel
            put("4", "flavour enhancer"); // Geschmacksverstärker
            put("5", "phosphates"); // Phosphat
            put("6", "sweetener"); // Süßungsmittel
            put("7", "phenylalanine source"); // Phenylalaninquelle
            put("8", "sulphurized"); // geschwefelt
            put("9", "blackened"); // geschwärzt
            put("10", "waxed"); // gewachst
            put("11", "caffeine");
            put("12", "quinine"); // Chinin
            put("13", "alcohol");

            put("A", "gluten"); // Gluten
            put("B", "crustaceans"); // Crustaceans
            put("C", "eggs"); // Eier
            put("D", "fish"); // Fisch
            put("E", "peanuts"); // Erdnüsse
            put("F", "soybeans"); // Soja
            put("G", "milk products"); // Milchproduckte
            put("H", "nuts"); // Schalenfrüchte
            put("I", "celery"); // Selleria
            put("J", "mustard"); // Senf
            put("K", "sesame"); // Sesam
            put("L", "sulfur dioxide and sulfites"); // Schwefeldioxid and Sulfite
            put("M", "lupin"); // Lupinen
            put("N", "molluscs"); // Weichtiere
            put("X", "garlic"); // Knoblauch
        }
    };


    /**
     * German counterpart of ADDITIVES_EN with the same keys.
     */
    static final Map<String, String> ADDITIVES_DE = new HashMap<String, String>() {
        {
            put("+", "vegetarisch");
            put("++", "vegan");
            put("1", "Konservierungsstoffe");
            put("2", "Farbstoffe");
            put("3", "Antioxidationsmittel");
            put("4", "Geschmacksverstärker");
            put("5", "Phosphate");
            put("6", "Süßungsmittel");
            put("7", "Phenylalaninquelle");
            put("8", "geschwefelt");
            put("9", "geschwärzt");
            put("10", "gewachst");
            put("11", "koffeinhaltig");
            put("12", "chininhaltig");
            put("13", "Alkohol");

            put("A", "Gluten"); // Gluten
            put("B", "Krebstiere"); // Crustaceans
            put("C", "Eier"); // Eier
            put("D", "Fisch"); // Fisch
            put("E", "Erdnüsse"); // Erdnüsse
            put("F", "Soja"); // Soja
            put("G", "Milchprodukte"); // Milchproduckte
            put("H", "Schalenfrüchte"); // Schalenfrüchte
            put("I", "Sellerie"); // Selleria
            put("J", "Senf"); // Senf
            put("K", "Sesam"); // Sesam
            put("L", "Schwefeldioxid und Sulfite"); // Schwefeldioxid and Sulfite
            put("M", "Lupinen"); // Lupinen
            put("N", "Weichtiere"); // Weichtiere
            put("X", "Knoblauch"); // Knoblauch
        }
    };
}
