package job.tools.and4lunch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start here: Robolectric hosts the real And4Lunch activity, as a device would start it.
 * Prints the toasts and the list rows, and draws the window to target/and4lunch.png. Left out of
 * the plain test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Indexed by getType(), so the order must follow LunchItem's kind values.
     */
    private static final String[] KINDS = {"unknown", "header", "separator", "date", "soup", "main", "side", "dessert"};

    @Test
    public void start() throws Exception {
        And4Lunch activity = Robolectric.buildActivity(And4Lunch.class).setup().get();

        // the downloads run on AsyncTask's pool; their results come through the main looper
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stop after five quiet polls in a row (about 100 ms idle), or after 300 polls (about 6
        // s), so that a download that hangs cannot stall the run.
        for (int quiet = 0, i = 0; quiet < 5 && i < 300; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // Any active or queued task resets the count of quiet polls.
            quiet = (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) ? quiet + 1 : 0;
        }

        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read from the shadow's private field.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        ListView list = activity.getListView();
        // in touch mode the list scrolls to the selected row instead of selecting it
        int selected = Math.max(list.getSelectedItemPosition(), list.getFirstVisiblePosition());
        for (int i = 0; i < list.getCount(); i++) {
            LunchItem item = (LunchItem) list.getItemAtPosition(i);
            System.out.printf("%s %-9s %s%n", i == selected ? ">" : " ", KINDS[item.getType()], item.getText());
        }

        View window = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup(), so its size is the window's size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the file fails.
        try (FileOutputStream out = new FileOutputStream("target/and4lunch.png")) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
