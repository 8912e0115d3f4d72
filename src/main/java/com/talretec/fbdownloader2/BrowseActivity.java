/*
 * Loads the URL from the "url" extra into a full-screen WebView with JavaScript on and watches
 * navigation. A URL containing ".mp4" becomes a one-item Video list passed to WebVideoDialog under
 * "videos". A pick in that dialog starts MyDownloadService with the URL, the title and a random
 * file name.
 */
package com.talretec.fbdownloader2;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talretec.fbdownloader2.Dialogs.WebVideoDialog;
import com.talretec.fbdownloader2.model.Video;

import java.util.ArrayList;
import java.util.UUID;

// Shows the page that the downloader API could not read; a video (.mp4) it loads or opens is offered for download
public class BrowseActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from navigating to the video itself; any other
                // URL loads as usual.
                if (url.contains(".mp4")) {
                    showVideo(url, view.getTitle());
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Covers .mp4 URLs that finish loading without passing through
                // shouldOverrideUrlLoading, such as the first URL given to loadUrl.
                if (url.contains(".mp4")) {
                    showVideo(url, view.getTitle());
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    void showVideo(String url, String title) {
        Video video = new Video();
        video.setUrl(url);
        // The page title can be null, so it is swapped for an empty string to keep Video's title
        // non-null.
        video.setTitle(title == null ? "" : title);
        ArrayList<Video> videos = new ArrayList<>();
        videos.add(video);
        Bundle bundle = new Bundle();
        bundle.putSerializable("videos", videos);
        WebVideoDialog dialog = new WebVideoDialog();
        dialog.setArguments(bundle);
        dialog.setListener(new WebVideoDialog.OnUrlSelectedListener() {
            @Override
            public void onUrlSelected(String url, String title) {
                Intent service_nt = new Intent(BrowseActivity.this, MyDownloadService.class);
                service_nt.putExtra(MainActivity.url_pref_name, url);
                service_nt.putExtra(MainActivity.title_pref_name, title);
                // A random UUID gives each pick its own file, e.g. "<uuid>.mp4", so two downloads
                // of the same video never share a name.
                service_nt.putExtra(MainActivity.filename_pref_name, UUID.randomUUID() + ".mp4");
                startService(service_nt);
            }

            // Only the two-argument callback leads to a download; the one-argument callback and
            // cancel do nothing here.
            @Override
            public void onUrlSelected(String url) {
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(getFragmentManager(), "video");
    }
}
