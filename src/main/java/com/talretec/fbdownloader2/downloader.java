/*
 * Takes shared text, finds the first URL in it and fetches an HTML page listing download links for
 * that URL with Jsoup on a background AsyncTask. analyseHtml keeps the links whose attributes mark
 * twitter mp4 or m3u8 entries and downloads the first into the public Movies directory.
 * onStartCommand must run first, because it sets home_dir, mNotifyManager and mBuilder, which
 * every later step shares. DownloadFileFromURL streams the file while reporting throttled
 * progress, then posts a result notification and has the media scanner index the file.
 * parseDuration and updateProgress turn "Duration:" and "time=" text into totalSecs and a progress
 * percentage.
 */
package com.talretec.fbdownloader2;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class downloader extends Service {

    private String TAG = "MyServiceTow";
    /**
     * elapsedTime and startTime throttle the progress notifications in onProgressUpdate; startTime
     * begins at 0.
     */
    long elapsedTime = 0;
    long startTime;
    double totalSecs;
    private String home_dir;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;

    /**
     * A link entry pairing a display name taken from the data-event attribute with its href.
     */
    class Links {
        String url;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        String name;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    List<Links> links = new ArrayList<>();
    private String file_name;

    /**
     * An element is added once for each matching attribute, so one with two matching attributes
     * appears twice. Example name: data-event "download from twitter|mp4|720p" becomes "mp4 720p".
     */
    private void analyseHtml(Document doc) {
        Elements elements = new Elements();
        for (Element element : doc.getAllElements()) {
            for (Attribute attribute : element.attributes()) {
                if (attribute.getValue().contains("twitter|mp4") || attribute.getValue().contains("twitter|m3u8")) {
                    elements.add(element);
                }
            }

        }
        // Cleared first so that only links from this page remain.
        this.links.clear();
        for (Element element : elements) {
            Links link = new Links();
            link.setName(element.attr("data-event").replace("download from twitter|", "").replace("|", " "));
            link.setUrl(element.attr("href"));
            Log.w(TAG, "analyseHtml: " + element.attr("data-event") + "    " + element.attr("href"));
            this.links.add(link);
        }
        if (this.links.size() > 0) {
            Log.i("url2", this.links.get(0).getUrl());
            Log.i("url2", this.links.get(0).getName());
            // Only the first matching link is downloaded.
            new DownloadFileFromURL().execute(this.links.get(0).getUrl());
        } else mBuilder.setContentText("sss");


    }

    public static List<String> extractUrls(String input) {
        List<String> result = new ArrayList<String>();

        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            result.add(input.substring(m.start(0), m.end(0)));
        }

        return result;
    }

    /**
     * The raw URL is appended to a base address read from a system property that has a built-in
     * default. On an IOException the document is null and onPostExecute does nothing further.
     */
    private void fetchDownloadLinks(String url) {

        new AsyncTask<String, Integer, Document>() {
            @Override
            protected void onPostExecute(Document s) {
                super.onPostExecute(s);
                if (s != null) {
                    analyseHtml(s);

                }
            }

            @Override
            protected Document doInBackground(String... strings) {
                Document doc = null;
                try {

                    doc = Jsoup.connect(System.getProperty("savedeo_url", "https://savedeo.com/download?url=") + strings[0]).timeout(10000).get();


                } catch (IOException e) {
                    e.printStackTrace();
                }

                return doc;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Makes the bar indeterminate on the shared builder; it shows only when the
                // builder is next posted.
                mBuilder.setProgress(100, 0, true);
            }
        }.execute(url);

    }

    /**
     * Returns the saved path, or an empty string if any exception occurs, in which case the
     * partial file is deleted.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            // Milliseconds in the name keep two downloads from sharing a file.
            String fileName = "GIFDownloader" + System.currentTimeMillis() + ".mp4";
            String path = "";

            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                int lenghtOfFile = conection.getContentLength();
                // The first connection supplies only the length; the bytes are read through a
                // second stream from url.openStream().
                BufferedInputStream input = new BufferedInputStream(url.openStream(), 8192);
                OutputStream output = new FileOutputStream(home_dir + "/" + fileName);
                try {
                    byte data[] = new byte[63];
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;

                        // Example: 5,000 of 20,000 bytes gives "25".
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }
                } finally {
                    // Both streams are closed even on error, before the outer catch deletes the
                    // file.
                    output.close();
                    input.close();
                }

                path = home_dir + "/" + fileName;


            } catch (Exception ignored) {
                new File(home_dir + "/" + fileName).delete();
            }
            return path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("SdCardPath")
        @Override
        protected void onPostExecute(String file_url) {
            mBuilder.setNumber(100);
            mBuilder.setContentText("content")
                    .setProgress(0, 0, false);
            // An empty path means doInBackground failed, so only the failure text is posted.
            if (file_url.isEmpty()) {
                mNotifyManager.notify(notifyID, mBuilder.setContentText(getString(R.string.download_failed)).build());
                return;
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            Uri uri = Uri.parse("file://" + file_url);
            sendIntent.setType("video/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            PendingIntent contentIntent1 = PendingIntent.getActivity(downloader.this, 0, sendIntent, 0);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file_url));
            intent.setDataAndType(Uri.parse("file://" + file_url), "video/mp4");
            // A tap on the notification opens the saved file as video/mp4.
            PendingIntent contentIntent = PendingIntent.getActivity(downloader.this, 0, intent, 0);
            mBuilder.setContentIntent(contentIntent);
            try {

                MediaScannerConnection.OnScanCompletedListener completedListener = new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.w("path image", path);
                    }
                };
                MediaScannerConnection.scanFile(
                        downloader.this,
                        new String[]{file_url},
                        null, completedListener);

                // notifyID is 0, the same id that onProgressUpdate uses, so the result replaces
                // the progress notification.
                mNotifyManager.notify(notifyID, mBuilder.build());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(final String... progress) {

            // With startTime at 0, the first call sets a very large elapsedTime and the second
            // call posts a refresh. That refresh resets startTime, so later refreshes come roughly
            // every 500 ms. The post queues the work after the current main-thread message.
            if (elapsedTime > 500) {
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        elapsedTime = (new Date()).getTime() - startTime;
                        mBuilder.setProgress(100, Integer.parseInt(progress[0]), false);
                        mBuilder.setNumber(Integer.parseInt(progress[0]));
                        mNotifyManager.notify(0, mBuilder.build());
                        startTime = System.currentTimeMillis();
                        elapsedTime = 0;
                    }
                });
                Log.d("Andrognito", progress[0] + "Progress");

            } else {
                elapsedTime = (new Date()).getTime() - startTime;
            }

        }
    }

    /**
     * The pattern has a resolution of one second, so two calls within the same second return the
     * same name.
     */
    String generateUniqueFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        Date date = new Date();
        return "GIFTweet_" + dateFormat.format(date) + "_.mp4" ;
    }

    /**
     * Id of the progress notification; onProgressUpdate and updateProgress pass 0 directly.
     */
    int notifyID = 0;

    /**
     * Binding always throws, so the service can only be started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays empty when the intent is null, as on a sticky restart, so extractUrls finds
        // nothing and no fetch starts.
        String url = "";
        if (intent != null) {
            url = intent.getStringExtra("url");

            Log.e("servec", url);
        }
        // These three fields must be set before any fetch, because the AsyncTasks read them later.
        home_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("title")
                .setContentText("content")
                .setSmallIcon(R.drawable.app_icon);
        if (extractUrls(url).size() > 0) {
            fetchDownloadLinks(extractUrls(url).get(0));

        }

        // After the process is killed the system may restart the service with a null intent.
        return START_STICKY;
    }

    /**
     * Runs on a new thread, so a failed match throws there and not to the caller. Example:
     * "Duration: 00:01:30.50," gives 0×3600 + 1×60 + 30.5 = 90.5 seconds.
     */
    public void parseDuration(String file) {
        new Thread() {
            public void run() {
                Scanner sc = new Scanner(file);
                Pattern pattern = Pattern.compile("(?<=Duration: )[^,]*");
                String matchedString = sc.findWithinHorizon(pattern, 0);

                if (matchedString == null) {
                    throw new RuntimeException("Could not parse duration.");
                }
                String[] matchedSplit = matchedString.split(":");
                totalSecs = Integer.parseInt(matchedSplit[0]) * 3600
                        + Integer.parseInt(matchedSplit[1]) * 60
                        + Double.parseDouble(matchedSplit[2]);
                System.out.println("Total duration: " + totalSecs
                        + " seconds.");

            }

        }.start();
    }

    /**
     * Posts one notification per "time=" match. Example: with totalSecs 90.5, "time=00:00:45.25"
     * gives 45.25 / 90.5 = 0.5, which is 50%.
     */
    public void updateProgress(String s) {
        Scanner scanner = new Scanner(s);
        Pattern pattern = Pattern.compile("(?<=time=)[\\d:.]*");
        String inLine;
        while ((inLine = scanner.findWithinHorizon(pattern, 0)) != null) {
            String[] parts = inLine.split(":");
            double hours = Integer.parseInt(parts[0]);
            double min = Integer.parseInt(parts[1]);
            double sec = Double.parseDouble(parts[2]);
            double secs = (hours * 3600) + (min * 60) + sec;
            double ratio = secs / totalSecs;
            System.out.printf("Progress: %.0f%%%n", (100 * ratio));
            mBuilder.setProgress(100, (int) (100 * ratio), false);
            mBuilder.setNumber((int) (100 * ratio));
            mNotifyManager.notify(0, mBuilder.build());
        }
    }
}
