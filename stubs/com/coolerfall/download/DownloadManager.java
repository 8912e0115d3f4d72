// Stand-in for com.coolerfall:android-http-download-manager (not served): downloads each request over HTTP
// on a background thread and reports to its listener on the main thread.
package com.coolerfall.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Thread> threads = new ArrayList<>();

    public int add(final DownloadRequest request) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                download(request);
            }
        };
        synchronized (threads) {
            threads.add(thread);
        }
        thread.start();
        return request.downloadId;
    }

    public void cancelAll() {
        synchronized (threads) {
            for (Thread thread : threads) {
                thread.interrupt();
            }
            threads.clear();
        }
    }

    private void download(final DownloadRequest request) {
        final DownloadListener listener = request.listener;
        final int id = request.downloadId;
        File file = new File(request.destFilePath);
        int status = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException(connection.getResponseMessage());
            }
            final long total = connection.getContentLengthLong();
            handler.post(new Runnable() {
                public void run() {
                    listener.onStart(id, total);
                }
            });
            file.getParentFile().mkdirs();
            long written = 0;
            byte[] buffer = new byte[8192];
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                for (int count; (count = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("cancelled");
                    }
                    output.write(buffer, 0, count);
                    written += count;
                    final long done = written;
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onProgress(id, done, total);
                        }
                    });
                }
            } finally {
                output.close();
                input.close();
            }
            handler.post(new Runnable() {
                public void run() {
                    listener.onSuccess(id, request.destFilePath);
                }
            });
        } catch (final IOException e) {
            file.delete();
            final int code = status;
            handler.post(new Runnable() {
                public void run() {
                    listener.onFailure(id, code, e.getMessage());
                }
            });
        }
    }
}
