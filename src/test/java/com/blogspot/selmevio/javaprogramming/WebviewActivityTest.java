/*
 * Builds the web view screen the way the launcher activity opens it, with the page name and URL in
 * static fields, then checks its action bar, web view settings and client callbacks. It also
 * covers back and up navigation, refresh, and the download listener with the folder and file name
 * each download gets. Its state is read through Robolectric's shadows of the web view, download
 * manager, toasts and started activities. Storage permission decides whether a download listener
 * is set, so the download tests grant it before the activity is created.
 */
package com.blogspot.selmevio.javaprogramming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    private static final String RESULTS = "http://results.gov.in/index.aspx";
    /**
     * Connectivity, permissions and the download manager are all reached through the application,
     * so changes made here reach the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // opened as MainActivity opens it: the name and URL passed, then the activity started
    private WebviewActivity open() {
        // Both statics must be set before the build because the activity reads them when created.
        MainActivity.passName = "All Exam Results";
        MainActivity.passUrl = RESULTS;
        return Robolectric.buildActivity(WebviewActivity.class).setup().get();
    }

    /**
     * The shadow gives the last loaded URL, history, go-back count and the listeners the activity
     * set.
     */
    private static ShadowWebView browser(WebviewActivity activity) {
        return shadowOf(activity.shivaBrowser);
    }

    @Test
    public void pageShowsPassedNameAndLoadsPassedUrlWithProgressAndWarningPage() throws Exception {
        WebviewActivity activity = open();
        WebView webView = activity.shivaBrowser;
        View progress = activity.progressBar;

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("All Exam Results", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(RESULTS, browser(activity).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // The page's scripts reach the activity through the object added under this name.
        assertTrue(browser(activity).getJavascriptInterface("AndroidFunction") instanceof WebviewActivity.MyJavaScriptInterface);

        WebViewClient client = browser(activity).getWebViewClient();
        // The client callbacks are called by hand because Robolectric loads no real page.
        client.onPageStarted(webView, RESULTS, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, RESULTS);
        assertEquals(View.GONE, progress.getVisibility());
        client.onPageStarted(webView, RESULTS, null);
        // Code -2 is a host lookup failure; the client must hide the progress bar and load the
        // bundled warning page.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", RESULTS);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("file:///android_asset/warning/notFound.html", browser(activity).getLastLoadedUrl());
        // open() throws if the warning asset is not packaged, so the test fails if the page the
        // client loads is absent.
        activity.getAssets().open("warning/notFound.html").close();
    }

    @Test
    public void backGoesBackInPageHistoryOnlineElseClosesScreen() {
        WebviewActivity activity = open();
        // Two history entries give the web view a page to go back to.
        browser(activity).pushEntryToHistory(RESULTS);   // two pages seen
        browser(activity).pushEntryToHistory("http://results.gov.in/cbse.aspx");

        activity.onBackPressed();
        assertEquals(1, browser(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After one goBack no earlier page is left, so the second press closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = open();
        browser(activity).pushEntryToHistory(RESULTS);
        browser(activity).pushEntryToHistory("http://results.gov.in/cbse.aspx");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, back must close the screen without using the history.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.onBackPressed();
        assertEquals(0, browser(activity).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upArrowReturnsToMainActivityAndRefreshReloadsPassedPage() {
        WebviewActivity activity = open();

        activity.shivaBrowser.loadUrl("http://results.gov.in/cbse.aspx");
        // Refresh reloads the passed URL, not the page last loaded in the view.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(RESULTS, browser(activity).getLastLoadedUrl());

        // Robolectric does not carry out the system's navigateUpTo: the up arrow is handled towards the manifest's parent
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // The parent comes from the manifest's parent-activity entry for this screen.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void downloadsWithPermissionIntoAppFolderAndOpenFileWhenComplete() {
        // Granted before the activity is created, since without it no download listener is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebviewActivity activity = open();
        DownloadListener listener = browser(activity).getDownloadListener();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // Every download is expected under this folder on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "AppStudioDownloads/BoardExamResults");

        // The filename in the content disposition gives both the title and the file name, with a
        // notification shown while downloading.
        listener.onDownloadStart("http://results.gov.in/get?id=7", "agent", "attachment; filename=\"marks.pdf\"",
                "application/pdf", 100);
        ShadowDownloadManager.ShadowRequest named = shadowOf(downloads.getRequest(0));
        assertEquals("marks.pdf", named.getTitle());
        assertEquals(Uri.fromFile(new File(folder, "marks.pdf")), named.getDestination());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, named.getNotificationVisibility());

        // With an empty content disposition the last path segment of the URL is used as the file
        // name.
        listener.onDownloadStart("http://results.gov.in/files/result-2026.pdf", "agent", "", "application/pdf", 100);
        ShadowDownloadManager.ShadowRequest unnamed = shadowOf(downloads.getRequest(1));
        assertEquals("result-2026.pdf", unnamed.getTitle());
        assertEquals(Uri.fromFile(new File(folder, "result-2026.pdf")), unnamed.getDestination());
        // The folder must exist by the time downloads are queued.
        assertTrue(folder.isDirectory());

        // Path parts in the given filename are dropped, so the file lands inside the folder as
        // marks.pdf.
        listener.onDownloadStart("http://results.gov.in/get?id=8", "agent", "attachment; filename=\"../../marks.pdf\"",
                "application/pdf", 100);
        assertEquals(Uri.fromFile(new File(folder, "marks.pdf")), shadowOf(downloads.getRequest(2)).getDestination());

        // Robolectric's DownloadManager has no media type column for a download it holds: let it hold none
        manager.remove(0, 1, 2);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling delivers the broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download Complete.", ShadowToast.getTextOfLatestToast());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The flags are compared whole, so only the new-task flag may be set on the view intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());
    }

    @Test
    public void withoutPermissionPageAsksForItAndSetsNoDownloadListener() {
        WebviewActivity activity = open();

        assertEquals("Please allow Permission.", ShadowToast.getTextOfLatestToast());
        // Without the permission the page asks for it and downloads are not handled at all.
        assertNull(browser(activity).getDownloadListener());
    }
}
