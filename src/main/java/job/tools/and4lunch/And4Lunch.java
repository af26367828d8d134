/*
 * Shows a weekly lunch menu as a list with one row per non-empty line of a text page, cached in
 * shared preferences under "Page". On start the cached page is parsed at once. A news dialog
 * appears after the installed version changes, and a fresh download starts when that happened or
 * when the cached page looks out of date. Downloads run in GetPage background tasks, whose results
 * come back on the UI thread through processPage, keyed by the task id. A finished menu download
 * starts a second download of an update file, whose first line is compared with the installed
 * version. JSON menus are turned into the same line format that initList parses.
 */
package job.tools.and4lunch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Long presses on rows are routed through this class to SpeakOut and ClickListener. All list
 * content lives in mEntries and is rebuilt only by initList.
 */
public class And4Lunch extends ListActivity implements AdapterView.OnItemLongClickListener
{
    private static final String TAG = "And4Lunch";

    /**
     * Backing list of the adapter. It is cleared and refilled in place, never replaced, so the
     * adapter built in onCreate keeps showing the current data.
     */
    private List<LunchItem> mEntries = new ArrayList<LunchItem>();
    private LunchAdapter mAdapter = null;

    /**
     * Index in mEntries of the row whose date line matches today, or 0 when none does.
     * updateNeeded reads a value above 0 as proof that the cached page covers today, so a match at
     * index 0 counts as no match.
     */
    private int mTodayPos = 0;
    /**
     * Latest version text read from the update file, seeded from the stored "Version". showAbout
     * compares it with the installed version to decide whether to add the APK link.
     */
    private String mVersion = "";
    /**
     * Built once by initHttpAgent and null until the first loadPage. Tasks created with a null
     * agent never download anything.
     */
    private String mHttpAgent;
    /**
     * Preference keys used here are "Page" (cached text), "Lang" (language of that text),
     * "Version", "News" (last version whose news was shown) and "LangSel" (menu check state).
     */
    private SharedPreferences mPref = null;
    private ClickListener mClickListener = null;
    private SpeakOut mSpeakOut = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The adapter must exist before initList runs, because initList ends with
        // notifyDataSetChanged on it.
        mAdapter = new LunchAdapter(this, R.layout.list_item, mEntries);
        setListAdapter(mAdapter);

        ListView lv = getListView();
        lv.setClickable(true);
        mSpeakOut = new SpeakOut(this);
        mClickListener = new ClickListener(this);
        lv.setOnItemLongClickListener(this);

        // The cached page is parsed before the update check, because updateNeeded relies on the
        // mTodayPos that initList computes from it.
        mPref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        String page = mPref.getString("Page", "");
        initList(page);

        // Restores the last known remote version so the about box can offer an update link before
        // any new check has run.
        mVersion = mPref.getString("Version", "");

        // display "what's new" info on new versions
        boolean forceUpdate = checkNews();

        // refresh menu when it is "out of date"
        if (forceUpdate || updateNeeded())
        {
            // A new app version forces a download even when the cached page covers today.
            loadPage();
        }
        else
        {
            // no download, just select today's entry once the task is done
            new GetPage(0, null, mPref).execute();
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the speech engine before the activity is torn down.
        mSpeakOut.destroy();
        super.onDestroy();
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id)
    {
        // Short-circuit order: ClickListener only sees the long press when SpeakOut returns false.
        return mSpeakOut.onItemLongClick(av, v, pos, id) || mClickListener.onItemLongClick(av, v, pos, id);
    }


    /**
     * Starts the menu download. processPage then chains the version check when it finishes.
     */
    void loadPage()
    {
        // The current millisecond count is appended to the menu URL, so every fetch requests a
        // different address.
        String msNow = Long.toString(System.currentTimeMillis());
        Log.w(TAG, "time is " + msNow);

        Lang lang = new Lang(mPref);
        // The toast language follows Lang, the same choice that decides the language of the
        // downloaded JSON text.
        String message = lang.useGerman() ? "Hole neues Menü..." : "Fetching new menu...";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        // The agent must be set before the task is created, because GetPage copies it in its
        // constructor.
        initHttpAgent();
        // Passing R.string.lunch_url as the id tells processPage to treat the result as the menu
        // and to follow up with the update check.
        new GetPage(R.string.lunch_url, mHttpAgent, mPref).execute(getString(R.string.lunch_url) + msNow);
    }

