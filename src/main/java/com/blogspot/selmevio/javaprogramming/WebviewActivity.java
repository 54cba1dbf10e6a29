/*
 * Shows the page chosen on the main screen in a WebView with a progress bar, titled with the
 * chosen name. Its fields copy MainActivity's static passName and passUrl when the activity object
 * is created, so they hold whatever was set before startActivity. OpenWebView sets up the view and
 * attaches download handling only if storage permission is already granted. It also installs a
 * client that toggles the progress bar and shows a bundled warning page on errors. The refresh
 * menu item reruns it, and Back steps through web history while online.
 */
package com.blogspot.selmevio.javaprogramming;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

// with progress bar
public class WebviewActivity extends AppCompatActivity {

    WebView shivaBrowser;
    ProgressBar progressBar;

    /**
     * Copied once at construction; changes to the static fields afterwards do not affect this
     * instance.
     */
    String shivaName= MainActivity.passName;
    String shivaurl= MainActivity.passUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_second);

        // Up arrow is shown here, and the title comes from the name copied from MainActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);      //back arrow
        getSupportActionBar().setTitle(shivaName);                 // title of the page

        OpenWebView(shivaurl);
    }


    @SuppressLint("JavascriptInterface")
    public void OpenWebView(String url)
    {
        // Called from onCreate and from refresh; each call reconfigures the view, replaces its
        // client and listener, and loads the given URL from the start.
        shivaBrowser=(WebView)findViewById(R.id.ShivaShakti_webView);
        shivaBrowser.getSettings().setJavaScriptEnabled(true);
        shivaBrowser.getSettings().setBuiltInZoomControls(true);
        MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(this);
        // Page scripts can reach the object under the name AndroidFunction; the class holds only a
        // context.
        shivaBrowser.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

        progressBar=(ProgressBar)findViewById(R.id.progressBar);

        //for download
        if (ActivityCompat.checkSelfPermission(WebviewActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            shivaBrowser.setDownloadListener(new MyDownloadListener(this));
        }
        else {
            Toast.makeText(getApplicationContext(),"Please allow Permission.",Toast.LENGTH_LONG).show();
        }

        shivaBrowser.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the link in this same view instead of handing it to another app.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hides the spinner and replaces the failed page with the local asset page.
                progressBar.setVisibility(View.GONE);
                warningpage();
            }

        });

        shivaBrowser.loadUrl(url);
    }


    public void warningpage()
    {
        shivaBrowser.loadUrl("file:///android_asset/warning/notFound.html");
    }

    @Override
    public void onBackPressed() {
        // Offline, Back leaves the activity at once even if web history exists; online, it walks
        // back through history first.
        if(networkInfo()==true) {
            if (shivaBrowser.canGoBack()) {
                shivaBrowser.goBack();
            } else {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }


    // internet connectivity check
    public boolean networkInfo()
    {
        // Same check as in MainActivity: true only for an active network that is connected or
        // connecting.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_second, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();

        boolean b;

        if(id==R.id.action_refresh)
        {
            // Reloads the starting URL from MainActivity, not the page currently shown.
            OpenWebView(shivaurl);
            b=true;
        }

        else
            b=super.onOptionsItemSelected(item);

        return b;
    }



    // JavaScript interface object registered as "AndroidFunction"
    public class MyJavaScriptInterface {

        /**
         * Context passed in by OpenWebView, which is this activity.
         */
        Context context;

        MyJavaScriptInterface(Context c){
            context = c;
        }
    }



}
