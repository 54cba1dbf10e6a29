/*
 * Handles file downloads started in a WebView by queuing them with the system DownloadManager into
 * a fixed folder on external storage, then opening the finished file. onDownloadStart first
 * registers a completion receiver, then builds and enqueues the request. The receiver uses
 * mDownloadFileID, the id of the latest enqueued download, to find the file's URI and MIME type,
 * and sets the id to -1 after acting so later broadcasts are ignored.
 */
package com.blogspot.selmevio.javaprogramming;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyDownloadListener implements DownloadListener {

    private Context mContext;
    private DownloadManager mDownloadManager;
    private Request mRequest;
    /**
     * Id returned by enqueue; -1 means the completion receiver has already handled it.
     */
    private long mDownloadFileID;

    public MyDownloadListener(Context c) {
        super();
        mContext = c;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {

        // Fires on any download-complete broadcast; it opens the file for the stored id, or shows
        // a toast when no app can handle that MIME type.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                if (mDownloadFileID != -1) {
                    Intent fileIntend = new Intent(Intent.ACTION_VIEW);
                    Uri mostRecentDownload = mDownloadManager.getUriForDownloadedFile(mDownloadFileID);
                    String mimeType = mDownloadManager.getMimeTypeForDownloadedFile(mDownloadFileID);
                    fileIntend.setDataAndType(mostRecentDownload, mimeType);
                    // NEW_TASK is needed because mContext may not be an Activity when starting the
                    // viewer.
                    fileIntend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        Toast.makeText(mContext, "Download Complete.", Toast.LENGTH_LONG).show();
                        mContext.startActivity(fileIntend);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, "No Handler for this type of file", Toast.LENGTH_LONG).show();
                    }
                    mDownloadFileID = -1;
                }
            }
        };
        mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mRequest = new Request(Uri.parse(url));
        mRequest.setAllowedNetworkTypes(Request.NETWORK_WIFI
                | Request.NETWORK_MOBILE);
        mRequest.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
        mRequest.setMimeType(mimetype);

        String filename = null;
        // Lookbehind and lookahead keep only the text between filename=" and the next quote. For
        // example, attachment; filename="r/marks.pdf" yields r/marks.pdf, and getName then reduces
        // it to marks.pdf.
        Pattern regex = Pattern.compile("(?<=filename=\").*?(?=\")");
        Matcher regexMatcher = regex.matcher(contentDisposition);
        if (regexMatcher.find()) {
            filename = new File(regexMatcher.group()).getName();
        }
        else {
            // Fallback is the text after the last slash: for a URL ending in /files/marks.pdf this
            // gives marks.pdf; with no slash, lastIndexOf returns -1 and the whole string is used.
            filename = url.substring(url.lastIndexOf("/") + 1, url.length());
        }

        File direct = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator + "AppStudioDownloads" + File.separator + "BoardExamResults");

        // mkdirs also creates missing parent folders.
        if(!direct.exists())
            direct.mkdirs();
        mRequest.setDestinationUri(Uri.fromFile(new File(direct, filename)));
        mRequest.setTitle(filename);

        // A later download overwrites this id, so the receiver opens only the most recently queued
        // file.
        mDownloadFileID = mDownloadManager.enqueue(mRequest);
    }
}
