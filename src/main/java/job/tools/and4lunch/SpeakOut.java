/*
 * Reads a day's menu aloud with Android TextToSpeech when a date row is long-clicked. The
 * constructor starts the engine, which reports back later through onInit. onInit sets the engine
 * language from Lang and records readiness in mStatus, which speak checks before every utterance.
 * A click before the engine is ready therefore shows a toast with the reason instead. speakDayMenu
 * speaks the date, then queues each following row until a separator, prefixing each course with a
 * label that becomes "or" for later rows of the same course. destroy marks the engine unloaded and
 * shuts it down, after which nothing more is spoken.
 */
package job.tools.and4lunch;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Pattern;

public class SpeakOut implements TextToSpeech.OnInitListener, AdapterView.OnItemLongClickListener {
    /**
     * TTS_OK is only ever returned by speak and never stored in mStatus; the other codes describe
     * engine state and are turned into text by reason.
     */
    private static final int TTS_OK = 0;
    private static final int TTS_START = 1;
    private static final int TTS_READY = 2;
    private static final int TTS_UNLOADED = 3;
    private static final int TTS_UNAVAILABLE = 4;
    private static final int TTS_ERROR = 5;

    private static final String TAG = "SpeakOut";

    private Activity mActivity = null;
    /**
     * Stays TTS_START until onInit runs. Written by onInit and destroy, read by speak.
     */
    private int mStatus = TTS_START;
    private TextToSpeech mTts = null;
    private SharedPreferences mPref = null;


    SpeakOut(ListActivity activity) {
        mActivity = activity;
        mTts = new TextToSpeech(activity, this);
        mPref = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns true only when a date row was read out or an error toast was shown.
        return (speakDayMenu(parent.getAdapter(), position));
    }


    private void speakItem(String pref, String text) {
        // Texts shorter than two characters, including empty ones, are skipped together with their
        // label. The second call removes bracketed additive codes, so "Gulasch (1,3) mit Reis" is
        // spoken as "Gulasch  mit Reis".
        if (text.length() > 1) {
            speak(pref, TextToSpeech.QUEUE_ADD);
            // remove additives
            speak(text.replaceAll("\\([^)]*\\)", ""), TextToSpeech.QUEUE_ADD);
        }
    }


    public void stop() {
        mTts.stop();
    }

    public boolean speakDayMenu(Adapter adapter, int position) {
        boolean done = false;

        int items = adapter.getCount();
        // A position at or beyond the adapter count does nothing and returns false.
        if (position < items) {
            LunchItem lunchItem = (LunchItem) adapter.getItem(position);
            if (isDateField(lunchItem.getText())) {
                // A long click while speech is running acts as a stop toggle and returns false.
                if (!mTts.isSpeaking()) {
                    Lang lang = new Lang(mPref);

                    // QUEUE_FLUSH drops anything still queued for the date; every later utterance
                    // uses QUEUE_ADD so the courses follow in row order.
                    if (speak(lunchItem.getText(), TextToSpeech.QUEUE_FLUSH) == TTS_OK) {
                        int pos = position + 1;
                        // Per-course counters: the first row of a course gets the course label and
                        // later ones get "or". Two main rows therefore give "Hauptgericht …" then
                        // "oder …".
                        int main_cnt = 0;
                        int side_cnt = 0;
                        int dessert_cnt = 0;

                        while (pos < items) {
                            lunchItem = (LunchItem) adapter.getItem(pos);
                            switch (lunchItem.getType()) {
                                case LunchItem.SEPARATOR:
                                    // A separator marks the end of the day; setting pos to items
                                    // ends the loop after the pos++ below.
                                    pos = items;
                                    break;
                                case LunchItem.SOUP:
                                    String soup;
                                    if (lang.useGerman()) {
                                        soup = "Suppe";
                                    } else {
                                        soup = "Soup";
                                    }
                                    speakItem(soup, lunchItem.getText());
                                    break;
                                case LunchItem.MAIN:
                                    String main;
                                    main_cnt++;
                                    if (main_cnt == 1) {
                                        if (lang.useGerman()) {
                                            main = "Hauptgericht";
                                        } else {
                                            main = "Main course";
                                        }
                                    } else {
                                        if (lang.useGerman()) {
                                            main = "oder";
                                        } else {
                                            main = "or";
                                        }
                                    }
                                    speakItem(main, lunchItem.getText());
                                    break;
                                case LunchItem.SIDE:
                                    String side;
                                    side_cnt++;
                                    if (side_cnt == 1) {
                                        if (lang.useGerman()) {
                                            side = "Beilagen";
                                        } else {
                                            side = "Side dishes";
                                        }
                                    } else {
                                        if (lang.useGerman()) {
                                            side = "oder";
                                        } else {
                                            side = "or";
                                        }
                                    }
                                    speakItem(side, lunchItem.getText());
                                    break;
                                case LunchItem.DESSERT:
                                    String dessert;
                                    dessert_cnt++;
                                    if (dessert_cnt == 1) {
                                        if (lang.useGerman()) {
                                            dessert = "Desert";
                                        } else {
                                            dessert = "Dessert";
                                        }
                                    } else {
                                        if (lang.useGerman()) {
                                            dessert = "oder";
                                        } else {
                                            dessert = "or";
                                        }
                                    }
                                    speakItem(dessert, lunchItem.getText());
                                    break;
                                // Header, date and unknown rows are spoken without a label, so
                                // without a separator reading runs on into the next day.
                                default:
                                    speakItem("", lunchItem.getText());
                                    break;
                            }
                            pos++;
                        }

                        done = true;
                    } else {
                        String msg;
                        if (lang.useGerman()) {
                            msg = ": Vorlesen nicht verfügbar (";
                        } else {
                            msg = ": Read out not available (";
                        }
                        Toast.makeText(mActivity, mActivity.getString(R.string.app_name) + msg + reason(mStatus) + ")", Toast.LENGTH_LONG).show();
                        done = true;
                    }

                } else {
                    mTts.stop();
                }
            }
        }

        return (done);
    }


