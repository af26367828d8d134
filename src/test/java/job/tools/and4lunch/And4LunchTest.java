/*
 * Tests drive the And4Lunch activity under Robolectric against a local HTTP server bound to the
 * host and port of the lunch_url resource. The server answers a path ending in the update_file
 * resource with the version field and any other path with a five-day JSON feed built from
 * COUNTERS. AsyncTask work is queued rather than run, and settle() runs it in order, so each test
 * sees a finished activity after start() or a menu choice. Tests then check list rows, dialogs,
 * toasts, speech output and the preferences the app writes; changing feed or version before
 * start() changes what the server returns.
 */
package job.tools.and4lunch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric gives every test a fresh application, so preferences such as News and Page start
 * empty in each test unless a test seeds them.
 */
@RunWith(RobolectricTestRunner.class)
public class And4LunchTest {
    /** One day's counters: codes in the text and in the JSON array, the producer's name, a
     *  description equal to its title, no codes at all, and a counter listed by title only. */
    private static final String COUNTERS = """
        [{"title":{"en":"Soup","de":"Suppe"},"dishes":[{"title":{"en":"Tomato soup","de":"Tomatensuppe"},
          "description":{"en":"with basil (A, G)","de":"mit Basilikum (A, G)"},"additives":["3"]}]},
         {"title":{"en":"Main course 1","de":"Hauptgericht 1"},"dishes":[{"title":{"en":"Goulash","de":"Gulasch"},
          "description":{"en":"Bäuerliche Erzeugergemeinschaft Schwäbisch Hall: beef goulash","de":"Bäuerliche Erzeugergemeinschaft Schwäbisch Hall: Rindergulasch"},"additives":[]}]},
         {"title":{"en":"Main course 2","de":"Hauptgericht 2"},"dishes":[{"title":{"en":"Curry","de":"Curry"},"description":{"en":"Curry","de":"Curry"}}]},
         {"title":{"en":"Side dish","de":"Beilagen"},"dishes":[{"title":{"en":"Rice","de":"Reis"},
          "description":{"en":"Basmati rice","de":"Basmatireis"},"additives":[]}]},
         {"title":{"en":"Dessert","de":"Dessert"},"dishes":[{"title":{"en":"Cake","de":"Kuchen"},
          "description":{"en":"Cheesecake","de":"Käsekuchen"},"additives":["C","G"]}]},
         {"title":{"en":"Salad bar","de":"Salatbar"},"dishes":[]}]""";
    /** Rows of one day in the list: date, five dishes, the title-only counter, the separator. */
    private static final int DAY_ROWS = 8;
    /** The feed's five days run from the day before yesterday, so today's date row is this one. */
    private static final int TODAY = 1 + 2 * DAY_ROWS;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests seed and read this store, named by the app_name string, in which the assertions show
     * the activity keeping Page, Lang, LangSel, News and Version.
     */
    private final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    private HttpServer server;
    private String feed;
    /**
     * Equals the installed version reported in the about dialog, so by default the version check
     * finds nothing newer and shows no update toast.
     */
    private String version = "1.0";
    private And4Lunch activity;
    private final List<Runnable> background = new ArrayList<Runnable>();

