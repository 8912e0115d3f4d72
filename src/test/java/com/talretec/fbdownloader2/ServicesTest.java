/*
 * Robolectric tests of the background services: MyDownloadService saving into the public Movies
 * folder and reporting success or failure in its notification, the downloader service saving a
 * video found on a page, and the Clipboard service opening MainActivity. Content comes from
 * Web.serve, or from a JDK HttpServer when a response must stay open, and each test waits on the
 * notification or file it expects.
 */
package com.talretec.fbdownloader2;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talretec.fbdownloader2.services.Clipboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    Application app;
    File movies;

    @Before
    public void setUp() throws Exception {
        Web.standIns();
        app = RuntimeEnvironment.getApplication();
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    /**
     * notified() reads the title of the notification with id 1020, the one these tests expect
     * MyDownloadService to post and update.
     */
    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String notified() {
        return notification(1020).extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Starts MyDownloadService with url, filename and title extras, running create and one start
     * command with flags 0 and start id 1.
     */
    ServiceController<MyDownloadService> download(String url, String filename) {
        Intent intent = new Intent().putExtra(MainActivity.url_pref_name, url).putExtra(MainActivity.filename_pref_name, filename)
                .putExtra(MainActivity.title_pref_name, "My holiday");
        return Robolectric.buildService(MyDownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void myDownloadServiceDownloadsIntoMoviesOrNotifiesTheFailure() throws Exception {
        // A body of 100000 zero chars must arrive as a 100000-byte clip.mp4 in Movies, with
        // download_completed as the title.
        String site = Web.serve("/clip.mp4", new String(new char[100000]));
        download(site + "/clip.mp4", "clip.mp4");
        Web.await(() -> notified().equals(app.getString(R.string.download_completed)));
        assertEquals(100000, new File(movies, "clip.mp4").length());
        // A path that isn't served must give download_failed and leave no gone.mp4, and the
        // service must leave the foreground and stop itself.
        MyDownloadService failed = download(site + "/gone.mp4", "gone.mp4").get();
        Web.await(() -> notified().equals(app.getString(R.string.download_failed)));
        assertFalse(new File(movies, "gone.mp4").exists());
        assertTrue(shadowOf(failed).isForegroundStopped());
        assertTrue(shadowOf(failed).isStoppedBySelf());
    }

    @Test
    public void destroyingMyDownloadServiceCancelsItsDownloadAndNoProgressHidesTheFailure() throws Exception {
        // The latch holds the response half sent: 10000 of the 20000 announced bytes go out, then
        // the handler blocks until the test has destroyed the service.
        final CountDownLatch destroyed = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 20000);
                exchange.getResponseBody().write(new byte[10000]);
                exchange.getResponseBody().flush();
                try {
                    destroyed.await();
                } catch (InterruptedException e) {
                    return;
                }
                exchange.getResponseBody().write(new byte[10000]);
                exchange.close();
            }
        });
        server.start();
        ServiceController<MyDownloadService> service = download("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp4", "slow.mp4");
        final File file = new File(movies, "slow.mp4");
        // Waiting for exactly 10000 bytes on disk means the download is partway through when the
        // service is destroyed.
        Web.await(() -> file.length() == 10000);
        service.destroy();
        // Releasing the latch after destroy lets the server send the rest, so a download that had
        // not been cancelled could still complete.
        destroyed.countDown();
        Web.await(() -> notified().equals(app.getString(R.string.download_failed)));
        // Advancing the main looper by a second checks that no later update replaces the failure
        // title; the partial file must also be deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.download_failed), notified());
        assertFalse(file.exists());
    }

    @Test
    public void downloaderServiceSavesTheTweetsVideoIntoMovies() throws Exception {
        // The page at /status/1 points its video tag at /tweet.mp4, a 5000-char body. The url
        // extra puts other text before the link, which the service must pick out.
        String site = Web.serve("/status/1", "<video src=\"/tweet.mp4\"></video>", "/tweet.mp4", new String(new char[5000]));
        Robolectric.buildService(downloader.class, new Intent().putExtra("url", "look " + site + "/status/1")).create().startCommand(0, 1);
        // The saved file must be the only entry in Movies, 5000 bytes long and named GIFDownloader
        // followed by digits.
        Web.await(() -> movies.listFiles() != null && movies.listFiles().length == 1 && movies.listFiles()[0].length() == 5000);
        File video = movies.listFiles()[0];
        assertTrue(video.getName().matches("GIFDownloader\\d+\\.mp4"));
        // Notification 0 must get a content intent that views the saved file by its path.
        Web.await(() -> notification(0) != null && notification(0).contentIntent != null);
        Intent view = shadowOf(notification(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(video.getPath(), view.getData().getPath());

        // A page whose video is not served must set notification 0's text to download_failed and
        // add no file.
        site = Web.serve("/status/2", "<video src=\"/missing.mp4\"></video>");
        Robolectric.buildService(downloader.class, new Intent().putExtra("url", site + "/status/2")).create().startCommand(0, 1);
        Web.await(() -> app.getString(R.string.download_failed).equals(notification(0).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals(1, movies.listFiles().length);
    }

    @Test
    public void copiedFacebookLinkOpensMainActivityOnlyWithAutoDownload() throws Exception {
        // The link has "facebook" only in its path, which is enough for the Clipboard service's
        // check.
        String link = "http://127.0.0.1:9/facebook/videos/1";
        // With the pref off, a copied link starts nothing. Once auto_download is true, text with
        // no URL still starts nothing, while the link opens MainActivity with from_clipboard and
        // the url.
        Robolectric.buildService(Clipboard.class).create();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see " + link));
        assertNull(shadowOf(app).getNextStartedActivity());
        Utility.addToPref(app, "auto_download", true);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"));
        assertNull(shadowOf(app).getNextStartedActivity());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see " + link));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("from_clipboard", false));
        assertEquals(link, open.getStringExtra("url"));

        // Delivering that intent to a running MainActivity must lead, after background work, to
        // BrowseActivity with the same link.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(open);
        Web.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(link, browse.getStringExtra("url"));
    }
}
