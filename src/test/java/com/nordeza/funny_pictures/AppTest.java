/*
 * Tests the app end to end under Robolectric against PromoServer. Before each test the server
 * starts on a free loopback port and the https proxy port is pointed at it; it answers from a
 * temporary promo file. start writes that file, launches MainActivity and waits for the answer.
 * after then moves the simulated main-looper clock by exact milliseconds, so each test can assert
 * what holds just before and at each timed step. next pops the activity starts the app asked for,
 * and the colour helpers compare shown bitmaps with the asset pictures by their centre pixel.
 */
package com.nordeza.funny_pictures;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import promo.PromoServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * PromoServer serves the last path segment from src/main/assets/set.
     * promoScreenShowsServedImageElseHello expects this image to match asset position 1.
     */
    static final String IMAGE = "https://promo.example/pic2.png";
    static final String LINK = "http://promo.example/offer";
    static final String MARKET = "market://details?id=com.example";
    Path promoFile;
    ServerSocket server;
    String proxyPort;

    static String promo(int mode, String link, String dialogLink) {
        return mode + "\n" + IMAGE + "\n" + link + "\nTitle\nMessage\n" + dialogLink + "\n";
    }

    @Before
    public void serve() throws Exception {
        promoFile = Files.createTempFile("promo", ".txt");
        // Port 0 lets the system choose a free port.
        server = PromoServer.start(0, promoFile, Paths.get("src/main/assets/set"));
        // setProperty returns the previous value, which is kept so stop can put it back.
        proxyPort = System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }

    @After
    public void stop() throws Exception {
        // Closing the socket ends the server's accept loop with an exception, which stops its
        // thread.
        server.close();
        System.setProperty("https.proxyPort", proxyPort);
        Files.deleteIfExists(promoFile);
    }

    /** Starts the app with this promo (null: none) and takes its answer; the clock stands until resumed. */
    MainActivity start(String promo) throws Exception {
        // With the file deleted, PromoServer answers the promo request with 404.
        if (promo == null) Files.deleteIfExists(promoFile); else Files.write(promoFile, promo.getBytes("UTF-8"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // A set marketLink is taken as the sign that the answer was handled. In cases where it
        // never gets set, waitFor gives up after 10 s and start returns anyway.
        waitFor(() -> main.marketLink != null);
        return main;
    }

    /** Gives the app's background threads up to 10 s to hand the main looper what makes this true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a real 20 ms sleep give background threads 10 s in all. Each round runs
        // what they posted without moving the clock.
        for (int i = 0; !done.getAsBoolean() && i < 500; i++) {
            Thread.sleep(20);
            after(0);
        }
    }

    static void after(long ms) {
        // idleFor moves the simulated clock forward by ms and runs every task that falls due up to
        // then.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertOpens(Intent intent, String link, boolean customTab) {
        assertEquals(Uri.parse(link), intent.getData());
        assertEquals(customTab, intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    /**
     * Works only when the view holds a decoded BitmapDrawable, not a resource drawable.
     */
    static int centreColour(ImageView view) {
        return centreColour(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    static int centreColour(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static int assetColour(int position) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the same asset listing order as MyImgAdapter, so position i here matches grid
        // position i.
        try (InputStream in = context.getAssets().open("set/" + context.getAssets().list("set")[position])) {
            return centreColour(BitmapFactory.decodeStream(in));
        }
    }

    static GridView shownGrid() {
        GridView grid = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.gridViewMain);
        // 1622 ms is when the grid first becomes visible; the delay test sees it invisible at 1621
        // ms.
        after(1622);
        assertEquals(View.VISIBLE, grid.getVisibility());
        return grid;
    }

    @Test
    public void gridShowsEveryPictureInAssetOrder() throws Exception {
        GridView grid = shownGrid();
        int pictures = grid.getContext().getAssets().list("set").length;
        assertTrue(pictures > 1);
        // Every cell must be laid out as a child, so that child i can be compared with picture i.
        assertEquals(pictures, grid.getChildCount());
        for (int i = 0; i < pictures; i++) {
            assertEquals(assetColour(i), centreColour((ImageView) grid.getChildAt(i)));
        }
    }

    @Test
    public void tapOpensGalleryAtThatPictureAndSwipingReachesEvery() throws Exception {
        GridView grid = shownGrid();
        int pictures = grid.getCount();
        // Taps the second and the last picture, so the gallery is checked at a start position
        // other than 0 and at the end.
        for (int tapped : new int[] {1, pictures - 1}) {
            shadowOf(grid).performItemClick(tapped);
            // The click only queues the intent, so the test builds GalleryActivity from it.
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, next()).setup().get();
            ViewPager pager = gallery.findViewById(R.id.VPager_gallery);
            assertEquals(tapped, pager.getCurrentItem());
            assertEquals(assetColour(tapped), centreColour(currentPage(pager)));
            for (int i = 0; i < pictures; i++) {
                // false skips the scroll animation, so after(0) is enough for the page to settle.
                pager.setCurrentItem(i, false);
                after(0);
                assertEquals(assetColour(i), centreColour(currentPage(pager)));
            }
        }
    }

    static ImageView currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page in view is the child whose left edge equals the pager's scroll offset.
            // Other pages the pager keeps sit at other offsets.
            if (page.getLeft() == pager.getScrollX()) return page.findViewById(R.id.imageView);
        }
        throw new AssertionError("no page in view");
    }

    @Test
    public void offlineStartShowsGridAtOnceWithoutPromo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Files.write(promoFile, promo(4, LINK, MARKET).getBytes("UTF-8"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.gridViewMain).getVisibility());
        // A real 500 ms sleep gives any thread time to post, then 2 s of clock pass. The file says
        // mode 4, yet marketLink stays null and nothing starts.
        Thread.sleep(500);
        after(2000);
        assertNull(main.marketLink);
        assertNull(next());
    }

    @Test
    public void gridAfterDelayAndNothingMoreForModeZeroOtherReplyUnreadableModeUnfitLinkOrNoServer() throws Exception {
        // The cases are: mode 0; no file (404); a mode of x (none of the other lines contain a 0);
        // mode 3 with a non-market dialog link; modes 2 and 1 with a market link; and finally the
        // server closed.
        String[] promos = {promo(0, LINK, MARKET), null, promo(0, LINK, MARKET).replace("0", "x"),
                promo(3, LINK, LINK), promo(2, MARKET, MARKET), promo(1, MARKET, MARKET), "stop"};
        for (String promo : promos) {
            if ("stop".equals(promo)) server.close();
            View grid = start(promo).findViewById(R.id.gridViewMain);
            after(1621);
            assertEquals(View.INVISIBLE, grid.getVisibility());
            after(1);
            assertEquals(View.VISIBLE, grid.getVisibility());
            // 1300000 ms covers the latest step any test expects, 1211080 ms.
            after(1300000);
            assertNull(next());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void mode3DialogOkOpensMarketLinkElseThanks() throws Exception {
        for (boolean appForLink : new boolean[] {true, false}) {
            // Clears the dialog from the previous round, so the null check below is meaningful.
            ShadowAlertDialog.reset();
            // With checkActivities(true), starting an activity that nothing resolves throws
            // ActivityNotFoundException. The false round therefore expects the "Thank you!" toast
            // instead of a market intent.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!appForLink);
            start(promo(3, LINK, MARKET));
            // The dialog is due at 288 ms.
            after(287);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            after(1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Title", shadowOf(dialog).getTitle());
            assertEquals("Message", shadowOf(dialog).getMessage());
            dialog.getButton(BUTTON_POSITIVE).performClick();
            after(0);
            if (appForLink) assertEquals(MARKET, next().getDataString()); else assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void mode2OpensLinkInCustomTab() throws Exception {
        start(promo(2, LINK, MARKET));
        // The Custom Tab is due at 88 ms.
        after(87);
        assertNull(next());
        after(1);
        assertOpens(next(), LINK, true);
    }

    /**
     * Makes launchUrl throw as it would on a device with nothing to handle the tab, so the app's
     * fallback runs.
     */
    @Implements(CustomTabsIntent.class)
    public static class ShadowNoCustomTabs {
        @Implementation
        protected void launchUrl(Context context, Uri url) {
            throw new ActivityNotFoundException("no Custom Tab");
        }
    }

    @Test
    @Config(shadows = ShadowNoCustomTabs.class, instrumentedPackages = "android.support.customtabs")
    public void withNoCustomTabLinksOpenWithActionView() throws Exception {
        start(promo(2, LINK, MARKET));
        after(88);
        assertOpens(next(), LINK, false);
        // The promo screen's image tap must use the same fallback and open LINK without the
        // session extra.
        promoScreen(IMAGE).findViewById(R.id.imgButton_imginfo).performClick();
        assertOpens(next(), LINK, false);
    }

    @Test
    public void mode4OpensPromoScreenOnceMode1ThreeTimes() throws Exception {
        start(promo(4, LINK, MARKET));
        // Mode 4 opens the promo screen once at 312 ms. Mode 1 opens it at 312, 311040 and 1211080
        // ms.
        assertPromoScreenAt(312);
        start(promo(1, LINK, MARKET));
        assertPromoScreenAt(312, 311040, 1211080);
    }

    /**
     * Times count from start. Each step moves to 1 ms before the time, checks that nothing
     * started, then moves 1 ms more. For example, after 312 the next step to 311040 is
     * after(311040 - 312 - 1) = after(310727).
     */
    void assertPromoScreenAt(long... times) {
        long now = 0;
        for (long time : times) {
            after(time - now - 1);
            assertNull(next());
            after(1);
            Intent intent = next();
            assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(IMAGE, intent.getStringExtra("extraui"));
            assertEquals(LINK, intent.getStringExtra("extraul"));
            now = time;
        }
        after(1300000);
        assertNull(next());
    }

    /** The promo screen that mode 4 opens, once it shows an image. */
    InfoActivity promoScreen(String image) throws Exception {
        // Only the image URL changes; mode 4 still opens the screen at 312 ms.
        start(promo(4, LINK, MARKET).replace(IMAGE, image));
        after(312);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next()).setup().get();
        ImageButton button = info.findViewById(R.id.imgButton_imginfo);
        // The image arrives only after a background load posts to the looper, hence the wait.
        waitFor(() -> button.getDrawable() != null);
        return info;
    }

    @Test
    public void promoScreenShowsServedImageElseHello() throws Exception {
        ImageButton button = promoScreen(IMAGE).findViewById(R.id.imgButton_imginfo);
        assertEquals(assetColour(1), centreColour(button));
        // These images have no scheme, name a file the server lacks (404), or have an unparseable
        // port. Each must fall back to the hello drawable.
        for (String image : new String[] {"promo.example/pic2.png", "https://promo.example/none.png", "http://promo.example:x/pic2.png"}) {
            button = promoScreen(image).findViewById(R.id.imgButton_imginfo);
            assertEquals(R.drawable.hello, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void promoScreenClosesAfterTapOnImageOrOnCross() throws Exception {
        InfoActivity info = promoScreen(IMAGE);
        info.findViewById(R.id.imgButton_imginfo).performClick();
        assertOpens(next(), LINK, true);
        // The screen closes 5571 ms after the tap on the image.
        after(5570);
        assertFalse(info.isFinishing());
        after(1);
        assertTrue(info.isFinishing());
        info = promoScreen(IMAGE);
        info.findViewById(R.id.imgView_cross).performClick();
        // A tap on the cross finishes the screen at once, with no delay.
        assertTrue(info.isFinishing());
    }
}