    @Before
    public void serve() throws Exception {
        // Every AsyncTask the activity starts lands in this list instead of running, so a test
        // decides when downloads happen.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        StringBuilder days = new StringBuilder();
        GregorianCalendar day = new GregorianCalendar();
        // Noon keeps each generated timestamp well inside its calendar day, so the seconds value
        // still falls on the intended date near midnight or a clock change.
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.add(Calendar.DAY_OF_MONTH, -2);
        // i = 0 is the day before yesterday, so i = 2 is today and the list's third day; TODAY
        // relies on this.
        for (int i = 0; i < 5; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            // A comma goes before every day but the first, and the date is sent as whole seconds
            // since the epoch.
            days.append(i == 0 ? "" : ",").append("{\"date\":").append(day.getTimeInMillis() / 1000)
                    .append(",\"counters\":").append(COUNTERS).append("}");
        }
        feed = "{\"menu\":[" + days + "]}";

        URI lunch = URI.create(context.getString(R.string.lunch_url));
        server = HttpServer.create(new InetSocketAddress(lunch.getHost(), lunch.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Both fields are read on each request, so a test can change version or feed after
            // setUp and before start().
            byte[] body = (path.endsWith(context.getString(R.string.update_file)) ? version : feed).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            // The response is sent with a fixed length equal to the UTF-8 byte count, which can
            // exceed the character count because of umlauts in the feed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void start() {
        // setup() runs the activity up to resumed, queuing its downloads in background; settle()
        // then runs them.
        activity = Robolectric.buildActivity(And4Lunch.class).setup().get();
        settle();
    }

    /** Runs the queued background work once the activity is laid out, as on a device, and each
     *  result on the main looper, until no work is left. */
    private void settle() {
        // Loops until the list is empty, so work queued while a result is delivered on the main
        // looper is run too.
        while (!background.isEmpty()) {
            background.remove(0).run();
            // Delivering each result before the next task runs keeps the order a device would see.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Menu optionsMenu() {
        // A PopupMenu supplies an empty Menu that onCreateOptionsMenu fills, letting tests look
        // items up by id and read their checked state.
        Menu menu = new PopupMenu(activity, activity.getListView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private void select(Menu menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        // A selection can start a new download, as choosing German does, so its work is drained
        // before the test checks.
        settle();
    }

    private List<String> rows() {
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            LunchItem item = (LunchItem) list.getItemAtPosition(i);
            // Rows are compared as "type text"; a separator has no text, so it reads as its type
            // followed by "null".
            rows.add(item.getType() + " " + item.getText());
        }
        return rows;
    }

    /** The rows() of one day of COUNTERS, from the date row to the separator. */
    private static List<String> day(String... texts) {
        // Kinds follow the COUNTERS order: one soup, two mains, the side dish, the dessert, the
        // dish-less salad bar as UNKNOWN, then the separator.
        int[] kinds = {LunchItem.DATE, LunchItem.SOUP, LunchItem.MAIN, LunchItem.MAIN, LunchItem.SIDE,
                LunchItem.DESSERT, LunchItem.UNKNOWN, LunchItem.SEPARATOR};
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < DAY_ROWS; i++) {
            // Callers pass the date and six dish texts, so the eighth row, the separator, gets
            // null.
            rows.add(kinds[i] + " " + (i < texts.length ? texts[i] : null));
        }
        return rows;
    }

    private boolean longPress(int pos) {
        ListView list = activity.getListView();
        // Calls the list's long-click listener directly with a freshly built row view, passing the
        // position as the id too; the return value reports whether the press was handled.
        return list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static ShadowTextToSpeech speechReady() {
        // Registers both languages and reports a successful init on the last engine created, which
        // must be the activity's, so call this only after start().
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static String today(String pattern, Locale locale) {
        // Formats today in the same pattern and locale the activity uses for its date rows, so
        // expected rows match on any day.
        return new SimpleDateFormat(pattern, locale).format(new Date());
    }

    @Test
    public void showsTheWeeksMenuWithTodaySelected() {
        start();
        List<String> rows = rows();
        // One header row plus five days of DAY_ROWS rows each, 41 rows in all.
        assertEquals(1 + 5 * DAY_ROWS, rows.size());
        assertEquals(LunchItem.HEADER + " Weekly menu", rows.get(0));
        // Traced from COUNTERS: the additives array's 3 joins the text's codes as (A, G, 3), the
        // producer prefix before the colon is dropped, a description equal to the title is shown
        // once, codes found only in the array are appended, and a counter without dishes shows its
        // title.
        assertEquals(day(today("EEEE, MMMM d yyyy", Locale.US), "Tomato soup with basil (A, G, 3)",
                "Goulash beef goulash", "Curry", "Rice Basmati rice", "Cake Cheesecake (C, G)", "Salad bar"),
                rows.subList(TODAY, TODAY + DAY_ROWS));
        ListView list = activity.getListView();
        assertEquals(TODAY, list.getSelectedItemPosition());
        // TODAY + 1 is today's soup row, which carries the spoon icon.
        ImageView icon = list.getAdapter().getView(TODAY + 1, null, list).findViewById(R.id.item_icon);
        assertEquals(R.drawable.spoon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The downloaded page is cached as text under Page, and Lang records the language it was
        // fetched in.
        assertTrue(prefs.getString("Page", "").startsWith("Weekly menu\n\n"));
        assertEquals("en", prefs.getString("Lang", ""));
        // the version file names the installed version: no update toast
        assertEquals("Fetching new menu...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsShowOnceForEachNewVersion() {
        start();
        Dialog news = ShadowDialog.getLatestDialog();
        // The first start shows the news dialog in the device's English.
        assertEquals(context.getString(R.string.news_head_en), dialogText(R.id.news_head));
        assertEquals(context.getString(R.string.news_main_en), dialogText(R.id.news_main));
        assertEquals(context.getString(R.string.news_foot_en) + "http://localhost:8642/and4lunch/hg/and4lunch", dialogText(R.id.news_foot));
        start();
        // With News now stored, a second start opens no new dialog, so the latest one is still the
        // first.
        assertSame(news, ShadowDialog.getLatestDialog());
        // An older version stored under News makes the next start show the news again.
        prefs.edit().putString("News", "0.9").commit();
        start();
        assertNotSame(news, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionFileGivesTheUpdateToast() {
        // Only the first line of the version file counts as the version; the later lines are
        // ignored.
        version = "9.9\nnotes";
        start();
        assertEquals("And4Lunch update available: v9.9", ShadowToast.getTextOfLatestToast());
        assertEquals("9.9", prefs.getString("Version", ""));
        int toasts = ShadowToast.shownToastCount();
        // This body is rejected: the stored version stays 9.9 and no toast is added.
        activity.updateVersion("<html>\n2.0");
        assertEquals("9.9", prefs.getString("Version", ""));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressOnADishListsItsAdditives() {
        start();
        // TODAY + 1 is today's soup row, whose codes A, G and 3 are listed in the order they
        // appear.
        assertTrue(longPress(TODAY + 1));
        assertEquals(context.getString(R.string.additives_en), dialogText(R.id.additives_title));
        assertEquals(" A: gluten\n G: milk products\n 3: antioxidants\n", dialogText(R.id.additives));
        Dialog additives = ShadowDialog.getLatestDialog();
        // TODAY + 4 is today's rice row, which has no codes, so the press is not handled and no
        // dialog opens.
        assertFalse(longPress(TODAY + 4));
        assertSame(additives, ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressOnADateReadsTheDayAloud() {
        start();
        assertTrue(longPress(TODAY));
        // Before the engine reports init, the press is still handled but only a toast explains
        // that reading is not yet available.
        assertEquals("And4Lunch: Read out not available (Speech engine is initializing)", ShadowToast.getTextOfLatestToast());
        ShadowTextToSpeech tts = speechReady();
        assertTrue(longPress(TODAY));
        // Codes are cut from spoken text, leaving a trailing space; the second main course is
        // introduced by "or", and the title-only counter follows an empty heading.
        assertEquals(Arrays.asList(today("EEEE, MMMM d yyyy", Locale.US), "Soup", "Tomato soup with basil ",
                "Main course", "Goulash beef goulash", "or", "Curry", "Side dishes", "Rice Basmati rice",
                "Dessert", "Cake Cheesecake ", "", "Salad bar"), tts.getSpokenTextList());
    }

    @Test
    public void leftJumpsToTodayAndHoldingItReadsToday() {
        start();
        ShadowTextToSpeech tts = speechReady();
        // Moves the selection off today so the jump back can be seen.
        activity.setSelection(0);
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left));
        assertEquals(TODAY, activity.getListView().getSelectedItemPosition());
        // A plain press of left stops any speech that is running.
        assertTrue(tts.isStopped());
        // A repeat count of 1 marks the key as held, which reads today's menu aloud starting with
        // its date row.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.changeTimeRepeat(left, 0, 1)));
        assertEquals(today("EEEE, MMMM d yyyy", Locale.US), tts.getSpokenTextList().get(0));
    }

    @Test
    public void helpRepositoryAndApkDialogs() {
        start();
        select(optionsMenu(), R.id.menu_help);
        assertEquals(context.getString(R.string.app_help_en), dialogText(R.id.app_help));
        select(optionsMenu(), R.id.menu_hg);
        assertEquals("http://localhost:8642/and4lunch/hg/and4lunch", dialogText(R.id.hg_url));
        select(optionsMenu(), R.id.menu_apk);
        assertEquals("http://localhost:8642/and4lunch/And4Lunch.apk", dialogText(R.id.qr_url));
    }

    @Test
    public void aboutShowsBothVersionsAndTheDownloadLinkWhenTheyDiffer() {
        // A version file that differs from the installed 1.0 makes the about dialog show both
        // versions and the download link.
        version = "9.9";
        start();
        select(optionsMenu(), R.id.menu_about);
        assertEquals(context.getString(R.string.app_desc_en), dialogText(R.id.about_desc));
        assertEquals("Installed version: 1.0\nLatest version: 9.9\nhttp://localhost:8642/and4lunch/And4Lunch.apk", dialogText(R.id.about_credits));
        // Once the latest version equals the installed one, the link is left out.
        activity.updateVersion("1.0");
        select(optionsMenu(), R.id.menu_about);
        assertEquals("Installed version: 1.0\nLatest version: 1.0", dialogText(R.id.about_credits));
    }

    @Test
    public void choosingGermanStoresItAndFetchesTheMenuInGerman() {
        start();
        Menu menu = optionsMenu();
        // With nothing stored, automatic language is the checked choice.
        assertTrue(menu.findItem(R.id.auto).isChecked());
        select(menu, R.id.de);
        assertTrue(menu.findItem(R.id.de).isChecked());
        assertFalse(menu.findItem(R.id.auto).isChecked());
        // The user's choice is stored under LangSel, apart from Lang, the language of the cached
        // page.
        assertEquals("de", prefs.getString("LangSel", ""));
        assertEquals("Hole neues Menü...", ShadowToast.getTextOfLatestToast());
        List<String> rows = rows();
        assertEquals(LunchItem.HEADER + " Speiseplan der Woche", rows.get(0));
        // German date rows use the day-before-month pattern, and every dish comes from the feed's
        // de strings.
        assertEquals(day(today("EEEE, d. MMMM yyyy", Locale.GERMAN), "Tomatensuppe mit Basilikum (A, G, 3)",
                "Gulasch Rindergulasch", "Curry", "Reis Basmatireis", "Kuchen Käsekuchen (C, G)", "Salatbar"),
                rows.subList(TODAY, TODAY + DAY_ROWS));
        assertEquals(TODAY, activity.getListView().getSelectedItemPosition());
        assertEquals("de", prefs.getString("Lang", ""));
        menu = optionsMenu();
        // After the switch, the menu titles come from the German string resources.
        assertEquals(context.getString(R.string.menu_help_de), menu.findItem(R.id.menu_help).getTitle());
        assertTrue(menu.findItem(R.id.de).isChecked());
    }

    @Test
    public void lunchItemsTakeTheKindOfTheirFirstMatchingTag() {
        // Each case gives a raw line, its expected kind, text and icon; "Friday Soup: x" stays a
        // date row because the date tag is tried first, and a date like "3.Mai" gains a space
        // after the dot.
        Object[][] cases = {
                {"Speiseplan der Woche", LunchItem.HEADER, "Speiseplan der Woche", R.drawable.menu_hg},
                {"Montag, 3.Mai 2010", LunchItem.DATE, "Montag, 3. Mai 2010", 0},
                {"Friday Soup: x", LunchItem.DATE, "Friday Soup: x", 0},
                {"Suppe: Linsen", LunchItem.SOUP, "Linsen", R.drawable.spoon},
                {"Hauptgericht 2: Lachs", LunchItem.MAIN, "Lachs", R.drawable.app_icon},
                {"Or: Pasta", LunchItem.MAIN, "Pasta", R.drawable.app_icon},
                {"Beilagen: Reis", LunchItem.SIDE, "Reis", R.drawable.fries},
                {"Desserts: Eis", LunchItem.DESSERT, "Eis", R.drawable.apple},
                {"************", LunchItem.SEPARATOR, null, R.drawable.waves_blue},
                {"Salatbar: frisch", LunchItem.UNKNOWN, "Salatbar: frisch", 0},
        };
        for (Object[] c : cases) {
            LunchItem item = new LunchItem((String) c[0]);
            // The raw line is the failure message, so a failing case names itself.
            assertEquals((String) c[0], Arrays.asList(c[1], c[2], c[3]), Arrays.asList(item.getType(), item.getText(), item.getIconId()));
        }
    }

    @Test
    public void aBodyThatIsNoFeedIsShownAsItIs() {
        feed = "Closed today\nfor repairs";
        start();
        // A body that is not a JSON feed is split into lines, each shown as an UNKNOWN row.
        assertEquals(Arrays.asList(LunchItem.UNKNOWN + " Closed today", LunchItem.UNKNOWN + " for repairs"), rows());
    }

    @Test
    public void aFailedDownloadKeepsTheCachedPage() {
        prefs.edit().putString("Page", "Closed today").commit();
        // With the server down, the download fails, and the cached page must be both shown and
        // kept.
        server.stop(0);
        start();
        assertEquals(Arrays.asList(LunchItem.UNKNOWN + " Closed today"), rows());
        assertEquals("Closed today", prefs.getString("Page", ""));
    }

    @Test
    public void theCachedPageIsFetchedAgainOnlyInAnotherLanguageOrWithoutToday() {
        start();
        int toasts = ShadowToast.shownToastCount();
        // The cached page holds today and was fetched in English, so the second start fetches
        // nothing: no toast, yet today is still selected.
        start();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(TODAY, activity.getListView().getSelectedItemPosition());
        // Marking the cache as German while the chosen language resolves to English makes the next
        // start fetch again.
        prefs.edit().putString("Lang", "de").commit();
        start();
        assertEquals("Fetching new menu...", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "de")
    public void noStoredLanguageFollowsTheDevice() {
        Lang lang = new Lang(prefs);
        assertEquals("de", lang.language());
        lang.set("en");
        assertEquals("en", lang.language());
    }

    @Test
    public void additivesAreListedOnceEachInTheChosenLanguage() {
        start();
        ClickListener listener = new ClickListener(activity);
        // Codes are gathered from every parenthesised group, kept in their written case, listed
        // once in first-seen order, and Z, having no known name, is dropped.
        assertEquals(" a: gluten\n 3: antioxidants\n", listener.getAdditivesFromItem("Stew (a, 3, Z) with bread (3)"));
        new Lang(prefs).set("de");
        assertEquals(" a: Gluten\n 3: Antioxidationsmittel\n", listener.getAdditivesFromItem("Stew (a, 3, Z) with bread (3)"));
    }

    @Test
    public void germanDateRowsInMarchAreReadAloud() {
        start();
        new Lang(prefs).set("de");
        SpeakOut speakOut = new SpeakOut(activity);
        ShadowTextToSpeech tts = speechReady();
        List<LunchItem> items = Arrays.asList(new LunchItem("Montag, 2. März 2026"), new LunchItem("Suppe: Linsen (A)"), new LunchItem("************"));
        // Reading starts at position 0 and stops at the separator, and the German date row with an
        // umlaut in its month is spoken unchanged.
        assertTrue(speakOut.speakDayMenu(new LunchAdapter(activity, R.layout.list_item, items), 0));
        assertEquals(Arrays.asList("Montag, 2. März 2026", "Suppe", "Linsen "), tts.getSpokenTextList());
    }
}
