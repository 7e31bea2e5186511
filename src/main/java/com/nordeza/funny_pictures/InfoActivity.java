/*
 * Shows a promotional image and opens a link when the image is tapped, taking both URLs from the
 * "extraui" and "extraul" extras. The image is downloaded on a worker thread and handed to the UI
 * thread. R.drawable.hello is shown instead when the URL does not start with "http", the response
 * is not HTTP 200, or any step throws. Tapping the image opens the link and closes the activity
 * after a delay, while the cross view closes it at once.
 */
package com.nordeza.funny_pictures;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InfoActivity extends Activity {

    String imageUrl;
    String linkUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        SeeInfo();
    } // onCreate

    /**
     * Must run after setContentView, because it looks up the button and cross views in the
     * inflated activity_info layout.
     */
    public void SeeInfo() {

        Intent intent = getIntent();
        imageUrl = intent.getStringExtra("extraui");
        linkUrl = intent.getStringExtra("extraul");
        final ImageButton imginfo = findViewById(R.id.imgButton_imginfo);
        final ImageView img_cross = findViewById(R.id.imgView_cross);

        imginfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(false);
                    builder.setToolbarColor(Color.parseColor("#FFFFFF"));
                    builder.enableUrlBarHiding();
                    CustomTabsIntent customTabsIntent = builder.build();
                    // Opens the link in a Custom Tab with a white toolbar and no page title, and
                    // lets the URL bar hide while the page scrolls.
                    customTabsIntent.launchUrl(InfoActivity.this, Uri.parse(linkUrl));
                }
                catch (ActivityNotFoundException anf) {
                    try {
                        Uri addr = Uri.parse(linkUrl);
                        Intent seeaddr = new Intent(Intent.ACTION_VIEW, addr);
                        startActivity(seeaddr);
                    }
                    catch (Exception e) { finish(); }
                }
                // The handler is created on the main thread, so finish runs there 5571 ms after
                // the tap, whichever way the link was opened.
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 5571);
            }
        });

        img_cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the cross before finishing, so it disappears on the same tap that closes
                // the screen.
                img_cross.setVisibility(View.INVISIBLE);
                finish();
            }
        });

        // The prefix check accepts both "http" and "https" URLs. Any other value goes straight to
        // the fallback drawable without starting a thread.
        if (imageUrl.startsWith("http")) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        URL url = new URL(imageUrl);
                        // Runs on a separate thread because Android throws
                        // NetworkOnMainThreadException for network access on the UI thread.
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.connect();
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            try {
                                InputStream inpStream = new BufferedInputStream(urlConnection.getInputStream());
                                final Bitmap imgbitm = BitmapFactory.decodeStream(inpStream);
                                // Views may only be changed on the UI thread, so the decoded
                                // bitmap is passed back through runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        imginfo.setImageBitmap(imgbitm);
                                    }
                                });
                            } finally { urlConnection.disconnect(); }
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    imginfo.setImageDrawable(getResources().getDrawable(R.drawable.hello));
                                }
                            });
                        }
                    } catch( Exception e ) {
                        // Any exception, such as a malformed URL or a failed connection, ends in
                        // the same fallback drawable as a non-200 response.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                imginfo.setImageDrawable(getResources().getDrawable(R.drawable.hello));
                            }
                        });
                    }

                }
            }).start();
        } else { imginfo.setImageDrawable(getResources().getDrawable(R.drawable.hello)); }
    }

} // class InfoActivity
