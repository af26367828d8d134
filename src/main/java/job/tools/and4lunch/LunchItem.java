/*
 * Classifies one line of menu text by its leading tag and derives the row type, icon, display text
 * and layout that the list adapter shows. The constructor tries the tag lists in a fixed order:
 * header, date, soup, main, side, dessert, separator. The first match wins, and course lines lose
 * their tag. The getters hide the icon of text-only rows and the text of icon-only rows, so
 * callers never see both.
 */
package job.tools.and4lunch;

import android.util.Log;

public class LunchItem {
    private static final String TAG = "LunchItem";

    /**
     * Row type codes, which SpeakOut switches on; UNKNOWN is kept for empty and unmatched text.
     */
    static final int HEADER = 1;
    static final int DATE = 3;
    static final int SEPARATOR = 2;

    static final int UNKNOWN = 0;
    static final int SOUP = 4;
    static final int MAIN = 5;
    static final int SIDE = 6;
    static final int DESSERT = 7;

    /**
     * Layout codes read by the adapter to decide between icon, text, or both.
     */
    static final int ICON_ONLY = 0;
    static final int TEXT_ONLY = 1;
    static final int ICON_TEXT = 2;

    private static final String[] HeaderTags = {"Speiseplan", "Weekly"};
    private static final String[] DateTags = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};
    private static final String[] SoupTags = {"Suppe:", "Soup:"};
    private static final String[] MainTags = {"Hauptgericht:", "Hauptgericht 1:", "Hauptgericht 2:", "Hauptgericht 3:", "Oder:",
            "Main course:", "Main course 1:", "Main course 2:", "Main course 3:", "Or:"};
    private static final String[] SideTags = {"Beilagen:", "Side dish:"};
    private static final String[] DessertTags = {"Dessert:", "Desserts:"};
    private static final String[] SepTags = {"*****"};


    private String mText;
    private int mType = UNKNOWN;
    private int mIconId;
    private int mLayout;


    LunchItem(String text) {
        // A null or empty line becomes an empty text-only row of type UNKNOWN instead of failing.
        if ((text == null) || (text.length() == 0)) {
            mLayout = TEXT_ONLY;
            mIconId = 0;
            mText = "";
            Log.w(TAG, "Empty");
        } else {
            // Header lines keep their full text, including the tag.
            if (isHeader(text) > 0) {
                mLayout = ICON_TEXT;
                mIconId = R.drawable.menu_hg;
                mText = text;
                mType = HEADER;
            } else {
                int pos;

                pos = isDate(text);
                if (pos > 0) {
                    mLayout = TEXT_ONLY;
                    mIconId = 0;
                    // make a space after the dot
                    mText = text.replaceAll("\\. *", ". ");
                    mType = DATE;
                } else {
                    pos = isSoup(text);
                    if (pos > 0) {
                        mLayout = ICON_TEXT;
                        mIconId = R.drawable.spoon;
                        // The tag is cut off by its length and the rest trimmed: "Suppe:
                        // Tomatensuppe (1)" has pos 6 and gives "Tomatensuppe (1)".
                        mText = text.substring(pos).trim();
                        mType = SOUP;
                    } else {
                        pos = isMain(text);
                        if (pos > 0) {
                            mLayout = ICON_TEXT;
                            mIconId = R.drawable.app_icon;
                            mText = text.substring(pos).trim();
                            mType = MAIN;
                        } else {
                            pos = isSide(text);
                            if (pos > 0) {
                                mLayout = ICON_TEXT;
                                mIconId = R.drawable.fries;
                                mText = text.substring(pos).trim();
                                mType = SIDE;
                            } else {
                                pos = isDessert(text);
                                if (pos > 0) {
                                    mLayout = ICON_TEXT;
                                    mIconId = R.drawable.apple;
                                    mText = text.substring(pos).trim();
                                    mType = DESSERT;
                                } else {
                                    pos = isSeparator(text);
                                    if (pos > 0) {
                                        // Separators show only the wave icon, so getText returns
                                        // null for them.
                                        mLayout = ICON_ONLY;
                                        mIconId = R.drawable.waves_blue;
                                        mText = "";
                                        mType = SEPARATOR;
                                    } else {
                                        // Unmatched text is shown as-is and its type stays
                                        // UNKNOWN.
                                        mLayout = TEXT_ONLY;
                                        mIconId = 0;
                                        mText = text;
                                        Log.w(TAG, "Unknown: " + text);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the length of the first tag in array order that starts the text, or 0 if none does.
     * Matching is case-sensitive and anchored at the start, and every tag is non-empty, so a match
     * always returns a value above 0.
     */
    private static int startsWithOneOf(String text, String[] starts) {
        int pos = 0;

        for (int i = 0; i < starts.length; i++) {
            if (text.startsWith(starts[i])) {
                pos = starts[i].length();
                break;
            }
        }

        return (pos);
    }


    private static int isHeader(String text) {
        return (startsWithOneOf(text, HeaderTags));
    }

    private static int isDate(String text) {
        return (startsWithOneOf(text, DateTags));
    }

    private static int isSoup(String text) {
        return (startsWithOneOf(text, SoupTags));
    }

    private static int isMain(String text) {
        return (startsWithOneOf(text, MainTags));
    }

    private static int isSide(String text) {
        return (startsWithOneOf(text, SideTags));
    }

    private static int isDessert(String text) {
        return (startsWithOneOf(text, DessertTags));
    }

    private static int isSeparator(String text) {
        return (startsWithOneOf(text, SepTags));
    }


    int getType() {
        return (mType);
    }


    int getLayout() {
        return (mLayout);
    }


    int getIconId() {
        // Text-only rows, such as dates, unknown lines and empty lines, always report 0 here
        // whatever mIconId holds.
        return ((mLayout == TEXT_ONLY) ? 0 : mIconId);
    }


    String getText() {
        // Null for icon-only rows, so callers reading the text must allow for null.
        return ((mLayout == ICON_ONLY) ? null : mText);
    }

}
