/*
 * For as long as the service lives, one listener stays registered with the system clipboard. On
 * each change it reads the first item's text and, when auto_download is on, opens MainActivity for
 * the first URL from MainActivity.extractUrls that contains "facebook".
 */
package com.talretec.fbdownloader2.services;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talretec.fbdownloader2.MainActivity;
import com.talretec.fbdownloader2.Utility;

// Watches the clipboard: with auto download on, a copied Facebook link opens MainActivity with it
public class Clipboard extends Service {
    ClipboardManager clipboardManager;

    ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboardManager.getPrimaryClip();
            // Clips with no items or a first item without text stop here, as does every clip while
            // auto_download is off or unset, because the default is false.
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null
                    || !Utility.getBooleanFromPref(Clipboard.this, "auto_download", false)) {
                return;
            }
            for (String url : MainActivity.extractUrls(clip.getItemAt(0).getText().toString())) {
                if (url.contains("facebook")) {
                    Intent intent = new Intent(Clipboard.this, MainActivity.class);
                    // A service has no activity task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("from_clipboard", true);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    // Only the first matching URL is sent; any later ones in the same clip are
                    // ignored.
                    return;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(listener);
    }

    @Override
    public void onDestroy() {
        clipboardManager.removePrimaryClipChangedListener(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; the service runs only when started.
        return null;
    }
}
