/*
 * Takes a video page link from the text box, a share intent or a clipboard intent, posts it to a
 * remote API and lets the user download one of the videos it returns. The click listener checks
 * the link and calls fetchVideos, whose Volley callbacks parse the JSON reply into Video and
 * VideoLink objects and pass them to showDialog. The dialog's OnUrlSelectedListener then queues
 * the chosen file with DownloadManager, or with MyDownloadService if DownloadManager rejects it.
 * The isProccessing flag, shared by the listener and the callbacks, keeps a second request from
 * starting while one is running. A download receiver is registered in onResume and removed in
 * onPause, and banner and interstitial ads are loaded in onCreate.
 */
package com.talretec.fbdownloader2;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talretec.fbdownloader2.Dialogs.FullVideoDialog;
import com.talretec.fbdownloader2.Dialogs.MYLinearProgressBarDialog;
import com.talretec.fbdownloader2.Dialogs.MyProgressDialog;
import com.talretec.fbdownloader2.model.Video;
import com.talretec.fbdownloader2.model.VideoLink;
import com.talretec.fbdownloader2.model.VideosGridActivity;
import com.talretec.fbdownloader2.services.Clipboard;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate, so it always refers to the most recently created instance.
     */
    static MainActivity activity;
    static Button btn;
    /**
     * Static, so the receiver and the Volley callbacks reach the text box of the latest instance;
     * the listener sets its text and reads it back before each submission.
     */
    static EditText edittxt;
    ViewGroup coordinatorLayout;
    public static boolean isAppInFg = false;
    public static boolean isScrInFg = false;
    public static boolean isChangeScrFg = false;
    ClipboardManager cp;
    /**
     * The last submitted link after digit conversion; set by the click listener and read by
     * fetchVideos and its response callback.
     */
    String input_url;
    InterstitialAd interstitial;

    public static final String state_pref_name = "state";
    public static final String failed_state = "failed";
    public static final String percent_pref_name = "percent";

    /**
     * Extra keys used when a download is handed to MyDownloadService instead of DownloadManager.
     */
    public static String url_pref_name = "urlextra";
    public static String filename_pref_name = "fileextra";
    public static String title_pref_name = "titleextra";

    /**
     * Progress dialog shown while the API request runs; each callback path dismisses it again.
     */
    MYLinearProgressBarDialog pd;
    MyProgressDialog pd1;
    /**
     * Shared by the download button, the clipboard path and handleSendText; those callers pass a
     * null view, which the listener never reads.
     */
    View.OnClickListener listener;
    ImageView shareOpt;
    SwitchCompat switchCompat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.content_main2);
        pd = new MYLinearProgressBarDialog(this);

        switchCompat = (SwitchCompat) findViewById(R.id.auto_download_switch);
        // Stores every toggle of the switch under the auto_download preference.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utility.addToPref(MainActivity.this,"auto_download",isChecked);
            }
        });

        // The listener is attached before setChecked, so restoring the saved value also writes the
        // same value back to the preference, leaving it unchanged.
        boolean isChecked = Utility.getBooleanFromPref(this,"auto_download",false);
        switchCompat.setChecked(isChecked);
