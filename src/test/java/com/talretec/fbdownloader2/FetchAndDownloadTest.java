/*
 * Robolectric tests that drive MainActivity's fetch from end to end. Each one serves an HTML page
 * through Web.serve, types its URL into editText and clicks button1, then checks the links dialog,
 * the download request, a fallback or a toast. PAGE has a title slot, an og:description and two
 * relative .mp4 links, one in a video tag and one in an anchor. Shadows set through @Config make
 * DownloadManager fail in two ways so that both fallbacks are reached.
 */
package com.talretec.fbdownloader2;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.talretec.fbdownloader2.Dialogs.FullVideoDialog;
import com.talretec.fbdownloader2.model.VideoLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FetchAndDownloadTest {
    /**
     * Served at <site>/facebook/video.html, "sd.mp4" must resolve to <site>/facebook/sd.mp4 with
     * resolution "360p" from height="360", and "hd.mp4" to <site>/facebook/hd.mp4 with "720p" from
     * the anchor text.
     */
    static final String PAGE = "<html><head><title>%s</title><meta property=\"og:description\" content=\"A day at the sea\"></head>"
            + "<body><video src=\"sd.mp4\" height=\"360\"></video><a href=\"hd.mp4\">720p</a></body></html>";
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Web.standIns();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * isProccessing must be set as soon as the click returns, and the helper reads results only
     * after the flag clears again.
     */
    void fetch(String link) throws Exception {
        ((EditText) activity.findViewById(R.id.editText)).setText(link);
        activity.findViewById(R.id.button1).performClick();
        assertTrue(activity.isProccessing);
        Web.await(() -> !activity.isProccessing);
    }

    /**
     * The links dialog is the FullVideoDialog added under tag "tt"; its ListView holds one
     * VideoLink per row.
     */
    ListView links() {
        FullVideoDialog dialog = (FullVideoDialog) activity.getFragmentManager().findFragmentByTag("tt");
        return (ListView) dialog.getDialog().findViewById(R.id.videos_list);
    }

    @Test
    public void pageWithTwoVideosListsBothLinksAndPickingOneQueuesIt() throws Exception {
        String site = Web.serve("/facebook/video.html", String.format(PAGE, "My holiday"));
        fetch(site + "/facebook/video.html");
        ListView list = links();
        assertEquals(2, list.getAdapter().getCount());
        VideoLink sd = (VideoLink) list.getAdapter().getItem(0);
        VideoLink hd = (VideoLink) list.getAdapter().getItem(1);
        assertEquals(site + "/facebook/sd.mp4|360p|mp4", sd.getUrl() + "|" + sd.getResolution() + "|" + sd.getExt());
        assertEquals(site + "/facebook/hd.mp4|720p|mp4", hd.getUrl() + "|" + hd.getResolution() + "|" + hd.getExt());

        // Row 1 is the 720p link. Picking it must toast is_downloading and enqueue exactly one
        // DownloadManager request for that URL, titled with the page title and saved under Movies
        // with a name of hex digits and dashes.
        list.performItemClick(null, 1, 1);
        assertEquals(activity.getString(R.string.is_downloading), ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(hd.getUrl(), request.getUri().toString());
        assertEquals("My holiday", request.getTitle());
        assertTrue(request.getDestination().getPath().matches(".*/Movies/[-0-9a-f]+\\.mp4"));
        // Idling the main looper runs the pending dismiss, after which the fragment is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("tt"));
    }

    /**
     * Makes the public Movies destination throw the way a directory that can't be created does,
     * which sends the request to the other destination.
     */
    @Implements(DownloadManager.Request.class)
    public static class NoPublicMoviesRequest extends ShadowDownloadManager.ShadowRequest {
        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            throw new IllegalStateException("Unable to create directory: " + dirType);
        }
    }

    @Test
    @Config(shadows = NoPublicMoviesRequest.class)
    public void moviesFolderThatCantBeMadeQueuesIntoTheAppsOwnMoviesFolder() throws Exception {
        fetch(Web.serve("/facebook/video.html", String.format(PAGE, "My holiday")) + "/facebook/video.html");
        links().performItemClick(null, 0, 0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        String destination = shadowOf(downloads.getRequest(0)).getDestination().getPath();
        // That destination must be a file inside the Movies folder of the app's own external files
        // directory.
        assertTrue(destination.startsWith(new File(activity.getExternalFilesDir(null), "Movies").getPath() + "/"));
    }

    /**
     * Makes every enqueue throw, so the pick must go to MyDownloadService instead.
     */
    @Implements(DownloadManager.class)
    public static class RefusingDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            throw new IllegalArgumentException("Unknown URL content://downloads/my_downloads");
        }
    }

    @Test
    @Config(shadows = RefusingDownloadManager.class)
    public void refusedDownloadGoesToMyDownloadServiceTitledWithTheDescription() throws Exception {
        // Filling the title slot with "" leaves the page without a title, so the og:description
        // text becomes the expected title.
        String site = Web.serve("/facebook/video.html", String.format(PAGE, ""));
        fetch(site + "/facebook/video.html");
        links().performItemClick(null, 0, 0);
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // MainActivity also starts other services, such as the Clipboard watcher it starts on
        // open, so the loop skips ahead to MyDownloadService.
        while (!service.getComponent().getClassName().equals(MyDownloadService.class.getName())) {
            service = shadowOf(activity.getApplication()).getNextStartedService();
        }
        assertEquals(site + "/facebook/sd.mp4", service.getStringExtra(MainActivity.url_pref_name));
        assertEquals("A day at the sea", service.getStringExtra(MainActivity.title_pref_name));
        assertTrue(service.getStringExtra(MainActivity.filename_pref_name).endsWith(".mp4"));
    }

    @Test
    public void cancellingTheLinksDialogRemovesTheBlur() throws Exception {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.root);
        int views = root.getChildCount();
        fetch(Web.serve("/facebook/video.html", String.format(PAGE, "My holiday")) + "/facebook/video.html");
        // A shown links dialog adds one view, the blur, to root; cancelling must remove it once
        // the main looper runs.
        assertEquals(views + 1, root.getChildCount());
        ((FullVideoDialog) activity.getFragmentManager().findFragmentByTag("tt")).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(views, root.getChildCount());
    }

    @Test
    public void downloadBroadcastsToastOrOpenTheDownloadsList() {
        // MainActivity must react to both broadcasts: completion toasts download_completed, and a
        // notification click opens the system list of downloads.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageWithoutVideoGivesInvalidLink() throws Exception {
        // A reachable page with no video tag or .mp4 link must give invalid_link.
        fetch(Web.serve("/facebook/text.html", "<p>no video here</p>") + "/facebook/text.html");
        assertEquals(activity.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apiErrorOpensBrowseActivityWithTheLink() throws Exception {
        // gone.html is not among the served pages, which by the test's name gives an API error;
        // the link itself must then go to BrowseActivity.
        String link = Web.serve() + "/facebook/gone.html";
        fetch(link);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(link, browse.getStringExtra("url"));
    }

    @Test
    public void noJsonOrNoServerGivesFailedToGet() throws Exception {
        System.setProperty("api_url", Web.serve("/api/dl/", "<html>maintenance</html>") + "/api/dl/");
        fetch("http://127.0.0.1:9/facebook/video.html");
        assertEquals(activity.getString(R.string.failed_to_get), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        System.setProperty("api_url", "http://127.0.0.1:9/api/dl/");
        fetch("http://127.0.0.1:9/facebook/video.html");
        assertEquals(activity.getString(R.string.failed_to_get), ShadowToast.getTextOfLatestToast());
    }
}
