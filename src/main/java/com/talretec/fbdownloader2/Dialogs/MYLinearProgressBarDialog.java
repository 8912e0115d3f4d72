/*
 * Shows a dialog with a rounded-corner horizontal bar that fills by itself from 0 to 100, one step
 * every 300 ms, about 30 seconds in all, without tracking any real work. show() adds the fragment
 * through the activity's fragment manager and starts the timed loop. onCreateDialog builds the bar
 * that the loop writes into, and dismiss() stops the loop. Only the constructor that takes an
 * activity creates the shared Handler.
 */
package com.talretec.fbdownloader2.Dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.talretec.fbdownloader2.R;

public class MYLinearProgressBarDialog  extends DialogFragment {

    int progress =0;
    RoundCornerProgressBar progress1;
    Handler handler;
    AppCompatActivity context;

    public MYLinearProgressBarDialog() {
    }

    /**
     * Keeps the activity for show() and dismiss(). setRetainInstance keeps this instance, with its
     * handler and count, across configuration changes.
     */
    @SuppressLint("ValidFragment")
    public MYLinearProgressBarDialog(AppCompatActivity context ) {
        super();
        handler = new Handler();
        this.context = context ;
        setRetainInstance(true);
    }

    /**
     * Does nothing when there is no activity, the activity is finishing, or the fragment is
     * already added. A second call therefore does not restart the bar.
     */
    public void show(){
        if (context!=null&&!context.isFinishing()&&!isAdded()){
            FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
            ft.add(this, "");
            ft.commitAllowingStateLoss();
            startProgress();
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.horizontal_progress_bar, null);
        progress1 = (RoundCornerProgressBar) view.findViewById(R.id.progress_1);
        progress1.setProgressColor(getResources().getColor(R.color.colorPrimary));
        progress1.setProgressBackgroundColor(Color.parseColor("#eaeaea"));
        progress1.setMax(100);
        builder.setView(view);
        return builder.create();
    }


    /**
     * Resets the count and posts the first step at once. The runnable writes to progress1, which
     * onCreateDialog assigns.
     */
    private void startProgress() {
        progress = 0;
        handler.post(runnable);
    }

    /**
     * Shows the value first and then counts up and reposts itself. Each of 0, 1, … 100 is shown
     * once, so the 101st run, at 100, ends the loop.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            progress1.setProgress(progress);
            if (progress != 100) {
                progress++;
                handler.postDelayed(runnable, 300);
            } else {
                handler.removeCallbacks(runnable);
            }
        }
    };


    @Override
    public void dismiss(){
        if (context != null && !context.isFinishing())
        {
            handler.removeCallbacks(runnable);
            super.dismissAllowingStateLoss();
        }

    }
}