Log.d("auto_download",""+isChecked);
        // Starts the Clipboard service each time the activity is created.
        startService(new Intent(App.getInstance(),Clipboard.class));



        coordinatorLayout = (ViewGroup) findViewById(R.id.root);
        Log.i("Blurry", "show"+coordinatorLayout);
        // The listener removes itself on the first pre-draw pass and returns true so that frame
        // still draws; it has no other effect.
        coordinatorLayout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        coordinatorLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                }
        );
        // Receives the user's choice from FullVideoDialog; only the three-argument callback and
        // onCancel do any work.
        onUrlselectedListener = new FullVideoDialog.OnUrlSelectedListener() {
            @Override
            public void onUrlSelected(String url) {

            }

            @Override
            public void onUrlSelected(String url, String ext, Video v) {
                // DownloadManager may use mobile or Wi-Fi but not roaming; the notification title
                // falls back to the description when the title is empty.
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                // A random UUID name keeps repeated downloads of the same video from overwriting
                // each other.
                String destPath = UUID.randomUUID() + ".mp4";
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI)
                        .setAllowedOverRoaming(false).setTitle((v.getTitle().isEmpty()
                        ? v.getDescription() : v.getTitle()))
                        .setDescription("")
                        .allowScanningByMediaScanner();
                Toast.makeText(MainActivity.this, getResources().getString(R.string.is_downloading), Toast.LENGTH_SHORT).show();
                // DownloadManager throws IllegalStateException when the public Movies directory
                // cannot be found or created.
                try {
                    req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                            destPath);
                } catch (IllegalStateException e) {

                    // Falls back to a Movies folder under the app's external files directory,
                    // creating it first when it is not already a directory.
                    String downloadPath = "";
                    File file = getExternalFilesDir(null);
                    downloadPath += "Movies";
                    File fileDir = new File(file, downloadPath);
                    if (fileDir.isDirectory()) {
                        req.setDestinationUri(Uri.fromFile(new File(fileDir,
                                destPath)));

                    } else {
                        fileDir.mkdirs();
                        req.setDestinationUri(Uri.fromFile(new File(fileDir,
                                destPath)));

                    }


                }
                // The notification stays after completion, and the file is listed in the system
                // Downloads UI.
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setVisibleInDownloadsUi(true);
                try {
                    // The returned id is kept in lastDownload; a rejected request goes to
                    // MyDownloadService with the same URL, title and file name.
                    lastDownload = mgr.enqueue(req);
                } catch (IllegalArgumentException e) {
                    // DownloadManager rejected the request, fall back to the own download service
                    Intent service_nt=new Intent(MainActivity.this,MyDownloadService.class);
                    service_nt.putExtra(url_pref_name,url);
                    service_nt.putExtra(title_pref_name,(v.getTitle().isEmpty()
                            ? v.getDescription() : v.getTitle()));
                    service_nt.putExtra(filename_pref_name,destPath);
                    startService(service_nt);
                }

                // Removes the blur that showDialog laid over the root, then shows an interstitial
                // if one is loaded; onCancel does the same.
                Blurry.delete(coordinatorLayout);
                displayInterstitial();
            }

            @Override
            public void onCancel() {
                Blurry.delete(coordinatorLayout);
                displayInterstitial();
            }
        };

        cp = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Records each launch; with 0 install days, 3 launches and a 2-day reminder interval, the
        // rating prompt can appear from the third launch.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();

        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this);
        // Half the screen size; centerY uses float division and centerX integer division, so a
        // 1081 x 1921 screen gives centerX 540 and centerY 960.5.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        centerY = (float) size.y / 2;
        centerX = size.x / 2;

        Utility.setFont(this, findViewById(R.id.app_title_tv));
        // Set here, before any dialog can call onUrlSelected, which needs it to enqueue requests.
        mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        edittxt = (EditText) findViewById(R.id.editText);
        pd1 = new MyProgressDialog(this);

        Button paste_btn = (Button) findViewById(R.id.paste_btn);
        paste_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing without a primary clip; otherwise it pastes the first item's text
                // when that text is non-empty, and it shows a toast when the clip holds no items.
                if (cp.hasPrimaryClip()) {
                    ClipData data = cp.getPrimaryClip();
                    if (data.getItemCount() > 0) {
                        ClipData.Item item = data.getItemAt(0);
                        if (item.getText() != null) {
                            if (!item.getText().toString().isEmpty()) {
                                edittxt.setText(item.getText().toString());
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_data_to_paste), Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
        ImageView rate = (ImageView) findViewById(R.id.more_btn);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens this app's own store page through the market scheme and shows a toast if
                // no app can handle it.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplication(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
                }

            }
        });
        ImageView our_apps = (ImageView) findViewById(R.id.more_apps_btn);
        our_apps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // If no app handles the market search, the web store page is opened instead.
                Uri uri = Uri.parse("market://search?q=pub:SampleDeveloper");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleDeveloper")));
                }

            }
        });
        ImageView gallary= (ImageView) findViewById(R.id.gallary_btn);
        gallary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

         Intent intent=new Intent(MainActivity.this,VideosGridActivity.class);
                startActivity(intent);
            }
        });
        pd1.setTitle("");
        pd1.setMessage("Processing...");
        // The progress dialog cannot be dismissed by the user; only the request callbacks and
        // showDialog close it.
        pd.setCancelable(false);
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a request is in flight.
                if (!isProccessing) {

                    input_url = edittxt.getText().toString();
                    if (input_url.isEmpty()) {
                        Toast.makeText(getApplication(), getResources().getString(R.string.no_link), Toast.LENGTH_LONG).show();
                    }


                    else {
                        // Arabic-Indic and Persian digits are turned into ASCII first, so a link
                        // typed with them can still pass the URL check.
                        input_url =arabicToDecimal(input_url);
                        Log.i("url",input_url);
                        // A link must be a valid URL and contain the word facebook before any
                        // request is made; other links only get a toast.
                        if (URLUtil.isValidUrl(input_url)) {
                            if (input_url.contains("facebook")) {
                                if (!Utility.isConnectingToInternet(getApplicationContext())) {
                                    Toast.makeText(getApplication(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();

                                } else {
                                    // The flag is set before fetchVideos queues the request and is
                                    // reset by its callbacks, or here when building the request
                                    // throws.
                                    isProccessing = true;
                                    pd.show();
                                    try {
                                        fetchVideos();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        isProccessing = false;

                                    }
                                }
                            } else {
                                // Checks the raw text again because input_url has already been
                                // converted; the two differ only in their digits.
                                if (edittxt.getText().toString().isEmpty()) {
                                    Toast.makeText(getApplication(), getResources().getString(R.string.no_link), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplication(), getResources().getString(R.string.invalid_link), Toast.LENGTH_LONG).show();

                                }
                                btn.setEnabled(true);
                                edittxt.setEnabled(true);
                            }
                        } else {

                            Toast.makeText(getApplication(), getResources().getString(R.string.invalid_link), Toast.LENGTH_LONG).show();
                            btn.setEnabled(true);
                            edittxt.setEnabled(true);

                        }
                    }
                }
            }
        };
        // btn must be assigned before listener runs, because its invalid-link branches call
        // btn.setEnabled; the clipboard and share paths below run after this line.
        btn = (Button) findViewById(R.id.button1);
        btn.setOnClickListener(listener);

        shareOpt = (ImageView) findViewById(R.id.share_btn);
        shareOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Shares a plain-text message with this app's store link through a chooser;
                    // any exception is ignored.
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "");
                    String sAux = "\n" + " The Best video Downloader for Facebook " + "\n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, "Share with"));
                } catch (Exception e) {
                }
            }
        });
        AdView mAdView = (AdView) findViewById(R.id.adViewMin);
        AdView mAdView2 = (AdView) findViewById(R.id.adViewMin2);
        // Registers test devices on both banner requests, so ads served to those devices are test
        // ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("D344ECC354A3A7DA35AC20D7A54797B9").addTestDevice("00314E98CBD035D29559367B61899256").build();
        AdRequest adRequest2 = new AdRequest.Builder().addTestDevice("D344ECC354A3A7DA35AC20D7A54797B9").addTestDevice("00314E98CBD035D29559367B61899256").build();
        mAdView.loadAd(adRequest);
        mAdView2.loadAd(adRequest2);
        interstitial = new InterstitialAd(this);
        // Insert the Ad Unit ID
        interstitial.setAdUnitId(getString(R.string.banner_ad_unit_id_Interstitial));

        // Interstitial Ad Request
        AdRequest fulladRequest = new AdRequest.Builder().build();
        // Load Interstitial Ad
        interstitial.loadAd(fulladRequest);

        // Loads a fresh interstitial after each one closes, so displayInterstitial has one ready
        // the next time.
        interstitial.setAdListener(new AdListener() {
            public void onAdClosed() {
                interstitial.loadAd(new AdRequest.Builder().build());
                // Code to be executed when the interstitial ad is closed.
            }
        });


        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();


        // An intent with from_clipboard true carries the link in the url extra; a missing url
        // becomes empty text, which the listener reports as no link.
        if(intent.getBooleanExtra("from_clipboard",false)){
            edittxt.setText(intent.getStringExtra("url") == null ?
                    "" : intent.getStringExtra("url"));

            listener.onClick(null);

        }

        // A plain-text share is scanned for URLs by handleSendText.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent, listener); // Handle text being sent
            }

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The clipboard path wins; share handling runs only when from_clipboard is absent or
        // false.
        if(intent.getBooleanExtra("from_clipboard",false)){
            edittxt.setText(intent.getStringExtra("url") == null ?
                    "" : intent.getStringExtra("url"));

            listener.onClick(null);

        }
        else {
            String action = intent.getAction();
            String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type)) {
                    handleSendText(intent, listener); // Handle text being sent
                }

            }
        }


    }

    /**
     * Makes a fresh Blowfish key for each call, encrypts input_url as UTF-8 with it, and posts
     * both the ciphertext and the encoded key as form fields; the response arrives on the
     * callbacks below.
     */
    private void fetchVideos() throws Exception {
        KeyGenerator keygenerator = KeyGenerator.getInstance("Blowfish");
        SecretKey secretkey = keygenerator.generateKey();

        Cipher cipher = Cipher.getInstance("Blowfish");

        cipher.init(Cipher.ENCRYPT_MODE, secretkey);

        // Final so the anonymous getParams override can read it when Volley builds the request
        // body.
        final byte[] encrypted = cipher.doFinal(input_url.getBytes(Charset.forName("utf-8")));
        cipher.init(Cipher.DECRYPT_MODE, secretkey);

        cipher.doFinal(encrypted);
        // The endpoint comes from the api_url system property, with a built-in default when it is
        // not set.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, System.getProperty("api_url", "http://downloader-api.example/api/dl/"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Blowfish", response);
                        // Progress and controls are reset before parsing, so every reply,
                        // including a malformed one, re-enables input.
                        pd.dismiss();
                        isProccessing = false;
                        btn.setEnabled(true);
                        edittxt.setEnabled(true);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            ArrayList<Video> videos_array = new ArrayList<>();

                            // A success reply holds a result array; each entry has thumbnail,
                            // title and fulltitle strings and a urls array whose items have url,
                            // ext and resolution.
                            if (jsonObject.getString("status").equals("success")) {
                                JSONArray videos = jsonObject.getJSONArray("result");
                                for (int i = 0; i < videos.length(); i++) {
                                    JSONObject video_obj = videos.getJSONObject(i);
                                    Video video = new Video();
                                    video.setImage_url(video_obj.getString("thumbnail"));
                                    JSONArray urls_objs = video_obj.getJSONArray("urls");
                                    ArrayList<VideoLink> videoLinks = new ArrayList<>();
                                    for (int j = 0; j < urls_objs.length(); j++) {
                                        VideoLink videoLink = new VideoLink();
                                        videoLink.setUrl(urls_objs.getJSONObject(j).getString("url"));
                                        videoLink.setExt(urls_objs.getJSONObject(j).getString("ext"));
                                        videoLink.setResolution(urls_objs.getJSONObject(j).getString("resolution"));
                                        // Each link keeps a reference to its parent video, so the
                                        // dialog can read the title from the chosen link.
                                        videoLink.setParent_vid(video);
                                        videoLinks.add(videoLink);
                                    }
                                    video.setVideoLinks(videoLinks);
                                    video.setDescription(video_obj.getString("fulltitle"));
                                    video.setTitle(video_obj.getString("title"));


                                    videos_array.add(video);

                                }
                                // A success reply with an empty result array is reported as an
                                // invalid link instead of opening an empty dialog.
                                if (videos.length() == 0) {
                                    Toast.makeText(getApplication(), getResources().getString(R.string.invalid_link), Toast.LENGTH_LONG).show();
                                } else {
                                    showDialog(videos_array);
                                }

                            }

                            else {


                                // On an error status a facebook link is opened in BrowseActivity;
                                // any status other than success or error only gets the reset at
                                // the top.
                                if (jsonObject.getString("status").equals("error")) {

                                    if (input_url.contains("facebook")) {
                                        Intent intent = new Intent(MainActivity.this, BrowseActivity.class);
                                        intent.putExtra("url", input_url);
                                        startActivity(intent);

                                    } else {
                                        Toast.makeText(getApplication(), getResources().getString(R.string.failed_to_get), Toast.LENGTH_LONG).show();

                                    }
                                    pd.dismiss();
                                    btn.setEnabled(true);
                                    edittxt.setEnabled(true);

                                }

                            }

                        } catch (JSONException e) {
                            // A missing key or invalid JSON anywhere in the reply ends here, after
                            // any videos parsed so far have been dropped.
                            pd.dismiss();
                            isProccessing = false;
                            Toast.makeText(getApplication(), getResources().getString(R.string.failed_to_get), Toast.LENGTH_LONG).show();
                            btn.setEnabled(true);
                            edittxt.setEnabled(true);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and timeouts after all retries land here, with the same reset
                // as a failed parse.
                error.printStackTrace();
                pd.dismiss();
                isProccessing = false;
                Toast.makeText(getApplication(), getResources().getString(R.string.failed_to_get), Toast.LENGTH_LONG).show();
                btn.setEnabled(true);
                edittxt.setEnabled(true);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                // Both values are Base64 with default flags, which add line breaks, and are sent
                // as the form fields text and key.
                map.put("text", Base64.encodeToString(encrypted, Base64.DEFAULT));
                map.put("key", Base64.encodeToString(secretkey.getEncoded(),Base64.DEFAULT));
                return map;
            }
        };


        // Waits 60 * 1000 = 60000 ms per attempt, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

