/*
 * Runs a video download as a foreground service and keeps one notification with id 1020 updated
 * through it. onStartCommand first promotes the service to the foreground using the builder made
 * in onCreate, then reads the url, file name and title extras and passes them to downloadTry.
 * downloadTry posts a "started" notification and queues a DownloadRequest. That request's listener
 * stores progress in percent and schedules delayed notification refreshes on the handler, using
 * ftime as a gate. On success or failure the listener drops pending refreshes, leaves the
 * foreground, posts a final notification and stops the service, whose onDestroy clears the static
 * isRunning flag.
 */
package com.talretec.fbdownloader2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.coolerfall.download.DownloadListener;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;

import java.io.File;

public class MyDownloadService extends Service{
    /**
     * Holds the queued requests; onDestroy cancels every one of them.
     */
    DownloadManager manager = new DownloadManager();
    /**
     * Static, so it is shared by every instance: true from onCreate until onDestroy, and read
     * through isRunning().
     */
    protected static boolean isRunning = false;
    DownloadListener listener;
    /**
     * Gate for notification refreshes: true means none is pending. onProgress clears it when it
     * schedules a refresh, and the refresh runnable sets it back after posting.
     */
    private boolean ftime = true;
    /**
     * Last progress value in the range 0 to 100, written by onProgress. The refresh runnable reads
     * it when it runs, so the bar shows the newest value rather than the one at scheduling time.
     */
    private double percent =0;
    private final IBinder myBinder = new MyLocalBinder();
    /**
     * Bound to the looper of the thread that constructs the service, which for an Android service
     * is the main thread, so the runnables posted here run there.
     */
    Handler handler=new Handler();
    Runnable runnable;
    /**
     * Created in onCreate, which runs before onStartCommand, so it is set by the time
     * startForeground() uses it.
     */
    NotificationCompat.Builder builder ;
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onCreate() {
        builder = new NotificationCompat.Builder(this);

        if (!isRunning) {
            isRunning = true;

        }

    }


