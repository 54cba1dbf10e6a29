/*
 * Main screen that shows banner and interstitial ads, opens exam-result pages in WebviewActivity,
 * and on back press shows an exit dialog or promotes another app. A background task reads a remote
 * text file line by line into name, pkg, dwnldurl and iconurl, then downloads the icon.
 * onBackPressed combines those fields with an installed-package check to choose between the two
 * exit dialogs. The static passName and passUrl carry a page title and address to WebviewActivity,
 * which copies them when it is created, so they must be set before it starts. adFlag records what
 * to do once an interstitial closes.
 */
package com.blogspot.selmevio.javaprogramming;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by onBackPressed from appInstalledOrNot; true means the promoted package is on the
     * device, which selects the plain exit dialog instead of the download offer.
     */
    boolean isAppInstalled;                                                   // install check
    PackageManager packageManager;                                           // installed or not

    /**
     * Static so WebviewActivity can copy them in its field initialisers; mainActivityItemOnClick
     * assigns both before starting that activity.
     */
    public static String passName, passUrl;                                 // for passing name
    String url1;                                                           // dwnld url

    /**
     * Built by the background task from iconbitmap; it stays null if the load fails before the
     * icon step, and backpressonline then passes null to setIcon.
     */
    Drawable icondrawable;
    Bitmap iconbitmap;
    /**
     * urls is handed to each LoadPromotionFile, whose constructor stores it in passurl for
     * doInBackground to read; other receives every line after the fourth, so it ends up holding
     * the last one.
     */
    String urls="http://promotions.example/promotion/promotion.txt", other, passurl;      // passurl, -> for passing
    /**
     * Null until the background task reads the file; mainActivityItemOnClick retries the load
     * while name and dwnldurl are both null, and onBackPressed needs name, dwnldurl and pkg all
     * set before it offers the promotion.
     */
    String name=null, dwnldurl=null, pkg=null, iconurl=null;                        // imp for dialog, dwnld url, pkg for installation check

    int i=1;                          // i use for read whole file line by line

    // permission check
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;

    // banner ad
    public AdView adView;
    /**
     * Static, and reloaded after every failure and every close by the listener set in onCreate, so
     * a fresh ad can be ready for the next click or exit.
     */
    public static InterstitialAd mInterstitialAds;    // interstitialAd


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before anything else on first launch so WebviewActivity can find the permission
        // granted and attach its download listener.
        storagePermissionfirst();

        // Runs off the main thread; the promotion fields fill in later, so every reader must cope
        // with them still being null.
        new LoadPromotionFile(urls).execute();       // load txt file for install app/dialog txt


        // ShivaBannerAds assigns adView, so it must run before setAdListener below, or adView
        // would still be null.
        ShivaBannerAds();    // banner ads with auto load

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);   // if ads loaded show banner ad
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);     // if ads failed hide banner ad
                // Requests a new banner straight away after a failure, so failures are followed by
                // repeated requests.
                ShivaBannerAds();
            }

            @Override
            public void onAdClosed() {
                ShivaBannerAds();
            }
        });

        // for interstitialads
        mInterstitialAds=new InterstitialAd(this);
        mInterstitialAds.setAdUnitId(getString(R.string.interstitial_ads_unit_id));
        // Preloads so that isLoaded can already be true by the first button press or exit.
        mInterstitialAds.loadAd(new AdRequest.Builder().build());
        mInterstitialAds.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mInterstitialAds.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // adFlag 1, set by a result button, continues to the web view; adFlag 2, set by an
                // exit button, leaves the app. It is reset first so a later ad close does not
                // repeat the action.
                if(adFlag==1)
                {
                    adFlag=0;
                    startActivity(new Intent(MainActivity.this,WebviewActivity.class));
                }
                else if(adFlag==2)
                {
                    adFlag=0;
                    // Qualified super call runs AppCompatActivity's back handling and skips this
                    // class's override, which would otherwise show the exit dialog again.
                    MainActivity.super.onBackPressed();
                }
                // An interstitial can be shown only once, so a new one is requested after each
                // close.
                mInterstitialAds.loadAd(new AdRequest.Builder().build());
            }
        });

    }    // oncreat end


    // pause, resume & destroy of ads
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    // internet connectivity check
    public void netoffline()
    {
        new AlertDialog.Builder(MainActivity.this).setMessage("No Internet Connection.\nPlease Connect to Internet.")
                .setNegativeButton("OK",null).show();
    }
    public boolean networkInfo()
    {
        // Returns true only when there is an active network that is connected or connecting; with
        // no active network it returns false.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }


    // permission at first time
    public void storagePermissionfirst(){
        // Prompts only when the permission is missing and the system says no rationale is needed;
        // when a rationale should be shown, the empty branch runs and no prompt appears.
        if (ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // request only if no rationale is to be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    // permission with dailog
    public void storagePermission(){
        // Menu version: requests whenever the permission is missing, without the rationale check
        // used at startup.
        if (ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    // permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(),"Permission Granted.",Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(getApplicationContext(),"Please allow Permission.",Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }


    /**
     * 0 means nothing is pending, 1 means open WebviewActivity after the ad, and 2 means leave the
     * activity after the ad; onAdClosed reads it.
     */
    int adFlag=0;  // for interstitial  ads
    // for sendig data to second activity  ///// imageButton1 click
    public void mainActivityItemOnClick(View view){

        // Both fields still null means the earlier load produced nothing, so a new background load
        // is started before handling the click.
        if (name==null && dwnldurl==null) {
            new LoadPromotionFile(urls).execute();
        }


        // Both result buttons follow the same path. Online with an ad ready, the ad is shown and
        // onAdClosed opens the page because adFlag is 1. Online without an ad, the page opens
        // directly. Offline, a dialog appears. The last two reset adFlag to 0 so no later ad close
        // acts on it.
        if(view.getId()==R.id.img_id) {   // img_id to panchayat

            passName = "All Exam Results";
            passUrl = "http://results.gov.in/index.aspx";
            adFlag=1;
            if(networkInfo()==true && mInterstitialAds.isLoaded()) {
                shivaInterstitialAds();
            }
            else if(networkInfo()==true )
            {
                adFlag=0;
                startActivity(new Intent(MainActivity.this, WebviewActivity.class));
            }
            else{
                adFlag=0;
                netoffline();
            }
        }

        //for panchayat
        else if(view.getId()==R.id.panchayat_id) {

            passName = "All Exam Results";
            passUrl = "http://results.gov.in/index.aspx";
            adFlag=1;
            if(networkInfo()==true && mInterstitialAds.isLoaded()) {
                shivaInterstitialAds();
            }
            else if(networkInfo()==true )
            {
                adFlag=0;
                startActivity(new Intent(MainActivity.this, WebviewActivity.class));
            }
            else{
                adFlag=0;
                netoffline();
            }
        }

        else if(view.getId()==R.id.moreapp_id)
        {
            // Both the more-apps and the invite buttons reuse the same helpers as the options
            // menu.
            ShivaMoreApps();
        }
        else if(view.getId()==R.id.invite_id)
        {
            shareApp();
        }

    }


    //if back press key
    @Override
    public void onBackPressed() {

        // The promotion dialog appears only when name, dwnldurl and pkg are all loaded and pkg is
        // not installed. For example, if the file loaded and the package is present, the plain
        // exit dialog is shown.
        if (name!=null && dwnldurl!=null && pkg!=null)
        {
            isAppInstalled=appInstalledOrNot(pkg);
            if(isAppInstalled)
            {
                backpressoffline();
            }
            else
                backpressonline();
        }
        else
            backpressoffline();
    }


    /**
     * getPackageInfo throws NameNotFoundException for a package that is not on the device, so
     * reaching the assignment after it means the package is installed.
     */
    private boolean appInstalledOrNot(String pkgs)
    {
        packageManager = getPackageManager();
        boolean is_installed;
        try
        {
            packageManager.getPackageInfo(pkgs, PackageManager.GET_ACTIVITIES);
            is_installed=true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            is_installed=false;
            e.printStackTrace();
        }
        return is_installed;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean b;

        // Each handled item returns true to mark the click as consumed; unknown ids go to the
        // superclass.
        int id = item.getItemId();

        if(id==R.id.about_us)
        {
            Aboutdeveloper();
            b=true;
        }

        else if(id==R.id.share_app)
        {
            shareApp();
            b=true;
        }

        else if(id==R.id.more_Shiva_apps)
        {
            ShivaMoreApps();
            b=true;
        }

        else if(id==R.id.rate_it)
        {
            rateShivaApp();
            b=true;
        }

        else if(id==R.id.permission_id){
            // When the permission is already granted, both a toast and a dialog report it;
            // otherwise storagePermission shows the system prompt.
            if (ActivityCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(),"Permission already given.",Toast.LENGTH_LONG).show();
                new AlertDialog.Builder(MainActivity.this).setMessage("Permission already given. \n No need to take any action."
                ).setNegativeButton("OK",null).show();
            }
            else{
                storagePermission();
            }
            b=true;
        }

        else{
            b=super.onOptionsItemSelected(item);
        }
        return b;
    }


    // BANNER ads....just insert this code into oncreate
    public void ShivaBannerAds()
    {
        // Looks the view up again on each call, because the ad listener also calls this to load a
        // new request after a failure or close.
        adView = (AdView) findViewById(R.id.adView_banner1);

        AdRequest adBRequest = new AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build();
        // Request an ad
        adView.loadAd(adBRequest);

    }

    // INTERSTITIAL ad... just insert
    public void shivaInterstitialAds()
    {
        // Shows the ad only when one is loaded; otherwise it just requests one, and any pending
        // adFlag action then waits for a later close.
        if(mInterstitialAds!=null && mInterstitialAds.isLoaded()) {
            mInterstitialAds.show();
        }
        else{
            mInterstitialAds.loadAd(new AdRequest.Builder().build());
        }
    }


    //1. sharing app
    private Intent shareApp() {
        // The returned intent is not used by any caller in this class; the chooser is what starts
        // the share.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Download \"" + getString(R.string.app_name) + "\" Android App.");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download \"" + getString(R.string.app_name) + "\" Android App from google play store \n\n" + getString(R.string.share_app_msg) + "\n" + getString(R.string.share_url) + "\n");
        startActivity(shareIntent.createChooser(shareIntent, "share via"));
        return shareIntent;
    }
    //2. dialog
    public void Aboutdeveloper() {
        Dialog d = new Dialog(this);
        d.setContentView(R.layout.about_developer);
        d.setTitle(R.string.devloper_title);
        d.show();
    }// end of method
    //3. more apps
    public Intent ShivaMoreApps() {
        // Market-scheme search opened through a chooser so the user picks which app handles it.
        String url = "market://search?q=appmaker.example";
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i.createChooser(i, "Choose Browser"));
        return i;
    }
    //4. rate app
    public Intent rateShivaApp() {
        // Builds the store page from this app's own package name, so it follows whatever the
        // package is called.
        String url = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i.createChooser(i, "Choose Browser"));
        return i;
    }

    // if promoted app already installed or no promotion data
    public void backpressoffline()
    {
        // Yes sets adFlag to 2 and shows an interstitial if one is loaded, leaving after it
        // closes; otherwise it leaves at once. No only dismisses. The message view is looked up
        // after show(), because it exists only once the dialog has been created.
        TextView textView=(TextView)new AlertDialog.Builder(MainActivity.this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Exit Confirmation...")
                .setMessage("Are you sure to Exit")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adFlag=2;
                        if(mInterstitialAds.isLoaded()) {
                            shivaInterstitialAds();
                        }
                        else {
                            adFlag=0;
                            MainActivity.super.onBackPressed();
                        }
                    }
                })
                .setNegativeButton("No",null)
                .setNeutralButton("More Apps",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShivaMoreApps();
                    }
                }).show()
                .findViewById(android.R.id.message);
        // Makes any links in the message text clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // if app not install
    public void backpressonline()
    {
        // Same exit and more-apps behaviour as backpressoffline, but it uses the downloaded icon
        // and name, and the positive button opens dwnldurl.
        TextView textView=(TextView)new AlertDialog.Builder(MainActivity.this)
                .setIcon(icondrawable)
                .setTitle(" "+name)
                .setMessage("Download new app \""+ name+"\"")
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        positivebuttononlne();
                    }
                })

                .setNegativeButton("EXIT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        adFlag=2;
                        if(mInterstitialAds.isLoaded()) {
                            shivaInterstitialAds();
                        }
                        else {
                            adFlag=0;
                            MainActivity.super.onBackPressed();
                        }
                    }
                })

                .setNeutralButton("More Apps",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShivaMoreApps();
                    }
                }).show()
                .findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //2. to download
    public Intent positivebuttononlne() {
        // dwnldurl is non-null here, because onBackPressed shows this dialog only after checking
        // it.
        url1= dwnldurl;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
        startActivity(i.createChooser(i, "Choose Browser"));
        return i;
    }


    // load File using thread for storing data of txt file
    private class LoadPromotionFile extends AsyncTask<Void, Void, Void> {

        /**
         * Stores the address in the outer field passurl rather than in the task itself, so the
         * latest task created sets what doInBackground reads.
         */
        public LoadPromotionFile(String u) {
            passurl=u;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Void doInBackground(Void... params) {
            //  GET Method -> issue query to server and get the result
            try {
                // Plain GET; the body is read as text, and each line is routed by the counter i
                // into the outer fields.
                URL myUrl=new URL(passurl);
                HttpURLConnection conn=(HttpURLConnection)myUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();
                InputStream responseStream=conn.getInputStream();
                BufferedReader br=new BufferedReader(new InputStreamReader(responseStream));
                String line;

                while((line=br.readLine())!=null)
                {
                    if(i==1) {
                        name=line;   // name
                    }
                    else if(i==2) {                // 2 means pkg is in line 2
                        pkg= line;    // package
                    }
                    else if(i==3)
                    {
                        dwnldurl=line;  // link of install url
                    }
                    else if(i==4)
                    {
                        iconurl=line;
                    }
                    else {
                        other=line;     // other
                    }

                    i++;
                }    // while ends

                URL urli=new URL(iconurl);
                iconbitmap=BitmapFactory.decodeStream(urli.openConnection().getInputStream());
                icondrawable=new BitmapDrawable(iconbitmap);
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

}
