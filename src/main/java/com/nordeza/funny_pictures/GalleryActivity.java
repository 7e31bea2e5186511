/*
 * Shows the image files in the "set" asset folder as swipeable pages, starting at the index passed
 * in the string extra "extrapos". onCreate lists the folder once into fList and countfiles. The
 * inner adapter reads both fields to size the pager and to open each page's file by its position.
 */
package com.nordeza.funny_pictures;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GalleryActivity extends Activity {

    ViewPager myviewpager;
    String[] fList;
    int countfiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The extra arrives as a decimal string: for example "3" becomes 3, and the pager opens on
        // the fourth name in the asset listing.
        int beginpos = Integer.parseInt(getIntent().getStringExtra("extrapos"));
        try {
            fList = getAssets().list("set");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the listing failed, countfiles stays 0, so the adapter reports no pages and the
        // pager is empty.
        if (fList!=null) { countfiles = fList.length; } else { countfiles = 0; }

        myviewpager = findViewById(R.id.VPager_gallery);
        myviewpager.setAdapter(new GalleryImageAdapter());
        myviewpager.setCurrentItem(beginpos);

    } // onCreate

    class GalleryImageAdapter extends PagerAdapter {

        LayoutInflater myLayoutInflater;
        GalleryImageAdapter() {
            myLayoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return countfiles;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough to match a view to its key.
            return view == object;
        }
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View ImgItemView = myLayoutInflater.inflate(R.layout.gallery_pager, container, false);
            ImageView imagev = ImgItemView.findViewById(R.id.imageView);
            imagev.setScaleType(ImageView.ScaleType.FIT_XY);
            imagev.setBackgroundColor(Color.parseColor("#dddddd"));
            imagev.setPadding(7, 7, 7, 7);
            try {
                // Page n opens "set/" plus the n-th name from the listing. If the file fails to
                // open, the ImageView stays empty but keeps its grey background and 7-pixel
                // padding.
                InputStream imgstrm = getAssets().open("set/"+fList[position]);
                Drawable drwb = Drawable.createFromStream(imgstrm, null);
                imagev.setImageDrawable(drwb);
                imgstrm.close();
            } catch (IOException e) { }
            container.addView(ImgItemView);
            return ImgItemView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }
    }

} // class GalleryActivity
