/*
 * Runs the launcher activity under Robolectric against a loopback HTTP server that plays the
 * promotion host, then drives its items, menu, dialogs, permission answers and back key. Each test
 * sets the promotion text through launch(), which points the activity's promotion URL at the
 * server before setup and waits for the background read and posted main-thread work to settle. The
 * server counts promotion reads and serves only the promotion file and a real PNG, answering 404
 * for anything else. Started activities, toasts and dialogs are read back through Robolectric
 * shadows; chooser launches are unwrapped by chosen().
 */
package com.blogspot.selmevio.javaprogramming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context shares the package manager, connectivity and permission state with
     * the launched activity, so shadow changes made through it reach the activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Read on the server thread for each promotion request, so it must be set before the activity
     * is set up.
     */
    private String promotion;       // the promotion file served, null for none
    /**
     * Counts requests for the promotion file: one at launch, and one more for each later read the
     * activity starts.
     */
    private int promotionReads;

    @Before
    public void startPromotionServer() throws Exception {
        byte[] icon = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        // Port 0 lets the system pick a free port, which served() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the icon and promotion paths get a body, so paths such as the download URL or
            // /no-icon.png answer 404 with no body.
            byte[] body = exchange.getRequestURI().getPath().equals("/icon.png") ? icon : null;
            if (exchange.getRequestURI().getPath().equals("/promotion.txt")) {
                promotionReads++;
                body = promotion == null ? null : promotion.getBytes("UTF-8");
            }
            // A length of -1 tells HttpServer that no body follows, which the 404 case needs;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopPromotionServer() {
        // Delay 0 stops at once so each test's server and port are released before the next test
        // starts.
        server.stop(0);
    }

    private String served(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // launches the activity that the manifest names for the launcher, reading the promotion from this test's server
    private MainActivity launch(String promotionFile) throws Exception {
        promotion = promotionFile;
        // The intent is built from the manifest's launcher entry, so the assertion below fails if
        // the manifest names another launcher activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher);
        // Set on the created but not yet started instance so the promotion read during setup()
        // goes to this test's server; set after setup() it would come too late.
        controller.get().urls = served("/promotion.txt");
        // setup() runs create, start, resume and makes the window visible, which starts the
        // promotion read and the ad loads.
        MainActivity activity = controller.setup().get();
        awaitPromotion();
        shadowOf(activity).clearNextStartedActivities();   // the permission request at first start
        return activity;
    }

    // the promotion is read on AsyncTask's serial executor: what runs after it there runs after the read
    private void awaitPromotion() throws InterruptedException {
        CountDownLatch read = new CountDownLatch(1);
        // The countdown is queued behind the read, so if it does not run within 10 seconds the
        // read has hung and the test fails.
        AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
        assertTrue(read.await(10, TimeUnit.SECONDS));
        // Idling the main looper then delivers the read's result and the interstitial's posted
        // onAdLoaded, which sets it loaded.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands its clicks to the looper
    }

    private Intent chosen(MainActivity activity) {
        // Takes and removes the next started activity, so two calls in a row check two separate
        // launches; it must be a chooser, whose wrapped intent is returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String message(Dialog dialog) {
        // Casting the found view throws if the dialog has no message view, so a wrong dialog fails
        // loudly.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String title(Dialog dialog) {
        // The title view comes from the support dialog layout, so this works only for support
        // AlertDialogs.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void launchShowsMainScreenAsksStoragePermissionAndReadsPromotion() throws Exception {
        // The promotion file is four lines: app name, package, download URL and icon URL, checked
        // below field by field.
        MainActivity activity = launch("Daily News\ncom.example.news\n" + served("/news.apk") + "\n" + served("/icon.png"));

        for (int id : new int[]{R.id.img_id, R.id.panchayat_id, R.id.moreapp_id, R.id.invite_id, R.id.adView_banner1}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
        for (int id : new int[]{R.id.about_us, R.id.share_app, R.id.more_Shiva_apps, R.id.rate_it, R.id.permission_id}) {
            assertNotNull(menu.findItem(id));
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Daily News", activity.name);
        assertEquals("com.example.news", activity.pkg);
        assertEquals(served("/news.apk"), activity.dwnldurl);
        // The icon URL serves the launcher PNG, so a decodable image gives a non-null drawable.
        assertNotNull(activity.icondrawable);
        // The launch already idled the looper, so the interstitial's posted onAdLoaded has run.
        assertTrue(MainActivity.mInterstitialAds.isLoaded());
    }

    @Test
    public void allExamResultsOpenResultsPageThroughInterstitialOrAtOnce() throws Exception {
        MainActivity activity = launch(null);

        // show() clears the loaded flag and calls onAdOpened then onAdClosed at once, so the
        // results page is started within this click.
        activity.findViewById(R.id.img_id).performClick();   // interstitial loaded: shown, then closed
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        // The page name and URL go through static fields that the web view screen reads when
        // created.
        assertEquals("All Exam Results", MainActivity.passName);
        assertEquals("http://results.gov.in/index.aspx", MainActivity.passUrl);
        assertEquals(0, activity.adFlag);

        // The looper is not idled between the clicks, so a load posted after show() has not yet
        // run and the page opens without an ad.
        activity.findViewById(R.id.panchayat_id).performClick();   // next interstitial not loaded yet
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, activity.adFlag);
    }

    @Test
    public void allExamResultsOfflineSaysNoInternetAndReadsPromotionAgain() throws Exception {
        MainActivity activity = launch(null);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline to the activity.
        shadowOf(cm).setActiveNetworkInfo(null);

        activity.findViewById(R.id.panchayat_id).performClick();
        // The offline click starts a fresh promotion read, which must finish before counting
        // reads.
        awaitPromotion();

        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("No Internet Connection"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Two reads: the one at launch and the one started by the offline click.
        assertEquals(2, promotionReads);
    }

    @Test
    public void moreAppsFromItemAndMenuOpenChooserOnMarketSearch() throws Exception {
        MainActivity activity = launch(null);

        // The item and the menu entry must both lead to the same store search through a chooser.
        activity.findViewById(R.id.moreapp_id).performClick();
        assertEquals("market://search?q=appmaker.example", chosen(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.more_Shiva_apps);
        assertEquals("market://search?q=appmaker.example", chosen(activity).getDataString());
    }

    @Test
    public void inviteFromItemAndMenuSharesAppText() throws Exception {
        MainActivity activity = launch(null);

        // Both share triggers run through the same checks of the send intent.
        for (Runnable share : new Runnable[]{() -> activity.findViewById(R.id.invite_id).performClick(),
                () -> shadowOf(activity).clickMenuItem(R.id.share_app)}) {
            share.run();
            Intent sent = chosen(activity);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains(activity.getString(R.string.app_name)));
            String text = sent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text.contains(activity.getString(R.string.app_name)));
            assertTrue(text.contains(activity.getString(R.string.share_app_msg)));
            assertTrue(text.contains(activity.getString(R.string.share_url)));
        }
    }

    @Test
    public void aboutShowsDeveloperDialogAndRateOpensOwnStorePage() throws Exception {
        MainActivity activity = launch(null);

        shadowOf(activity).clickMenuItem(R.id.about_us);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.devloper_title), shadowOf(about).getTitle());
        // The dialog's custom content is the first child of the content frame.
        TextView content = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content.getText().toString().contains("Board Exam Results"));

        shadowOf(activity).clickMenuItem(R.id.rate_it);
        // The store page is for the app's own package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.blogspot.selmevio.javaprogramming",
                chosen(activity).getDataString());
    }

    @Test
    public void storagePermissionIsAskedUntilGivenAndAnswerIsToasted() throws Exception {
        MainActivity activity = launch(null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        shadowOf(activity).clickMenuItem(R.id.permission_id);
        // Request code 10 is what the results below are fed back with.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A grant, a denial and an empty answer, as when the request is cancelled, are tried in
        // turn; empty arrays must count as not granted.
        activity.onRequestPermissionsResult(10, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(10, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please allow Permission.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(10, new String[0], new int[0]);
        assertEquals("Please allow Permission.", ShadowToast.getTextOfLatestToast());

        // Once the permission is held, the menu entry must not ask again but report it with both a
        // toast and a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        shadowOf(activity).clickMenuItem(R.id.permission_id);
        assertEquals("Permission already given.", ShadowToast.getTextOfLatestToast());
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Permission already given."));
    }

    @Test
    public void backWithoutPromotionConfirmsExit() throws Exception {
        // A null promotion makes the server answer 404, so the activity has no app to promote.
        MainActivity activity = launch(null);

        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit Confirmation...", title(exit));
        // The neutral button opens the store search for more apps.
        click(exit, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("market://search?q=appmaker.example", chosen(activity).getDataString());

        activity.onBackPressed();
        // A fresh dialog is needed because the first one was dismissed by its click.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithPromotedAppNotInstalledOffersItsDownload() throws Exception {
        // The icon path is not served, so the icon read gets a 404 and leaves no drawable.
        MainActivity activity = launch("Quiz Master\ncom.example.quiz\n" + served("/quiz.apk") + "\n" + served("/no-icon.png"));

        activity.onBackPressed();
        AlertDialog promoted = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is built with a leading space before the name.
        assertEquals(" Quiz Master", title(promoted));
        assertEquals("Download new app \"Quiz Master\"", message(promoted));
        assertNull(activity.icondrawable);
        // The positive button sends the promoted download URL through a chooser.
        click(promoted, AlertDialog.BUTTON_POSITIVE);
        assertEquals(served("/quiz.apk"), chosen(activity).getDataString());

        activity.onBackPressed();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithPromotedAppInstalledConfirmsExit() throws Exception {
        PackageInfo news = new PackageInfo();
        news.packageName = "com.example.news";
        // Installing the promoted package before launch makes the activity see it as already
        // installed, so it falls back to the plain exit dialog.
        shadowOf(context.getPackageManager()).installPackage(news);
        MainActivity activity = launch("Daily News\ncom.example.news\n" + served("/news.apk") + "\n" + served("/icon.png"));

        activity.onBackPressed();
        assertEquals("Exit Confirmation...", title(ShadowDialog.getLatestDialog()));
    }
}
