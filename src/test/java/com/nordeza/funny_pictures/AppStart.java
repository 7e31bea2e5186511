/*
 * Runs the whole app inside one Robolectric test method. start opens the launcher activity, then
 * steps the main looper one task at a time and calls report after each step. report waits for the
 * app's threads, prints what changed and feeds each in-app activity intent back into open. open
 * and report call each other, so an activity started from a dialog or a timer is built and
 * reported before the loop goes on. The fields keep the last grid visibility, dialog and toast
 * that were seen, so each change prints once.
 */
package com.nordeza.funny_pictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric plays the Android host. It launches the app from its
 * launcher entry, runs the main looper through the promo check and its timers (to 1300 s, past
 * mode 1's last repeat), starts each activity of the app that the app asks for, and prints what
 * each screen shows and each intent that leaves the app. A dialog is answered with OK.
 * -Dtap=N,M taps those grid cells afterwards. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Threads that were alive before the app started are recorded, so report waits only for
     * threads the app created.
     */
    final Set<Thread> hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Under Robolectric, SystemClock is simulated and moves as the looper runs its tasks. The 1300
     * s cap therefore costs no real time, and the printed times count from here.
     */
    final long startedAt = SystemClock.uptimeMillis();
    GridView grid;
    /**
     * -1 is no View visibility, so the first report always prints the grid's state.
     */
    int gridVisibility = -1;
    AlertDialog dialog;
    String toast;

    @Test
    public void start() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // A zero next-task time means nothing is queued. The loop ends then, or once 1300000 ms of
        // simulated time have passed.
        while (!looper.getNextScheduledTaskTime().isZero() && SystemClock.uptimeMillis() - startedAt < 1300000) {
            looper.runOneTask();
            report();
        }
        // Without -Dtap, the default splits into one empty cell, which is skipped. Cells such as
        // "1, 3" also work because each one is trimmed.
        for (String cell : System.getProperty("tap", "").split(",")) {
            if (cell.isEmpty()) continue;
            say("tap on grid cell " + cell);
            // grid is set only when MainActivity opens. The launcher activity must be
            // MainActivity, or this line and report fail on a null grid.
            shadowOf(grid).performItemClick(Integer.parseInt(cell.trim()));
            report();
        }
    }

    /** Creates the activity that an intent names, as Android does, and prints its screen. */
    void open(Intent intent) throws Exception {
        // setup() creates, starts and resumes the activity with this intent. asSubclass throws if
        // the named class is not an Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        say(activity.getClass().getSimpleName() + " started");
        if (activity instanceof MainActivity) grid = activity.findViewById(R.id.gridViewMain);
        report();
        if (activity instanceof GalleryActivity) {
            GalleryActivity gallery = (GalleryActivity) activity;
            int at = gallery.myviewpager.getCurrentItem();
            say("gallery at picture " + (at + 1) + " of " + gallery.myviewpager.getAdapter().getCount() + ": " + gallery.fList[at]);
            // Each page is selected in turn and the looper idled, so the pager has built that page
            // before the line prints.
            for (int i = 0; i < gallery.myviewpager.getAdapter().getCount(); i++) {
                gallery.myviewpager.setCurrentItem(i);
                looper.idle();
                say("  swiped to picture " + (gallery.myviewpager.getCurrentItem() + 1) + ": " + gallery.fList[i]);
            }
        } else if (activity instanceof InfoActivity) {
            Drawable image = ((ImageButton) activity.findViewById(R.id.imgButton_imginfo)).getDrawable();
            // There are three outcomes: no drawable, the hello resource, or otherwise a decoded
            // BitmapDrawable from imageUrl, whose width is printed.
            String shown = image == null ? "nothing" : shadowOf(image).getCreatedFromResId() == R.drawable.hello ? "the drawable hello"
                    : "the image from " + ((InfoActivity) activity).imageUrl + " (" + ((BitmapDrawable) image).getBitmap().getWidth() + " px wide)";
            say("promo screen shows " + shown + ", links to " + ((InfoActivity) activity).linkUrl);
        }
    }

    /** Waits for the threads that the app started, then prints what changed: grid, dialog (OK pressed), toast, activities asked for. */
    void report() throws Exception {
        // Joins each non-daemon thread the app started, for up to 10 s each, so their results are
        // posted before idle runs them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && !hostThreads.contains(thread) && thread != Thread.currentThread()) thread.join(10000);
        }
        // idle runs what is due now without moving the clock.
        looper.idle();
        if (grid.getVisibility() != gridVisibility) {
            gridVisibility = grid.getVisibility();
            List<Object> pictures = new ArrayList<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) pictures.add(grid.getAdapter().getItem(i));
            say(gridVisibility == View.VISIBLE ? "grid shows " + pictures.size() + " pictures: " + pictures : "grid hidden");
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Only a newly shown dialog is reported and clicked. The recursive report then picks up
        // whatever the OK click started.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            say("dialog \"" + shadowOf(latest).getTitle() + "\": " + shadowOf(latest).getMessage() + " [OK pressed]");
            latest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            report();
        }
        String text = ShadowToast.getTextOfLatestToast();
        // Toasts are compared by text, so the same message shown again prints only once.
        if (text != null && !text.equals(toast)) say("toast: " + (toast = text));
        Intent intent;
        // Drains every activity start queued since the last call. Intents for this package's
        // components are opened; others are printed as leaving the app, labelled a Custom Tab when
        // they carry the session extra.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                open(intent);
            } else {
                say((intent.hasExtra(CustomTabsIntent.EXTRA_SESSION) ? "Custom Tab opens " : "leaves the app: " + intent.getAction() + " ") + intent.getData());
            }
        }
    }

    void say(String line) {
        // For example, 312 ms after start prints "[    0.312 s]", padded to nine characters.
        System.out.printf("[%9.3f s] %s%n", (SystemClock.uptimeMillis() - startedAt) / 1000.0, line);
    }
}
