/*
 * Drives the real MainActivity under Robolectric against two local servers and dumps what a user
 * would see as indented text. start() wires the servers in through system properties, builds the
 * activity and prints it. When the url property is given, it types the link, clicks, and pumps the
 * main looper until the activity's isProccessing flag drops, then prints again. The print
 * overloads share no state: one walks a view tree, the other adds the newest dialog, toast and
 * started activity.
 */
package com.talretec.fbdownloader2;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.DownloaderApi;
import servers.Savedeo;

import static org.robolectric.Shadows.shadowOf;

// The start: runs the app in its host, Robolectric, and prints the main screen.
// mvn -q test -Dtest=Start [-Durl=LINK] types LINK, presses button1 and prints the screen again.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Each server binds port 0, so the OS picks a free port. The properties are set before the
        // activity is built, so anything that reads them during setup already sees the local
        // addresses.
        System.setProperty("api_url", "http://127.0.0.1:" + DownloaderApi.start().getAddress().getPort() + "/api/dl/");
        System.setProperty("savedeo_url", "http://127.0.0.1:" + Savedeo.start().getAddress().getPort() + "/download?url=");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity);
        String url = System.getProperty("url");
        if (url != null) {
            System.out.println("\n> typing " + url + " and pressing button1\n");
            ((EditText) activity.findViewById(R.id.editText)).setText(url);
            activity.findViewById(R.id.button1).performClick();
            // Waits at most 1400 passes of 50 ms, about 70 seconds. Each pass runs what background
            // work posted to the main looper, which is how isProccessing can change, and the loop
            // ends early once the flag is false.
            for (int i = 0; i < 1400 && activity.isProccessing; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // One more idle runs callbacks posted after the flag cleared, so the final print shows
            // the finished screen.
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
        }
    }

    static void print(MainActivity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
        // Only the latest dialog is printed, and only while it is still showing; a dismissed one
        // is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // peek leaves the intent queued, unlike getNextStartedActivity, so printing twice does not
        // consume it.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("== started: " + started.getComponent().getShortClassName() + " " + started.getExtras());
        }
    }

    /**
     * Invisible and gone views return before their children are visited, so whole hidden subtrees
     * are left out.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Resource ids are positive and NO_ID is -1, so only views with an id get a prefix,
            // e.g. "button1: " followed by the button's text; buttons and edit texts pass the
            // TextView check too.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
            System.out.println(indent + id + ((TextView) view).getText());
        }
        // Adapter views print one block per adapter row, each built fresh with a null convertView
        // and indented two more spaces. Their own child views are not walked, because the
        // ViewGroup branch is an else-if.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "row " + i + ":");
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            // Plain view groups recurse at the same indent, so layout nesting adds no indentation.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
