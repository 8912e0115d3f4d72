/*
 * Exercises the video screens under Robolectric: the gallery of movie files with its player, the
 * in-app browser's hand-off to the download service, and the two video dialogs with their size
 * lookups. setUp starts the local API servers and one local site whose file sizes are known to the
 * byte. Dialogs are hosted on a bare Activity. Dialog listeners append each chosen URL, or
 * "cancel", to the shared chosen list, so tests check both which URLs were handed over and in what
 * order.
 */
package com.talretec.fbdownloader2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.talretec.fbdownloader2.Dialogs.VideoDialog;
import com.talretec.fbdownloader2.Dialogs.WebVideoDialog;
import com.talretec.fbdownloader2.model.Video;
import com.talretec.fbdownloader2.model.VideoPlayer;
import com.talretec.fbdownloader2.model.VideosGridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JUnit creates a new instance for each test method, so chosen, host and site start fresh every
 * time.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
    /**
     * Filled by the listeners in call order; tests compare it against an exact list.
     */
    final List<String> chosen = new ArrayList<>();
    Activity host;
    String site;

    @Before
    public void setUp() throws Exception {
        Web.standIns();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each body is a string of NUL chars, which take one UTF-8 byte each, so the served sizes
        // are exactly 2048, 3072 and 1024 bytes. The dialogs are expected to show these as 2.0 KB,
        // 3.0 KB and 1.0 KB. The status page's video tag has a relative src, which the local
        // servers resolve against the page to site + "/tweet.mp4".
        site = Web.serve("/sd.mp4", new String(new char[2048]), "/hd.mp4", new String(new char[3072]),
                "/status/1", "<video src=\"/tweet.mp4\" height=\"480\"></video>", "/tweet.mp4", new String(new char[1024]));
    }

    /**
     * Only url and dimensions are set; height comes before width in the parameters.
     */
    static Video video(String url, int height, int width) {
        Video video = new Video();
        video.setUrl(url);
        video.setHeight(height);
        video.setWidth(width);
        return video;
    }

    <T extends DialogFragment> T show(T dialog, Bundle arguments) {
        // Arguments are attached before show. show only queues a fragment transaction, and the
        // idle below runs it so that getDialog() returns the created dialog to the caller.
        dialog.setArguments(arguments);
        dialog.show(host.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Usable only after show has idled; before that, getDialog() is null.
     */
    static TextView text(DialogFragment dialog, int id) {
        return (TextView) dialog.getDialog().findViewById(id);
    }

    WebVideoDialog webVideoDialog(Video... videos) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("videos", new ArrayList<>(Arrays.asList(videos)));
        WebVideoDialog dialog = new WebVideoDialog();
        // The two-argument selection records the URL and cancel records "cancel". The one-argument
        // overload records nothing, so a test expecting a URL fails if the dialog calls that one.
        dialog.setListener(new WebVideoDialog.OnUrlSelectedListener() {
            public void onUrlSelected(String url, String title) {
                chosen.add(url);
            }

            public void onUrlSelected(String url) {
            }

            public void onCancel() {
                chosen.add("cancel");
            }
        });
        return show(dialog, arguments);
    }

    @Test
    public void galleryListsMoviesAndPlaysTheTappedOne() throws Exception {
        // An empty clip.mp4 in the public Movies folder is the file the gallery should list, which
        // gives the adapter count of 1 below.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        new FileOutputStream(new File(movies, "clip.mp4")).close();
        // The grid is taken as the first child of the content view, which is the activity's own
        // content root.
        GridView grid = (GridView) ((android.view.ViewGroup) Robolectric.buildActivity(VideosGridActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        // getNextStartedActivity removes the intent from the queue. It is then used to build the
        // player, so the player starts from the same extras the gallery sent.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        ShadowVideoView video = shadowOf((VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0));
        // The VideoView must hold the file's absolute path and be in the START state, meaning
        // playback was started on creation.
        assertEquals(new File(movies, "clip.mp4").getAbsolutePath(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void browseOffersAVideoItOpensAndDownloadsItWithMyDownloadService() {
        // The url extra is what the browser loads; the first assert checks that it reached the web
        // view unchanged.
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, new Intent().putExtra("url", site + "/status/1")).setup().get();
        assertEquals(site + "/status/1", shadowOf(browse.webView).getLastLoadedUrl());
        // Simulates the page navigating to an .mp4 link. true means the browser takes over that
        // load instead of the web view, and the idle then lets the dialog tagged "video" appear.
        assertTrue(shadowOf(browse.webView).getWebViewClient().shouldOverrideUrlLoading(browse.webView, site + "/sd.mp4"));
        shadowOf(Looper.getMainLooper()).idle();
        WebVideoDialog dialog = (WebVideoDialog) browse.getFragmentManager().findFragmentByTag("video");
        dialog.getDialog().findViewById(R.id.dialog_download_1).performClick();
        // Clicking the first download button must start MyDownloadService with the chosen URL
        // under the MainActivity.url_pref_name extra.
        Intent service = shadowOf(browse).getNextStartedService();
        assertEquals(MyDownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(site + "/sd.mp4", service.getStringExtra(MainActivity.url_pref_name));
    }

    @Test
    public void webVideoDialogShowsBothQualitiesAndHandsOverEachOne() throws Exception {
        Video sd = video(site + "/sd.mp4", 360, 640);
        Video hd = video(site + "/hd.mp4", 720, 1280);
        // "/thumb.jpg" is not among the served paths and answers 404, so the sizes must still fill
        // in without a thumbnail.
        hd.setImage_url(site + "/thumb.jpg");
        final WebVideoDialog dialog = webVideoDialog(sd, hd);
        // Sizes arrive from network lookups and both fields show "..." until then, so the test
        // polls instead of asserting at once.
        Web.await(() -> !text(dialog, R.id.size_tv).getText().equals("...") && !text(dialog, R.id.native_size_tv).getText().equals("..."));
        // 2048 bytes / 1024 = 2.0 KB; quality reads as height x width, here 360x640.
        assertEquals("2.0 KB 360x640", text(dialog, R.id.size_tv).getText() + " " + text(dialog, R.id.quality_tv).getText());
        assertEquals("3.0 KB 720x1280", text(dialog, R.id.native_size_tv).getText() + " " + text(dialog, R.id.native_quality_tv).getText());
        // Three dialogs give three choices: the native button hands over hd, the first download
        // button hands over sd, and closing a one-video dialog reports cancel. The expected list
        // fixes that order.
        dialog.getDialog().findViewById(R.id.dialog_download_native).performClick();
        webVideoDialog(sd, hd).getDialog().findViewById(R.id.dialog_download_1).performClick();
        webVideoDialog(sd).getDialog().findViewById(R.id.dialog_close_btn).performClick();
        // Runs anything the close click posted before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(hd.getUrl(), sd.getUrl(), "cancel"), chosen);
    }

    VideoDialog videoDialog(boolean method) {
        // The dialog's own video is hd.mp4 with zero dimensions; tweeturl points at the page whose
        // video tag leads to tweet.mp4.
        Video own = video(site + "/hd.mp4", 0, 0);
        own.setDescription("a tweet");
        Bundle arguments = new Bundle();
        arguments.putSerializable("video", own);
        arguments.putString("tweeturl", site + "/status/1");
        // When method is false, the key is left out entirely rather than set to false.
        if (method) {
            arguments.putBoolean("method", true);
        }
        VideoDialog dialog = new VideoDialog();
        dialog.setListener(new VideoDialog.OnUrlSelectedListener() {
            public void onUrlSelected(String url, String extention, Video videoItem) {
                chosen.add(url);
            }

            public void onUrlSelected(String url) {
            }

            public void onCancel() {
            }
        });
        return show(dialog, arguments);
    }

    @Test
    public void videoDialogArmsTheSavedeoLinkUnlessMethodIsGiven() throws Exception {
        final VideoDialog dialog = videoDialog(false);
        // size2_tv turns to 1.0 KB once the local savedeo server has found tweet.mp4 (1024 bytes)
        // on the status page and its size is known.
        Web.await(() -> text(dialog, R.id.size2_tv).getText().equals("1.0 KB"));
        // The first panel shows the own video's 3072 bytes as 3.0 KB, with its description beside
        // it.
        assertEquals("3.0 KB a tweet", text(dialog, R.id.size_tv).getText() + " " + text(dialog, R.id.instagram_vid_desc_tv).getText());
        // Tapping the second panel must hand over the absolute tweet.mp4 URL that the local server
        // found.
        dialog.getDialog().findViewById(R.id.downloadButtonPanel2).performClick();
        assertEquals(Arrays.asList(site + "/tweet.mp4"), chosen);
        // With method set, the second panel is hidden entirely: GONE, not just invisible.
        assertEquals(View.GONE, videoDialog(true).getDialog().findViewById(R.id.downloadButtonPanel2).getVisibility());
    }
}
