/*
 * Shows a dialog for one or two downloadable versions of a video, passed in as a serialized list
 * under the "videos" argument. For each version it shows a thumbnail, its size in "WxH" form
 * (height first) and a byte size fetched in the background, plus play and download buttons. Play
 * buttons start the VideoPlayer activity. Download buttons report the chosen URL to an
 * OnUrlSelectedListener and close the dialog. The videoChosen flag, set before dismissing, decides
 * whether closing the dialog also reports a cancellation to that listener.
 */
package com.talretec.fbdownloader2.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talretec.fbdownloader2.R;
import com.talretec.fbdownloader2.Utility;
import com.talretec.fbdownloader2.model.Video;
import com.talretec.fbdownloader2.model.VideoPlayer;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class WebVideoDialog extends DialogFragment {

    /**
     * Entry 0 is read unconditionally, so the list needs at least one element. Entry 1, when
     * present, supplies the title, description, thumbnail URL and the second download panel.
     */
    ArrayList<Video> videos;

    OnUrlSelectedListener listener;
    String url;
    String id;
    /**
     * Set just before a download tap dismisses the dialog, so onCancel and onDismiss skip
     * listener.onCancel() for that close.
     */
    boolean videoChosen = false;

    ImageView iv;
    ImageView play1 ;
    ImageView play2 ;
    ImageView download1 ;
    ImageView download2 ;
    ImageView close_btn;

    /**
     * Fields rather than locals because the size tasks' onPostExecute writes into them after
     * onCreateDialog has returned.
     */
    TextView size2;
    TextView size;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Throws if no arguments were set; a missing or empty "videos" list fails at the first
        // get(0) below.
        videos = (ArrayList<Video>) getArguments().getSerializable("videos");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with a null parent because the AlertDialog, not a view hierarchy, hosts this
        // layout.
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.facebook_vid_info_dialog, null);

        iv = (ImageView) view.findViewById(R.id.video_image_view);
        play1 = (ImageView) view.findViewById(R.id.dialog_play_1);
        play2 = (ImageView) view.findViewById(R.id.dialog_play_native);
        download1 = (ImageView) view.findViewById(R.id.dialog_download_1);
        download2 = (ImageView) view.findViewById(R.id.dialog_download_native);
        close_btn = (ImageView) view.findViewById(R.id.dialog_close_btn);

        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing goes through onDismiss, which reports a cancel because videoChosen is
                // still false.
                dismiss();
            }
        });

        // With a second video use its thumbnail URL, otherwise grab a frame from the first video
        if(videos.size() >1) {
            Picasso.with(getActivity()).load(Uri.parse(videos.get(1).getImage_url())).placeholder(R.drawable.video_placeholder).error(R.drawable.video_placeholder).into(iv);
        }else{
            // Runs off the main thread because pulling a frame may open the remote video.
            new getThumbAsyncTask().execute(videos.get(0).getUrl());
        }

        final TextView title_tv = (TextView) view.findViewById(R.id.instagram_vid_title_tv);
        final TextView desc_tv = (TextView) view.findViewById(R.id.instagram_vid_desc_tv);
        TextView type = (TextView) view.findViewById(R.id.ext_tv);
        size = (TextView) view.findViewById(R.id.size_tv);
        TextView quality = (TextView) view.findViewById(R.id.quality_tv);

        LinearLayout download_btn = (LinearLayout) view.findViewById(R.id.downloadButtonPanel);
        final Button button = (Button) view.findViewById(R.id.cancel_btn);

        play1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player gets the stream URL under "uri" and the fixed mode "view"; the dialog
                // stays open behind it.
                Intent i = new Intent(getActivity(), VideoPlayer.class);
                i.putExtra("uri",videos.get(0).getUrl());
                i.putExtra("type","view");
                startActivity(i);
            }
        });

        download1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    // The flag must be set before dismiss(), since onDismiss reads it
                    // synchronously to decide whether to report a cancel.
                    videoChosen = true;
                    listener.onUrlSelected(videos.get(0).getUrl(),videos.get(0).getTitle());
                    dismiss();
                }
            }
        });


        // With a single video the title and description views keep whatever the layout defines.
        if(videos.size() >1) {

            title_tv.setText(videos.get(1).getTitle());
            desc_tv.setText(videos.get(1).getDescription());
            desc_tv.setMovementMethod(new ScrollingMovementMethod());

        }


            type.setText("mp4");
            size.setText("...");
        // The size label shows "..." until getSizeTask finishes; if the URL cannot be parsed, no
        // task runs and "..." stays.
        try {new getSizeTask().execute(new URL(videos.get(0).getUrl()));} catch (MalformedURLException e) {e.printStackTrace();}
          // Height is written first, so a video with height 720 and width 1280 shows "720x1280".
          quality.setText(videos.get(0).getHeight()+"x"+videos.get(0).getWidth());


        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    videoChosen = true;
                    // This panel reports video 0 with a fixed title string instead of the video's
                    // own title.
                    listener.onUrlSelected(videos.get(0).getUrl(), "فيديو");
                    dismiss();
                }
            }
        });

        if(videos.size() >1){
            LinearLayout download_btn_2 = (LinearLayout) view.findViewById(R.id.nativedownloadButtonPanel);
            // The second panel is made visible only here, when a second entry exists.
            download_btn_2.setVisibility(View.VISIBLE);
            TextView type_2 = (TextView) view.findViewById(R.id.native_ext_tv);
            size2 = (TextView) view.findViewById(R.id.native_size_tv);
            TextView quality_2 = (TextView) view.findViewById(R.id.native_quality_tv);

            play2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), VideoPlayer.class);
                    i.putExtra("uri",videos.get(1).getUrl());
                    i.putExtra("type","view");
                    startActivity(i);
                }
            });

            type_2.setText("mp4");
            quality_2.setText(videos.get(1).getHeight()+"x"+videos.get(1).getWidth());
            size2.setText("...");

            // A separate task class is used so its result lands in size2 rather than size.
            try {new getSizeTask2().execute(new URL(videos.get(1).getUrl()));} catch (MalformedURLException e) {e.printStackTrace();}

            download2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        videoChosen = true;
                        listener.onUrlSelected(videos.get(1).getUrl(), videos.get(1).getTitle());
                        dismiss();
                    }
                }
            });
        }

        builder.setView(view);
        return builder.create();
    }


    /**
     * Without a listener, download taps do nothing and leave the dialog open.
     */
    public void setListener(OnUrlSelectedListener listener){
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports cancellation only when no download was picked; super is called last.
        if(listener != null && !videoChosen) listener.onCancel();

        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also runs after dismiss() from the close button and the download handlers, so
        // videoChosen is what separates a download from an abandoned dialog.
        if(listener != null && !videoChosen) listener.onCancel();

        super.onDismiss(dialog);
    }

    /**
     * Synchronous twin of getThumbAsyncTask: it returns the frame from getFrameAtTime() with no
     * time argument. Any exception is rethrown as a Throwable carrying the original message. The
     * declared Throwable also covers release() in the finally block.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath)
            throws Throwable
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try
        {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            // The overload taking a header map, here empty, exists from ICE_CREAM_SANDWICH on and
            // is the one used for remote URLs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
            else
                mediaMetadataRetriever.setDataSource(videoPath);
            bitmap = mediaMetadataRetriever.getFrameAtTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)"+ e.getMessage());

        }
        finally
        {
            if (mediaMetadataRetriever != null)
            {
                mediaMetadataRetriever.release();
            }
        }
        return bitmap;
    }

    /**
     * Unlike the static helper it swallows errors and yields null, so a failed extraction leaves
     * the placeholder image in place.
     */
    class getThumbAsyncTask extends AsyncTask<String, Void, Bitmap>{
        Bitmap bitmap = null;
        @Override
        protected Bitmap doInBackground(String... strings) {
            MediaMetadataRetriever mediaMetadataRetriever = null;
            try
            {
                mediaMetadataRetriever = new MediaMetadataRetriever();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    mediaMetadataRetriever.setDataSource(strings[0], new HashMap<String, String>());
                else
                    mediaMetadataRetriever.setDataSource(strings[0]);
                bitmap = mediaMetadataRetriever.getFrameAtTime();
            }
            catch (Exception e)
            {
                e.printStackTrace();


            }
            finally
            {
                if (mediaMetadataRetriever != null)
                {
                    // The catch is needed because release() is declared to throw IOException.
                    try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null frame is ignored so the current image is not cleared.
            if(bitmap != null){
                iv.setImageBitmap(bitmap);
            }

            super.onPostExecute(bitmap);
        }
    }

    // Reads the file size from a HEAD request's Content-Length
    class getSizeTask extends AsyncTask<URL, Void, Integer>{

        @Override
        protected Integer doInBackground(URL... urls) {
            HttpURLConnection con = null;
            try{
                con = (HttpURLConnection)urls[0].openConnection();
                // HEAD asks only for headers, so no video bytes are downloaded; getInputStream()
                // is what actually sends the request.
                con.setRequestMethod("HEAD");
                con.getInputStream();
                // getContentLength() gives -1 when the header is absent or the value does not fit
                // in an int.
                return con.getContentLength();
            }
            catch (IOException e){
                // Network failure uses the same -1 as a missing header, so both show the
                // unknown-size text.
                return -1;
            }
            finally {
                con.disconnect();
            }

        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Any value of zero or less, such as -1 or a Content-Length of 0, shows the fallback
            // text; 2048 would go to Utility.getStringByteSize.
            if(size != null)
            size.setText(integer >0 ? Utility.getStringByteSize(integer) : "unkown size");

        }
    }

    /**
     * Same HEAD request as getSizeTask, but its result is written to the second panel's label.
     */
    class getSizeTask2 extends AsyncTask<URL, Void, Integer>{

        @Override
        protected Integer doInBackground(URL... urls) {
            HttpURLConnection con = null;
            try{
                con = (HttpURLConnection)urls[0].openConnection();
                con.setRequestMethod("HEAD");
                con.getInputStream();
                return con.getContentLength();
            }
            catch (IOException e){
                return -1;
            }
            finally {
                con.disconnect();
            }

        }

        @Override
        protected void onPostExecute(Integer integer) {
            if(size2 != null)
                size2.setText(integer >0 ? Utility.getStringByteSize(integer) : "unkown size");

        }
    }


    /**
     * The three download handlers call the two-argument onUrlSelected; onCancel fires when the
     * dialog closes without a download being chosen.
     */
    public interface OnUrlSelectedListener{
        public void onUrlSelected(String url, String title);
        public void onUrlSelected(String url);
        public void onCancel();
    }

}
