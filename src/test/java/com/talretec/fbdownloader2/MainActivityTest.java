/*
 * Robolectric tests of MainActivity outside the fetch itself: the Clipboard service it starts, the
 * saved auto download switch, the checks a link passes before fetching, pasting, shared text, and
 * the store, share and gallery buttons. Each test builds a fresh activity after Web.standIns(),
 * and submit() types a link and clicks button1 without waiting for a result.
 */
package com.talretec.fbdownloader2;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.talretec.fbdownloader2.model.VideosGridActivity;
import com.talretec.fbdownloader2.services.Clipboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Web.standIns();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void submit(String link) {
        ((EditText) activity.findViewById(R.id.editText)).setText(link);
        activity.findViewById(R.id.button1).performClick();
    }

    @Test
    public void opensStartsTheClipboardWatcherAndKeepsAutoDownload() {
        // The first service started on open must be the Clipboard watcher. Checking the switch
        // must save it, since a second activity starts with it already checked.
        assertEquals(Clipboard.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((SwitchCompat) activity.findViewById(R.id.auto_download_switch)).setChecked(true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.auto_download_switch)).isChecked());
    }

    @Test
    public void checksTheLinkBeforeFetching() {
        // The toasts show the order of checks: empty text gives no_link, text with no URL or a URL
        // without facebook gives invalid_link, and only a facebook link reaches the network check,
        // which fails once the shadow reports no active network.
        submit("");
        assertEquals(app.getString(R.string.no_link), ShadowToast.getTextOfLatestToast());
        submit("not a link");
        assertEquals(app.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
        submit("https://www.example.com/videos/1");
        assertEquals(app.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The id is written with non-ASCII digit characters; input_url must hold it as "123", so
        // such digits are turned into ASCII before the link is stored.
        submit("https://www.facebook.com/watch?v=\u0661\u0662\u06F3");
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals("https://www.facebook.com/watch?v=123", activity.input_url);
    }

    @Test
    public void pasteFillsTheFieldOrToastsAnEmptyClip() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip with text must fill editText with it; a clip with no items must toast
        // no_data_to_paste.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://www.facebook.com/v/1"));
        activity.findViewById(R.id.paste_btn).performClick();
        assertEquals("https://www.facebook.com/v/1", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        // ClipData.newPlainText always builds one item, so the test empties the private mItems
        // list by reflection to get a clip with zero items.
        ClipData empty = ClipData.newPlainText("", "");
        ((List<?>) ReflectionHelpers.getField(empty, "mItems")).clear();
        clipboard.setPrimaryClip(empty);
        activity.findViewById(R.id.paste_btn).performClick();
        assertEquals(app.getString(R.string.no_data_to_paste), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedTextHasItsLinkProcessed() throws Exception {
        String link = "http://127.0.0.1:9/facebook/videos/1";
        // The shared text wraps the link in other words. Only the link must land in editText, and
        // the activity must go on to start an activity that carries it as its url extra.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "watch " + link + " now");
        final MainActivity shared = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        assertEquals(link, ((EditText) shared.findViewById(R.id.editText)).getText().toString());
        // The activity is started only after background work, so the test waits with
        // peekNextStartedActivity, which leaves the intent in place for the next line.
        Web.await(() -> shadowOf(shared).peekNextStartedActivity() != null);
        assertEquals(link, shadowOf(shared).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void rateMoreAppsShareAndGalleryStartTheirIntents() {
        // Intents are read back in click order: more_btn opens the store's details page for this
        // package, more_apps_btn the store's publisher search, share_btn a chooser whose wrapped
        // EXTRA_INTENT text holds the store's web link, and gallary_btn VideosGridActivity.
        activity.findViewById(R.id.more_btn).performClick();
        assertEquals("market://details?id=com.talretec.fbdownloader2", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.more_apps_btn).performClick();
        assertEquals("market://search?q=pub:SampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.talretec.fbdownloader2"));
        activity.findViewById(R.id.gallary_btn).performClick();
        assertEquals(VideosGridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // without a store: a toast for rate, the web page for more apps
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw when nothing resolves an intent. A
        // browser registered only for the developer web page lets that one request succeed while
        // the market intents fail.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        activity.findViewById(R.id.more_btn).performClick();
        // The rate button must catch the failure and show this toast.
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.more_apps_btn).performClick();
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