// Add the request to the RequestQueue.

        App.getInstance().getRequestQueue().add(stringRequest);
    }

    /**
     * Null shared text is ignored; otherwise each URL found is put in the text box and submitted
     * through listener.
     */
    void handleSendText(Intent intent, View.OnClickListener listener) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            Log.i("url", sharedText);
            List<String> urls = extractUrls(sharedText);
            if (!urls.isEmpty()) {
                // Once a URL reaches fetchVideos, isProccessing is true and later URLs are
                // ignored, even though the text box ends up showing the last URL.
                for (String url : urls) {
                    Log.i("url", url);
                    edittxt.setText(url);
                    listener.onClick(null);
                }
            }
        }

    }
    /**
     * Returns every match in order, or an empty list when nothing matches.
     */
    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        Pattern pattern = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        while(matcher.find())
            result.add(input.substring(matcher.start(0), matcher.end(0)));

        return result;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Listens for finished downloads and notification clicks only while the activity is
        // resumed; onPause removes the same receiver, so the two calls must stay paired.
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        f.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(onEvent, f);

    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(onEvent);


    }

    private DownloadManager mgr = null;
    /**
     * Read and written only on the main thread, by the click listener and the Volley callbacks.
     */
    boolean isProccessing = false;
    private BroadcastReceiver onEvent = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent i) {
            // A notification click opens the system downloads screen; any other event is a
            // finished download, which re-enables the controls and shows a toast.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(i.getAction())) {
                Intent intnt =
                        new Intent();
                intnt.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(intnt);
            } else {
                btn.setEnabled(true);
                edittxt.setEnabled(true);
                Toast.makeText(ctxt, getResources().getString(R.string.download_completed), Toast.LENGTH_LONG).show();

            }

        }
    };

    /**
     * Holds the id of the most recent DownloadManager request, or -1 before the first one.
     */
    private long lastDownload = -1L;

    @Override
    protected void onResumeFragments() {

    }

    @Override
    public void onBackPressed() {
        // If the default back handling throws IllegalStateException, the activity is simply
        // finished.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            finish();
        }


    }


    /**
     * Nothing is shown when no interstitial has finished loading.
     */
    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    public void showDialog(ArrayList<Video> videos) {

        // The progress dialog is closed and the controls are enabled before the picker opens.
        pd.dismiss();
        btn.setEnabled(true);
        edittxt.setEnabled(true);
        FullVideoDialog videoDialog = new FullVideoDialog();
        Bundle bundle = new Bundle();
        // The video list is passed as a Serializable argument together with the method flag; the
        // listener is set directly on the dialog instance.
        bundle.putSerializable("videos", videos);
        bundle.putBoolean("method", true);
        videoDialog.setListener(onUrlselectedListener);
        videoDialog.setArguments(bundle);
        videoDialog.show(getFragmentManager(), "tt");

        Log.i("Blurry", "show");
        try {
            // The root is blurred with radius 10 at sampling 3 behind the dialog, and the listener
            // callbacks remove it; a blur failure is ignored so the dialog still shows.
            Blurry.with(this)
                    .radius(10)
                    .sampling(3)
                    .onto(coordinatorLayout);
        } catch (Exception e) {

        }

    }

    float centerY = 0, centerX = 0;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply custom fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private FullVideoDialog.OnUrlSelectedListener onUrlselectedListener;
    static final char ARABIC_ZERO = '\u0660';
    static final char ARABIC_NINE = '\u0669';
    static final char PERSIAN_ZERO = '\u06F0';
    static final char PERSIAN_NINE = '\u06F9';
    /**
     * Offsets from each script's zero to ASCII '0': 0x0660 - 0x30 = 0x0630 for Arabic-Indic and
     * 0x06F0 - 0x30 = 0x06C0 for Persian.
     */
    static final char ARABIC_TO_ASCII = ARABIC_ZERO - '0';
    static final char PERSIAN_TO_ASCII = PERSIAN_ZERO - '0';

    // Converts Arabic-Indic and Persian digits to ASCII digits
    private static String arabicToDecimal(String num) {
        char[] chars = new char[num.length()];
        for (int i=0, len=num.length(); i<len; i++) {
            char ch = num.charAt(i);
            if (ch >= ARABIC_ZERO && ch <= ARABIC_NINE) {
                ch -= ARABIC_TO_ASCII;
            } else if (ch >= PERSIAN_ZERO && ch <= PERSIAN_NINE) {
                ch -= PERSIAN_TO_ASCII;
            }
            chars[i] = ch;
        }
        return new String(chars);
    }

}
