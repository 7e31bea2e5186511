package com.nordeza.funny_pictures;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

    static int centreColour(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static int assetColour(int position) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (InputStream in = context.getAssets().open("set/" + context.getAssets().list("set")[position])) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }

    @Test
    public void gridShowsEveryPictureInAssetOrder() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1622));
        GridView grid = main.findViewById(R.id.gridViewMain);
        assertEquals(View.VISIBLE, grid.getVisibility());
        int pictures = main.getAssets().list("set").length;
        assertTrue(pictures > 1);
        assertEquals(pictures, grid.getChildCount());
        for (int i = 0; i < pictures; i++) {
            assertEquals(assetColour(i), centreColour((ImageView) grid.getChildAt(i)));
        }
    }

    @Test
    public void tapOpensGalleryAtThatPictureAndSwipingReachesEvery() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1622));
        GridView grid = main.findViewById(R.id.gridViewMain);
        int pictures = grid.getCount();
        for (int tapped : new int[] {1, pictures - 1}) {
            shadowOf(grid).performItemClick(tapped);
            Intent intent = shadowOf(main).getNextStartedActivity();
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
            ViewPager pager = gallery.findViewById(R.id.VPager_gallery);
            assertEquals(tapped, pager.getCurrentItem());
            assertEquals(assetColour(tapped), centreColour(currentPage(pager)));
            for (int i = 0; i < pictures; i++) {
                pager.setCurrentItem(i, false);
                shadowOf(getMainLooper()).idle();
                assertEquals(assetColour(i), centreColour(currentPage(pager)));
            }
        }
    }

    static ImageView currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) return page.findViewById(R.id.imageView);
        }
        throw new AssertionError("no page in view");
    }

    @Test
    public void offlineStartShowsGridAtOnceWithoutPromoRequest() throws Exception {
        TestPromoServer server = new TestPromoServer();
        try {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(View.VISIBLE, main.findViewById(R.id.gridViewMain).getVisibility());
            Thread.sleep(500);
            assertTrue(server.requests.isEmpty());
        } finally {
            server.stop();
        }
    }
}