    /**
     * Works only within the same process: getService returns the enclosing service object itself,
     * not a proxy.
     */
    public class MyLocalBinder extends Binder {
        public MyDownloadService getService() {
            return MyDownloadService.this;
        }
    }



    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        //moving service to forground service
        startForeground();
        // Keys come from MainActivity constants; the filename extra is a name relative to the
        // public Movies directory (see downloadTry).
        final String url = intent.getStringExtra(MainActivity.url_pref_name);
        final String filename = intent.getStringExtra(MainActivity.filename_pref_name);
        final String title = intent.getStringExtra(MainActivity.title_pref_name);
        downloadTry(url,filename,title);//download the video
        // Asks the system to restart the service with the last intent if its process is killed, so
        // the download starts again through this method.
        return START_REDELIVER_INTENT;
    }

    /**
     * Queues one download of url into the Movies directory under fulldestPath, and uses title as
     * the text of every notification it posts.
     */
    private void downloadTry(final String url, final String fulldestPath, final String title) {
        // Posts a progress notification with the current percent and reopens the ftime gate;
        // onProgress replaces this field with a runnable of the same shape before it posts one.
        runnable=new Runnable() {
            public void run() {
                final Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(getResources().getString(R.string.is_downloading))
                        .setContentText(title)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);

                mBuilder.setTicker(getResources().getString(R.string.is_downloading))
                        .setProgress(100, (int)percent, false);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead
                // of stacking a new one.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras each time.
                final PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                // Id 1020 is also the foreground notification's id, so this replaces that
                // notification in place.
                mNotificationManager.notify(1020, mBuilder.build());
                ftime=true;
            }
        };
        // Example: fulldestPath "clip.mp4" gives <public Movies dir>/clip.mp4.
        final String destPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)+File.separator+fulldestPath;
        //creating the download request
        DownloadRequest request = new DownloadRequest().setDownloadId(0).setUrl(url).setDestFilePath(destPath).setDownloadListener(new DownloadListener() {

            @Override
            public void onStart(int downloadId, long totalBytes) {
            }
            @Override
            public void onRetry(int downloadId) {
            }
            @Override
            public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
                // Example: 2,500,000 of 10,000,000 bytes gives 25.0.
                percent =((double)bytesWritten/totalBytes)*100.0;
                //update the notification at most every half second
                if (ftime) {
                    ftime =false;
                    MyDownloadService.this.runnable=new Runnable() {

                        public void run() {
                            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                            android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.app_icon)
                                    .setContentTitle(getResources().getString(R.string.is_downloading))
                                    .setContentText(title)
                                    .setWhen(System.currentTimeMillis())
                                    .setAutoCancel(true);

                            mBuilder.setTicker(getResources().getString(R.string.is_downloading))
                                    .setProgress(100, (int)percent, false);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            final PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            mBuilder.setContentIntent(resultPendingIntent);
                            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            mNotificationManager.notify(1020, mBuilder.build());
                            ftime=true;
                        }
                    };
                    // The refresh runs 500 ms later, so the notification changes at most about
                    // twice a second.
                    handler.postDelayed(runnable, 500);
                }
            }

            @Override
            public void onFailure(int downloadId, int statusCode, String errMsg) {
                // Drops any pending refresh so it cannot overwrite the failure notification
                // afterwards.
                handler.removeCallbacksAndMessages(null);
                // Removing the foreground notification lets the notify below post id 1020 again as
                // an ordinary, dismissible one.
                stopForeground(true);
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(getResources().getString(R.string.download_failed))
                        .setContentText(title)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);
                // Zero max and zero progress hide the progress bar.
                mBuilder.setTicker(getResources().getString(R.string.download_failed)).setProgress(0, 0, false);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(1020, mBuilder.build());
                // Leads to onDestroy, which cancels the manager's requests and clears isRunning.
                stopSelf();
            }

            @Override
            public void onSuccess(int downloadId, String filePath) {
                // As in onFailure, a late refresh would otherwise replace the completion notice
                // with a progress bar.
                handler.removeCallbacksAndMessages(null);
                stopForeground(true);

                // Built from destPath computed above rather than the filePath argument.
                File file = new File(destPath);
                Log.i("scaned",file.getAbsolutePath());
                // Registers the new file with the media store so gallery and player apps can list
                // it; the callback only logs.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("scaned", "file scanned");
                            }
                        });

                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

                // A tap on the completed notification opens the file as video/mp4 in a viewer.
                // resultIntent above is not the one wrapped into the PendingIntent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(getResources().getString(R.string.download_completed))
                        .setContentText(title);
                mBuilder.setTicker(getResources().getString(R.string.download_completed));
                mBuilder.setOngoing(false);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.notify(1020, mBuilder.build());
                stopSelf();
            }
        });
        // The "started" notification appears before the request is queued; it has no bar until the
        // first refresh runs.
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        android.support.v4.app.NotificationCompat.Builder mBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getResources().getString(R.string.download_started))
                .setContentText(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        mBuilder.setTicker(title).setProgress(0, 0, false);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(1020, mBuilder.build());
        // Callbacks for this request arrive later through the listener above.
        manager.add(request);
    }


    @Override
    public void onDestroy() {
        isRunning = false;
        // Stops any transfer still in progress when the service is destroyed.
        manager.cancelAll();

    }

    /**
     * Private no-argument overload: builds an ongoing notification that opens MainActivity and
     * passes it to the platform startForeground under the shared id 1020.
     */
    private void startForeground() {

        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        builder.setContentTitle(getResources().getString(R.string.app_name)).setTicker(getResources().getString(R.string.download_started)).setContentText(getResources().getString(R.string.is_downloading))
                .setSmallIcon(R.drawable.app_icon)
                .setOngoing(true).setContentIntent(pendingIntent).build();

        startForeground(1020, builder.build());

    }


    public void setDownloadListener(DownloadListener listener) {
        this.listener=listener;
    }
    //static variable to determine percentage of downloading progress

    public static double getCurrent_Precent() {
        return current_Precent;
    }

    public static void setCurrent_Precent(double current_Precent) {
        MyDownloadService.current_Precent = current_Precent;
    }

    /**
     * Static and shared by all instances; changed only through setCurrent_Precent, separately from
     * the instance field percent that onProgress writes.
     */
    static double current_Precent;
}
