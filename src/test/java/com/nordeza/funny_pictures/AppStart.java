package com.nordeza.funny_pictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
 * each screen shows and each intent that leaves the app. An alert dialog is answered with OK.
 * -Dtap=N,M taps those grid cells in turn afterwards. Run it as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final long RUN_UNTIL_MS = 1300000;
    final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    final Set<Thread> hostThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    Application app;
    MainActivity main;
    int gridVisibility = -1;
    AlertDialog dialog;
    String toast;
    static long startedAt;

    @Test
    public void start() {
        app = RuntimeEnvironment.getApplication();
        startedAt = SystemClock.uptimeMillis();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (!looper.getNextScheduledTaskTime().isZero() && SystemClock.uptimeMillis() - startedAt < RUN_UNTIL_MS) {
            looper.runOneTask();
            report();
        }
        GridView grid = (GridView) main.findViewById(R.id.gridViewMain);
        for (String cell : System.getProperty("tap", "").split(",")) {
            if (cell.isEmpty()) continue;
            say("tap on grid cell " + cell);
            shadowOf(grid).performItemClick(Integer.parseInt(cell.trim()));
            report();
        }
    }

    /** Creates the activity an intent names, as Android does, and prints its screen. */
    Activity open(Intent intent) {
        Activity activity;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (activity instanceof MainActivity) main = (MainActivity) activity;
        say(activity.getClass().getSimpleName() + " started");
        settle();
        report();
        if (activity instanceof GalleryActivity) {
            showGallery((GalleryActivity) activity);
        } else if (activity instanceof InfoActivity) {
            showInfo((InfoActivity) activity);
        }
        return activity;
    }

    /** Waits for the threads the app started, then runs what they handed the main looper. */
    void settle() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && !hostThreads.contains(thread) && thread != Thread.currentThread()) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        looper.idle();
    }

    /** Prints what changed: the grid, a dialog (answered with OK), a toast, the activities asked for. */
    void report() {
        settle();
        GridView grid = (GridView) main.findViewById(R.id.gridViewMain);
        if (grid != null && grid.getVisibility() != gridVisibility) {
            gridVisibility = grid.getVisibility();
            List<Object> pictures = new ArrayList<>();
            for (int i = 0; i < grid.getAdapter().getCount(); i++) pictures.add(grid.getAdapter().getItem(i));
            say(gridVisibility == View.VISIBLE ? "grid shows " + pictures.size() + " pictures: " + pictures : "grid hidden");
        }
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            say("dialog \"" + shadowOf(latest).getTitle() + "\": " + shadowOf(latest).getMessage() + " [OK pressed]");
            latest.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            report();
        }
        String text = ShadowToast.getTextOfLatestToast();
        if (text != null && !text.equals(toast)) {
            toast = text;
            say("toast: " + text);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                open(intent);
            } else {
                boolean customTab = intent.hasExtra(CustomTabsIntent.EXTRA_SESSION);
                say((customTab ? "Custom Tab opens " : "leaves the app: " + intent.getAction() + " ") + intent.getData());
            }
        }
    }

    void showGallery(GalleryActivity gallery) {
        int start = gallery.myviewpager.getCurrentItem();
        say("gallery at picture " + (start + 1) + " of " + gallery.myviewpager.getAdapter().getCount() + ": " + gallery.fList[start]);
        for (int i = 0; i < gallery.countfiles; i++) {
            gallery.myviewpager.setCurrentItem(i);
            looper.idle();
            say("  swiped to picture " + (i + 1) + ": " + gallery.fList[gallery.myviewpager.getCurrentItem()]);
        }
    }

    void showInfo(InfoActivity info) {
        Drawable image = ((ImageButton) info.findViewById(R.id.imgButton_imginfo)).getDrawable();
        String shown = "nothing";
        if (image != null && shadowOf(image).getCreatedFromResId() == R.drawable.hello) {
            shown = "the bundled drawable hello";
        } else if (image instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
            shown = "the image from " + info.imageUrl + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
        }
        say("promo screen shows " + shown + ", links to " + info.linkUrl + ", cross " + (info.findViewById(R.id.imgView_cross).isShown() ? "shown" : "hidden"));
    }

    static void say(String line) {
        System.out.printf("[%9.3f s] %s%n", (SystemClock.uptimeMillis() - startedAt) / 1000.0, line);
    }
}