    /**
     * Returns true when the cached page is in another language than the current one, or when it
     * lacks today and it is a weekday before Friday 15:00. Because && binds tighter than ||, the
     * test reads as: today found, or Saturday, or Sunday, or (Friday and hour above 14). For
     * example, Friday at 15:xx with no match means no download, while Friday at 10:xx with no
     * match means download.
     */
    boolean updateNeeded()
    {
        boolean need = true;
        Lang lang = new Lang(mPref);
        if (mPref.getString("Lang", "").equals(lang.language())) {
            GregorianCalendar now = new GregorianCalendar();
            if (mTodayPos > 0
                    || (now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    || (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    || (now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                    && (now.get(Calendar.HOUR_OF_DAY) > 14))
            {
                need = false;
            }
        }
        return need;
    }

    /**
     * Dispatches a finished task by id. A menu result goes to updateList, which ignores null, and
     * then starts the update check. An update result goes to updateVersion, which treats null as
     * empty. Any other id, 0 here, only scrolls to today's row.
     */
    void processPage(int id, String page)
    {
        if (id == R.string.lunch_url)
        {
            updateList(page);
            // The update check runs only after a menu download, so it is tied to loadPage and
            // never to the id-0 selection task.
            new GetPage(R.string.update_url, mHttpAgent, mPref).execute(getString(R.string.update_url) + getString(R.string.update_file));
        }
        else if (id == R.string.update_url)
        {
            updateVersion(page);
        }
        else
        {
            setSelection(mTodayPos);
        }
    }

    /** Process HW keys
     * SEARCH, LEFT, RIGHT - stop speaking and jump to today
     * + repeat - say today's menu
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // On SEARCH or a left or right key: the first press (repeat count 0) stops speech and
        // jumps to today. The first auto-repeat while the key is held (count 1) reads today's menu
        // aloud. Later repeats do nothing but are still reported as handled.
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            switch(event.getRepeatCount()) {
                case 0:
                    mSpeakOut.stop();
                    setSelection(mTodayPos);
                    break;
                case 1:
                    mSpeakOut.speakDayMenu(mAdapter, mTodayPos);
            }
        }
        else
        {
            // Other keys, BACK included, keep their default behaviour.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // The menu's wording follows the language in effect. Its check marks follow the stored
        // "LangSel", where any value other than "de" or "en", including empty, checks "auto".
        Lang lang = new Lang(mPref);
        if (lang.useGerman())
        {
            inflater.inflate(R.menu.options_de, menu);
        }
        else
        {
            inflater.inflate(R.menu.options_en, menu);
        }

        String langSel = mPref.getString("LangSel", "");
        if (langSel.equals("de"))
        {
            menu.findItem(R.id.de).setChecked(true);
        }
        else if (langSel.equals("en"))
        {
            menu.findItem(R.id.en).setChecked(true);
        }
        else
        {
            menu.findItem(R.id.auto).setChecked(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Choosing a language item that is already checked only unchecks it, with no change and no
        // reload. Choosing an unchecked one stores "", "de" or "en" through Lang.set and reloads
        // at once. The stored "Lang" of the cached page then differs from the new language, so the
        // download is needed anyway.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.menu_help:
                showHelp();
                break;

            case R.id.menu_about:
                showAbout();
                break;

            case R.id.menu_hg:
                showRepo();
                break;

            case R.id.menu_apk:
                showQr();
                break;

            case R.id.auto:
                if (item.isChecked())
                {
                    item.setChecked(false);
                }
                else
                {
                    item.setChecked(true);
                    Lang lang = new Lang(mPref);
                    lang.set("");
                    loadPage();
                }
                break;

            case R.id.de:
                if (item.isChecked())
                {
                    item.setChecked(false);
                }
                else
                {
                    item.setChecked(true);
                    Lang lang = new Lang(mPref);
                    lang.set("de");
                    loadPage();
                }
                break;

            case R.id.en:
                if (item.isChecked())
                {
                    item.setChecked(false);
                }
                else
                {
                    item.setChecked(true);
                    Lang lang = new Lang(mPref);
                    lang.set("en");
                    loadPage();
                }
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Rebuilds the rows from the page text and finds today's row. Each line is trimmed, blank
     * lines are dropped, and the last row whose date line matches today wins.
     */
    void initList(String page)
    {
        mEntries.clear();
        mTodayPos = 0;

        String[] months_en = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
        String[] months_de = { "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September", "Oktober", "November", "Dezember" };

        GregorianCalendar today = new GregorianCalendar();
        int month = today.get(Calendar.MONTH);
        String dayOfMonth = Integer.toString(today.get(Calendar.DAY_OF_MONTH));

        // The page comes from preferences with "" as default, and "".split yields one empty
        // string, which the blank check below skips. So an empty cache gives an empty list with
        // mTodayPos 0.
        String[] list = page.split("\n");
        int len = list.length;
        for (int i = 0; i < len; i += 1)
        {
            String entry = list[i].trim();
            if (entry.length() == 0)
            {
                continue;
            }
            mEntries.add(new LunchItem(entry));

            // remember the entry whose date line matches today
            String[] date = entry.split("[ .]+");
            if (    date.length >= 3
                    && (   (date[1].equals(months_en[month]) && (date[2].equals(dayOfMonth)))
                        || (date[2].equals(months_de[month]) && (date[1].equals(dayOfMonth)))))
            {
                // size() - 1 is the index of the row just added.
                mTodayPos = mEntries.size() - 1;
            }
        }
        // The adapter shows mEntries directly, so this one notification redraws the whole list.
        mAdapter.notifyDataSetChanged();
    }

    void updateList(String page)
    {
        // A failed download (null) and unchanged content are neither redrawn nor written back, so a
        // cached list and its today position survive a refetch that fails or brings the same data.
        if (page != null && !page.equals(mPref.getString("Page", "")))
        {
            // refresh display
            initList(page);
            // select today's entry once the task is done
            new GetPage(0, null, mPref).execute();

            // store result
            Lang lang = new Lang(mPref);
            // Storing the language next to the page lets updateNeeded force a refetch once the
            // language setting no longer matches the cached text.
            Editor editor = mPref.edit();
            editor.putString("Page", page);
            editor.putString("Lang", lang.language());
            editor.commit();
        }
    }

    /**
     * The update file puts the version on its first line. A new version is stored and announced
     * only when it differs from the stored "Version", so each release is reported once. The toast
     * appears only when the new version also differs from the installed one.
     */
    void updateVersion(String page)
    {
        // valid version will go on page top, just read first line
        String[] lines = (page != null ? page.split("\n") : new String[0]);
        if (lines.length > 0)
        {
            // mVersion takes the first line even when the numeric check below rejects it.
            mVersion = lines[0].trim();
            // check if version is numerical
            if (    mVersion.matches("[0-9]*[.][0-9]*.*")
                    && !mVersion.equals(mPref.getString("Version", "")))
            {
                // save version to preferences
                Editor editor = mPref.edit();
                editor.putString("Version", mVersion);
                editor.commit();

                // notify
                String ourVersion = "";
                String appName = getString(R.string.app_name);
                try
                {
                    // If the lookup fails, ourVersion stays "" and any new remote version triggers
                    // the toast.
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                    ourVersion = pi.versionName;
                }
                catch (PackageManager.NameNotFoundException e) { }
                if (!ourVersion.equals(mVersion))
                {
                    Lang lang = new Lang(mPref);
                    String message =
                            appName + (lang.useGerman()
                                            ? " Update verfügbar: v"
                                            : " update available: v")
                                            + mVersion;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the about dialog in the current language. The credits resource is formatted with
     * three values in this order: installed version, latest known remote version, and an optional
     * line holding the APK link.
     */
    protected void showAbout()
    {
        // Inflate the about message contents
        View messageView = getLayoutInflater().inflate(R.layout.about, null, false);

        // When linking text, force to always use default color.
        TextView textView = (TextView) messageView.findViewById(R.id.about_desc);
        int defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);

        textView = (TextView) messageView.findViewById(R.id.about_credits);
        defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);

        // get current app version
        String ourVersion = "";
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            ourVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // should never happen and there's none to inform
            Log.e(TAG, "Could not retreive app version for about box: ", e);
        }
        String apkUrl = "";
        // The link is added only when a remote version is known and the installed one differs from
        // it or could not be read. For example, installed "1.3" and remote "1.4" add the link,
        // while equal values leave it out.
        if (mVersion.length() != 0 && (ourVersion.length() == 0 || !ourVersion.equals(mVersion)))
        {
            apkUrl = "\n" + getString(R.string.update_url) + getString(R.string.apk_file);
        }

        // set descriptions after setting the language
        Lang lang = new Lang(mPref);
        if (lang.useGerman())
        {
            textView = (TextView) messageView.findViewById(R.id.about_desc);
            textView.setText(R.string.app_desc_de);

            textView = (TextView) messageView.findViewById(R.id.about_credits);
            textView.setText(
                    String.format(
                            getString(R.string.app_credits_de),
                            ourVersion,
                            mVersion,
                            apkUrl));
        }
        else
        {
            textView = (TextView) messageView.findViewById(R.id.about_desc);
            textView.setText(R.string.app_desc_en);

            textView = (TextView) messageView.findViewById(R.id.about_credits);
            textView.setText(
                    String.format(
                            getString(R.string.app_credits_en),
                            ourVersion,
                            mVersion,
                            apkUrl));
        }

        // Now create and show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }

    /**
     * Shows the "what's new" dialog in the current language. The footer text is followed by the
     * repository address built from update_url and hg_repo.
     */
    protected void showNews()
    {
        // Inflate the news message contents
        View messageView = getLayoutInflater().inflate(R.layout.news, null, false);

        String head = "";
        String main = "";
        String foot = "";
        String hgUrl = getString(R.string.update_url) + getString(R.string.hg_repo);

        Lang lang = new Lang(mPref);
        if (lang.useGerman())
        {
            head = getString(R.string.news_head_de);
            main = getString(R.string.news_main_de);
            foot = getString(R.string.news_foot_de) + hgUrl;
        }
        else
        {
            head = getString(R.string.news_head_en);
            main = getString(R.string.news_main_en);
            foot = getString(R.string.news_foot_en) + hgUrl;
        }

        TextView textView = (TextView) messageView.findViewById(R.id.news_head);
        int defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);
        textView.setText(head);

        textView = (TextView) messageView.findViewById(R.id.news_main);
        defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);
        textView.setText(main);

        textView = (TextView) messageView.findViewById(R.id.news_foot);
        defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);
        textView.setText(foot);

        // Now create and show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }

    /**
     * Shows a dialog with the APK download address, made from the same update_url base as the
     * version check.
     */
    protected void showQr()
    {
        View messageView = getLayoutInflater().inflate(R.layout.qr, null, false);

        String apkUrl = getString(R.string.update_url) + getString(R.string.apk_file);

        TextView textView = (TextView) messageView.findViewById(R.id.qr_url);
        int defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);
        textView.setText(apkUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }

    /**
     * Shows a dialog with the repository address, made from update_url and hg_repo.
     */
    protected void showRepo()
    {
        View messageView = getLayoutInflater().inflate(R.layout.hg, null, false);

        String hgUrl = getString(R.string.update_url) + getString(R.string.hg_repo);

        TextView textView = (TextView) messageView.findViewById(R.id.hg_url);
        int defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);
        textView.setText(hgUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }

    /**
     * Shows the help text in the current language, with the text colour reset to its default like
     * the other dialogs.
     */
    protected void showHelp()
    {
        View messageView = getLayoutInflater().inflate(R.layout.help, null, false);

        TextView textView = (TextView) messageView.findViewById(R.id.app_help);
        int defaultColor = textView.getTextColors().getDefaultColor();
        textView.setTextColor(defaultColor);

        Lang lang = new Lang(mPref);
        if (lang.useGerman())
        {
            textView.setText(R.string.app_help_de);
        }
        else
        {
            textView.setText(R.string.app_help_en);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }

    /**
     * Returns true, and shows the news dialog, when the installed version name differs from the
     * one stored under "News". The new name is stored first, so the dialog appears only once per
     * version. On a first run the stored value is "", so news shows unless the version lookup also
     * failed and left "".
     */
    private boolean checkNews()
    {
        boolean changed = false;
        // Get current version name
        String ourVersion = "";
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            ourVersion = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) { }

        // When version changed since we stored the last one, show news
        if (!ourVersion.equals(mPref.getString("News", "")))
        {
            Editor editor = mPref.edit();
            editor.putString("News", ourVersion);
            editor.commit();
            showNews();
            changed = true;
        }
        return changed;
    }

    /**
     * Formats agent_template with the app name and version name. "unknown" stands in when the
     * package lookup fails. The result is kept, so the lookup runs at most once per activity.
     */
    private void initHttpAgent()
    {
        if (mHttpAgent == null)
        {
            String appName = getString(R.string.app_name);
            String appVersion = "unknown";
            try
            {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                appVersion = pi.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.w(TAG, "Could not find package information for http agent header: ", e);
            }
            mHttpAgent = String.format(getString(R.string.agent_template), appName, appVersion);
        }
    }

    /**
     * Background fetch whose result is handed to processPage on the UI thread together with its
     * id. Each instance owns one HTTP client, which is shut down after its single download.
     * Started without a URL it does no network work and returns null, which only delays
     * processPage until the task completes.
     */
    private class GetPage extends AsyncTask<String, Void, String>
    {
        private HttpClient mHttpClient = new DefaultHttpClient();
        private int mId;
        private String mAgent;
        private SharedPreferences mPrefs;

        GetPage(int id, String agent, SharedPreferences prefs)
        {
            mId = id;
            mAgent = agent;
            HttpParams httpParams = mHttpClient.getParams();
            httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
            mPrefs = prefs;
        }

        @Override
        protected String doInBackground(String... urls)
        {
            // With no URL, for example the id-0 selection task, nothing is downloaded and
            // processPage gets null.
            return (urls.length > 0 ? download(urls[0]) : null);
        }

        /**
         * Removes trailing additive codes from a description. The pattern matches, at the end,
         * groups made of spaces, "(" or "," followed by one or two letters or digits, then any ")"
         * or spaces. The leading space lets a description made only of codes match from its start.
         * For example, " Rice with peas (A, 3)" becomes "Rice with peas". Any trailing token of
         * one or two characters counts as a code.
         */
        private String strip_additives(String orig)
        {
            String pattern = "([ \\(,]+[a-zA-Z0-9][a-zA-Z0-9]?)*[\\) ]*$";
            String spacetext = " " + orig;
            Log.w(TAG, "strip from   <" + spacetext + ">");
            String result = spacetext.replaceFirst(pattern, "").trim();
            Log.w(TAG, "strip result <" + result + ">");
            return result;
        }

        /**
         * Collects the same trailing codes that strip_additives removes, plus the dish's JSON
         * "additives", as " (a, b, ...)", or "" when there are none. The pattern can match an
         * empty string at the end, so find always succeeds. Splitting " (A, 3)" gives ["", "A",
         * "3"], and the loop starts at 1 to skip the leading empty piece. With JSON ["G"] the
         * result is " (A, 3, G)".
         */
        private String get_additives(String orig, JSONObject joDish) throws JSONException
        {
            String pattern = "([ \\(,]+[a-zA-Z0-9][a-zA-Z0-9]?)*[\\) ]*$";
            String spacetext = " " + orig;
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(spacetext);

            String additivesString = "";
            Log.w(TAG, "additives from  < " + orig + ">");
            if (m.find()) additivesString = m.group(0);
            Log.w(TAG, "additives are  <" + additivesString + ">");

            String additivesArray[] = additivesString.split("[ ,\\(\\)]+");
            // getJSONArray throws when a dish has no "additives" array. download() turns that into
            // a null page.
            JSONArray additivesJson = joDish.getJSONArray("additives");

            StringBuilder sb = new StringBuilder();
            String sep = "";
            if(additivesArray.length > 1 || additivesJson.length() > 0) {
                sb.append(" (");
                for (int k=1; k < additivesArray.length; k++) {
                    sb.append(sep).append(additivesArray[k]);
                    Log.w(TAG, "add string <" + additivesArray[k] + ">");
                    sep = ", ";
                }
                for (int k=0; k < additivesJson.length(); k++) {
                    String additive = additivesJson.getString(k);
                    sb.append(sep).append(additive);
                    Log.w(TAG, "add json   <" + additive + ">");
                    sep = ", ";
                }
                sb.append(")");
            }

            String ret = sb.toString();
            Log.w(TAG, "additives result <" + ret + ">");
            return ret;
        }

        /**
         * Renders the JSON menu in the line format initList parses. It writes a header and a blank
         * line, then for each day a date line, one line per dish or counter, and a "************"
         * line followed by a blank line.
         */
        private String convertJsonToText(JSONObject joResponse) throws JSONException
        {
            StringBuilder sb = new StringBuilder();

            boolean useGerman = new Lang(mPrefs).useGerman();
            int resHeader = useGerman ? R.string.list_header_de : R.string.list_header_en;
            sb.append(getString(resHeader)).append("\n\n");

            Locale loc = useGerman ? Locale.GERMAN : Locale.US;
            String lang = useGerman ? "de" : "en";
            // These patterns produce exactly the two date layouts that initList splits apart.
            // Locale supplies the weekday and month names in the matching language.
            String pattern = useGerman ? "EEEE, d. MMMM yyyy" : "EEEE, MMMM d yyyy";

            JSONArray jaMenu = joResponse.getJSONArray("menu");
            // Exactly five days are read. A "menu" array shorter than five throws JSONException,
            // which download() turns into a null page.
            for (int i=0; i<5; i++) {
                // "date" holds seconds since the epoch, scaled to milliseconds for Date.
                JSONObject joDay = jaMenu.getJSONObject(i);
                long dayMs = joDay.getLong("date") * 1000; // seconds -> millis

                Date dateDay = new Date(dayMs);
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, loc);
                // The date line shows the calendar day of the timestamp in the device's time zone.
                dateFormat.setTimeZone(TimeZone.getDefault());
                sb.append(dateFormat.format(dateDay)).append("\n");

                JSONArray jaCounters = joDay.getJSONArray("counters");
                for (int c=0; c<jaCounters.length(); c++) {
                    JSONObject joCounter = jaCounters.getJSONObject(c);

                    JSONObject joCounterTitle = joCounter.getJSONObject("title");
                    // Counters are routed by their English title. Soup, side dish and dessert
                    // dishes are prefixed with the localized counter title. Any "Main course..."
                    // counter uses the fixed prefix "Main course: " in both languages. Other
                    // counters print only their localized title as a line.
                    String tag = joCounterTitle.getString("en");
                    if (tag.equals("Soup") || tag.equals("Side dish") || tag.equals("Dessert")) {
                        JSONArray jaDishes = joCounter.getJSONArray("dishes");
                        for (int d=0; d<jaDishes.length(); d++) {
                            sb.append(joCounterTitle.getString(lang)).append(": ");
                            JSONObject joDish = jaDishes.getJSONObject(d);
                            String title = joDish.getJSONObject("title").getString(lang);
                            sb.append(title).append(" ");
                            JSONObject joDishDesc = joDish.getJSONObject("description");
                            String desc = joDishDesc.getString(lang);
                            // The description is appended only when it differs from the title. It
                            // appears without trailing codes and then with the merged code list.
                            if (!(desc.equals(title))) {
                                String desc_no_additives = strip_additives(desc);
                                String additives = get_additives(desc, joDish);
                                sb.append(desc_no_additives).append(additives);
                            }
                            sb.append("\n");
                        }
                    } else
                    if (tag.startsWith("Main course")) {
                        JSONArray jaDishes = joCounter.getJSONArray("dishes");
                        for (int d=0; d<jaDishes.length(); d++) {
                            sb.append("Main course: ");
                            JSONObject joDish = jaDishes.getJSONObject(d);
                            String title = joDish.getJSONObject("title").getString(lang);
                            sb.append(title).append(" ");
                            JSONObject joDishDesc = joDish.getJSONObject("description");
                            String desc = joDishDesc.getString(lang);
                            if (!(desc.equals(title))) {
                                String desc_no_additives = strip_additives(desc);
                                String additives = get_additives(desc, joDish);
                                sb.append(desc_no_additives).append(additives);
                            }
                            sb.append("\n");
                        }
                    } else {
                        sb.append(joCounterTitle.getString(lang)).append("\n");
                    }
                }
                sb.append("************\n\n");
            }
            return sb.toString();
        }

        private String download(String url)
        {
            // Returned unchanged as null when the status is not 200 or the response has no entity.
            String page = null;

            try
            {
                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("User-Agent", mAgent);

                HttpResponse response = mHttpClient.execute(httpGet);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if(statusCode == HttpStatus.SC_OK)
                {
                    HttpEntity entity = response.getEntity();
                    if (entity != null)
                    {
                        // Both the menu and the plain-text update file pass through here. Only a
                        // body starting with "{" is treated as JSON and converted; anything else
                        // is returned as is.
                        page = EntityUtils.toString(entity);

                        if (page.startsWith("{")) {
                            JSONObject jsonResponse = new JSONObject(page);

                            // The converted text replaces the raw JSON, so callers and the "Page"
                            // cache only ever see the line format.
                            page = convertJsonToText(jsonResponse);
                            // strip producer cooperative name
                            page = page.replaceAll("Bäuerliche Erzeugergemeinschaft Schwäbisch Hall:[\\s]*", "");
                        }

                        Log.w(TAG, page);
                    }
                }
            }
            catch (Exception e)
            {
                // Network, parsing and JSON errors, including a "menu" array shorter than five
                // days, all yield null. updateList then keeps the cached list.
                page = null;
            }
            finally
            {
                // The client is shut down in every case, so this task cannot download a second
                // time.
                mHttpClient.getConnectionManager().shutdown();
            }

            return page;
        }

        @Override
        protected void onPostExecute(String page)
        {
            // Runs on the UI thread, so processPage may update mEntries, the adapter and the
            // selection directly.
            processPage(mId, page);
        }
    }
}
