/*
 * Shows the pictures in the asset folder set as a grid of images. The constructor lists the folder
 * once, and position, item and id all index into that list. getView decodes the named asset into a
 * new or reused ImageView.
 */
package com.nordeza.funny_pictures;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class MyImgAdapter extends BaseAdapter {

    Context myContext;
    String[] fList;

    public MyImgAdapter(Context c) {
        myContext = c;
        try {
            fList = c.getAssets().list("set");
        } catch (IOException e) { }
        // If listing fails, fList stays null. An empty array then makes getCount 0, so the grid
        // shows nothing instead of throwing.
        if (fList == null) { fList = new String[0]; }
    }

    @Override
    public int getCount() {
        return fList.length;
    }

    @Override
    public Object getItem(int position) {
        return fList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a view this adapter made earlier, so it is cast back and only its image
        // is replaced.
        ImageView imagev = (convertView != null) ? (ImageView) convertView : new ImageView(myContext);
        imagev.setAdjustViewBounds(true);
        imagev.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imagev.setPadding(7, 7, 7, 7);
        try {
            // The list holds bare file names, so the folder prefix is added again here.
            InputStream imgstrm = myContext.getAssets().open("set/"+fList[position]);
            imagev.setImageDrawable(Drawable.createFromStream(imgstrm, null));
            imgstrm.close();
        } catch (IOException e) { }
        return imagev;
    }
}