    /**
     * Null text, as from separator rows, never matches, so only rows whose whole text fits the
     * date pattern start reading.
     */
    private boolean isDateField(String date) {
        Lang lang = new Lang(mPref);
        String regex;

        if (lang.useGerman()) {
            // German example "Montag, 3. Mai 2010"; English example "Monday, May 3 2010". The whole
            // text must match.
            regex = "[A-Z][a-z]+, [0-9]+\\. *[A-Z][a-zä]+ [0-9]+";
        } else {
            // English form: weekday, comma, month, day and year, with no comma after the day.
            regex = "[A-Z][a-z]+, [A-Z][a-z]+ [0-9]+ [0-9]+";
        }

        return ((date != null) && Pattern.matches(regex, date));
    }


    /**
     * Maps a status to a localised reason; TTS_OK, TTS_READY and unknown codes give an empty
     * string.
     */
    private String reason(int status) {
        Lang lang = new Lang(mPref);
        String msg = "";

        switch (status) {
            case TTS_START:
                if (lang.useGerman()) {
                    msg = "Sprachmodul wird initialisiert";
                } else {
                    msg = "Speech engine is initializing";
                }
                break;
            case TTS_UNLOADED:
                if (lang.useGerman()) {
                    msg = "Sprachmodul ist entladen";
                } else {
                    msg = "Speech engine is unloaded";
                }
                break;
            case TTS_UNAVAILABLE:
                if (lang.useGerman()) {
                    msg = "Sprache nicht verfügbar";
                } else {
                    msg = "Language not available";
                }
                break;
            case TTS_ERROR:
                if (lang.useGerman()) {
                    msg = "Initialisierung ist fehleschlagen";
                } else {
                    msg = "Initialization has failed";
                }
                break;
            default:
                break;
        }

        return (msg);
    }


    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Log.i(TAG, "tts init done, setting language");

            Lang lang = new Lang(mPref);
            int result;
            if (lang.useGerman()) {
                result = mTts.setLanguage(Locale.GERMANY);
            } else {
                result = mTts.setLanguage(Locale.US);
            }

            switch (result) {
                // All non-negative availability results count as usable.
                case TextToSpeech.LANG_AVAILABLE:    // 0
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:    // 1
                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:    // 2
                    mStatus = TTS_READY;
                    break;

                case TextToSpeech.LANG_MISSING_DATA:    // -1
                case TextToSpeech.LANG_NOT_SUPPORTED:    // -2
                default:
                    mStatus = TTS_UNAVAILABLE;
                    break;
            }
        } else {
            mStatus = TTS_ERROR;
        }
    }


    /**
     * Returns TTS_OK only when the engine is ready and accepts the text. Otherwise it returns the
     * current mStatus, which callers pass to reason; if the engine is ready but rejects the text,
     * that is TTS_READY.
     */
    private int speak(String text, int mode) {
        int status = mStatus;

        Log.d(TAG, "tts speaks '" + text + "' with flag " + mode);

        if (mStatus == TTS_READY) {
            if (mTts.speak(text, mode, null) == TextToSpeech.SUCCESS) {
                status = TTS_OK;
            }
        }

        return (status);
    }


    /**
     * After shutdown, speak returns TTS_UNLOADED, so this object must not be used to speak again.
     */
    public void destroy() {
        Log.i(TAG, "tts shutdown");
        mStatus = TTS_UNLOADED;
        mTts.shutdown();
    }
}
