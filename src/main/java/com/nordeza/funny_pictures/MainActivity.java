/*
 * Shows the picture grid and, when a network is available, asks a promo server for instructions on
 * a worker thread. loadPromo reads up to eight response lines, packs a mode number and five
 * strings into a Bundle, and sends it to myHandler. myHandler's handleMessage runs on the main
 * thread, stores the strings in fields, and schedules one of the Runnables defined in onCreate.
 * Those Runnables read the fields when they run, so handleMessage must fill the fields before
 * posting them. Tapping a grid cell opens GalleryActivity at that cell's position.
 */
package com.nordeza.funny_pictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.customtabs.CustomTabsIntent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Filled by myHandler.handleMessage from the promo response. All are empty strings when there
     * was no usable response.
     */
    String dialogTitle; String dialogMessage; String marketLink; String imageUrl; String linkUrl;
    Handler myHandler;
    private AdapterView.OnItemClickListener gridviewOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent newintent = new Intent(MainActivity.this, GalleryActivity.class);
                    // The position is sent as a string because GalleryActivity reads it with
                    // Integer.parseInt.
                    newintent.putExtra("extrapos", String.valueOf(position));
                    startActivity(newintent);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Declared final so the anonymous Runnables below can capture it.
        final GridView gridviewmain = findViewById(R.id.gridViewMain);
        gridviewmain.setAdapter(new MyImgAdapter(this));
            gridviewmain.setOnItemClickListener(gridviewOnItemClickListener);

        Runnable SeeDialog = new Runnable() {
            public void run() {
                AlertDialog.Builder builder;
                // On Lollipop (API 21) and later the dialog uses the Material alert theme; older
                // versions use the default theme.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                }else{
                    builder = new AlertDialog.Builder(MainActivity.this);
                }
                // Back and outside taps do not close the dialog, so it stays until the OK button
                // is pressed.
                builder.setCancelable(false);
                builder.setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK opens marketLink through ACTION_VIEW. When no app can handle
                                // it, a toast is shown instead.
                                Uri uri = Uri.parse(marketLink);
                                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(myAppLinkToMarket);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(MainActivity.this, "Thank you!", Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                }
        };

        Runnable SeeDirectInfo = new Runnable() {
            @Override
            public void run() {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(false);
                    builder.setToolbarColor(Color.parseColor("#FFFFFF"));
                    builder.enableUrlBarHiding();
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(MainActivity.this, Uri.parse(linkUrl));
                }
                catch (ActivityNotFoundException anf) {
                    try {
                        Uri addr = Uri.parse(linkUrl);
                        Intent seeaddr = new Intent(Intent.ACTION_VIEW, addr);
                        startActivity(seeaddr);
                    }
                    catch (Exception e) { }
                }
            }
        };

        Runnable SeeInfo = new Runnable() {
            @Override
            public void run() {
                // Passes the image and link URLs under the same extra keys that InfoActivity reads
                // in SeeInfo.
                Intent newintent = new Intent(MainActivity.this, InfoActivity.class);
                newintent.putExtra("extraui", imageUrl);
                newintent.putExtra("extraul", linkUrl);
                startActivity(newintent);
            }
        };

        Runnable showAllElements = new Runnable() {
            @Override
            public void run() {
                gridviewmain.setVisibility(View.VISIBLE);
            }
        };


        // Created on the main thread in onCreate, so a message sent from loadPromo's worker thread
        // is handled on the main thread, where starting activities and dialogs is allowed.
        myHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle msgbundle = msg.getData();
                int onmode = msgbundle.getInt("extraonmode");
                dialogTitle = msgbundle.getString("extradt");
                dialogMessage = msgbundle.getString("extradx");
                marketLink = msgbundle.getString("extradl");
                imageUrl = msgbundle.getString("extraui");
                linkUrl = msgbundle.getString("extraul");

                // Mode 3 shows the market dialog after 288 ms, but only if marketLink starts with
                // "mark". Mode 2 opens the link directly after 88 ms. A mode of 0 matches none of
                // the branches, so nothing is scheduled.
                if ((onmode==3) & marketLink.startsWith("mark")) {
                    new Handler().postDelayed(SeeDialog, 288);
                }
                if ((onmode==2) & linkUrl.startsWith("http")) {
                    new Handler().postDelayed(SeeDirectInfo, 88);
                }
                boolean infoMode = false;
                // Modes 1 and 4 both open InfoActivity 312 ms after the message when the link
                // starts with "http". Mode 1 also opens it twice more, 311040 ms and 1211080 ms
                // after the message.
                if ((onmode==1) || (onmode==4)) infoMode = true;
                if ((linkUrl.startsWith("http")) & infoMode) {
                    myHandler.postDelayed(SeeInfo, 312);
                    if (onmode==1) {
                        myHandler.postDelayed(SeeInfo, 311040);
                        myHandler.postDelayed(SeeInfo, 1211080);
                    }
                }
            }
        };

        Runnable loadPromo = new Runnable() {
            public void run() {
                // These defaults survive unless parsing succeeds, so a failed connection, a
                // non-200 code or a bad first line still sends a message, with mode 0 and empty
                // strings.
                int onmode=0;
                String url_image = ""; String url_link = ""; String dlgtxtt = ""; String dlgtxt = ""; String dlgtxtl = "";
                Message msg = myHandler.obtainMessage();
                Bundle newbundle = new Bundle();
                int my_id = 237;
                DisplayMetrics myDisplayMetrics = new DisplayMetrics();
                // The screen height and width in pixels and the default language code go into the
                // request query, together with the id 237.
                getWindowManager().getDefaultDisplay().getMetrics(myDisplayMetrics);
                String usr_lng = Locale.getDefault().getLanguage();
                int scr_h = myDisplayMetrics.heightPixels;
                int scr_w = myDisplayMetrics.widthPixels;
                try {
                    URL url = new URL("https://promo.example/p/p.php?i="+my_id+"&l="+usr_lng+"&h="+scr_h+"&w="+scr_w);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();
                    int response_code = urlConnection.getResponseCode();
                    if (response_code==HttpURLConnection.HTTP_OK) {
                        try {
                            String[] string_array = new String[8];
                            string_array[0] = ""; string_array[1] = ""; string_array[2] = "";
                            string_array[3] = ""; string_array[4] = ""; string_array[5] = "";
                            string_array[6] = ""; string_array[7] = "";
                            BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            int i=0;
                            String string_line;
                            // The single & evaluates both sides, so readLine is also called when i
                            // is already 8. At most eight lines are stored, and lines the server
                            // did not send stay empty strings.
                            while (((i<8) & ((string_line = r.readLine()) != null))) {
                                string_array[i] = string_line;
                                i++;
                            }
                            // A non-numeric first line throws NumberFormatException. The catch
                            // below swallows it, so the defaults are kept.
                            onmode=Integer.parseInt(string_array[0]);
                            // With mode 0 the strings stay empty, even when the server sent more
                            // lines.
                            if (onmode!=0) {
                                url_image = string_array[1];
                                url_link = string_array[2];
                                dlgtxtt = string_array[3];
                                dlgtxt = string_array[4];
                                dlgtxtl = string_array[5];
                            }
                        } finally { urlConnection.disconnect(); }
                    } else { urlConnection.disconnect(); }
                } catch (Exception e) { }
                newbundle.putInt("extraonmode", onmode);
                newbundle.putString("extraui", url_image);
                newbundle.putString("extraul", url_link);
                newbundle.putString("extradt", dlgtxtt);
                newbundle.putString("extradx", dlgtxt);
                newbundle.putString("extradl", dlgtxtl);
                msg.setData(newbundle);
                // Hands the Bundle to the main thread through myHandler.
                myHandler.sendMessage(msg);
            }
        };

        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, no request is made and the grid is shown at once. Otherwise the
        // grid is shown after 1622 ms, whether or not the response has arrived.
        if (activeNetwork != null) {
            Handler hand = new Handler();
            hand.postDelayed(showAllElements, 1622);
            Thread thread = new Thread(loadPromo);
            thread.start();
        }
        else { gridviewmain.setVisibility(View.VISIBLE); }
    } // onCreate

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the pending SeeInfo posts and any undelivered messages on myHandler. The dialog
        // and direct-link Runnables are posted on separate Handler objects, so this call does not
        // remove them.
        myHandler.removeCallbacksAndMessages(null);
    }

} // class MainActivity
