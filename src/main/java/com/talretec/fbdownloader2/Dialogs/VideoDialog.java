/*
 * Shows a video's thumbnail, description and two download options, then passes the chosen URL back
 * through OnUrlSelectedListener. onCreateDialog reads the video, a source URL and an optional
 * "method" flag from the arguments. It then starts background tasks for the thumbnail and the file
 * size and, unless the flag is present, a page scrape for more links. When the scrape finds links,
 * analyseHtml points downloadUrl and the second panel at the first one and fetches its size. Each
 * download handler sets videoChosen before dismissing, which keeps onDismiss and onCancel from
 * reporting a cancel.
 */
package com.talretec.fbdownloader2.Dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VideoDialog extends DialogFragment  {



    /**
     * Read from the "video" argument in onCreateDialog; every click handler and task uses it after
     * that.
     */
    Video video ;
    ImageView iv;
    TextView size ;
    TextView size2;
    LinearLayout download_btn2;
    /**
     * Set by each download handler just before dismiss(), so the dismiss that follows is not
     * reported as a cancel.
     */
    boolean videoChosen = false ;
    /**
     * True when the arguments hold a "method" key at all, whatever its value. In that case no
     * links are scraped and the second panel is hidden.
     */
    boolean method = false ;
    OnUrlSelectedListener listener;
    String tweetUrl ;


    private static final String TAG = VideoDialog.class.getSimpleName() ;

    /**
     * Filled by analyseHtml, which clears it on each parse; only the first entry is used.
     */
    List<Links> links = new ArrayList<>();
    /**
     * Becomes video.getUrl() in onCreateDialog and is replaced by the first scraped link when one
     * is found. The download and play buttons read it when clicked, so they follow the latest
     * value.
     */
    private String downloadUrl = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        video  = (Video) getArguments().getSerializable("video");
        tweetUrl = getArguments().getString("tweeturl");
        if(getArguments().containsKey("method")){
            method = true ;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view =  inflater.inflate(R.layout.instagram_vid_info_dialog , null) ;

        iv  = (ImageView) view.findViewById(R.id.video_image_view);
        TextView desc_tv = (TextView) view.findViewById(R.id.instagram_vid_desc_tv);
        TextView ext = (TextView) view.findViewById(R.id.ext_tv);
        size = (TextView) view.findViewById(R.id.size_tv);
        TextView quality = (TextView) view.findViewById(R.id.quality_tv);

        TextView ext2 = (TextView) view.findViewById(R.id.ext2_tv);
        size2 = (TextView) view.findViewById(R.id.size2_tv);
        TextView quality2 = (TextView) view.findViewById(R.id.quality2_tv);

        LinearLayout download_btn = (LinearLayout) view.findViewById(R.id.downloadButtonPanel);
        download_btn2 = (LinearLayout) view.findViewById(R.id.downloadButtonPanel2);

        Button playButton =(Button)view.findViewById(R.id.dialog_play_1);
        Button downloadButton =(Button)view.findViewById(R.id.dialog_download_1);

        // The first panel always sends the video's own URL, not downloadUrl.
        download_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    videoChosen = true;
                    listener.onUrlSelected(video.getUrl(), "mp4", video);
                    dismiss();
                }
            }
        });


        // Without an image URL, a frame is pulled from the video itself off the main thread.
        if(video.getImage_url() != null && !video.getImage_url().isEmpty()){
            Picasso.with(getActivity()).load(video.getImage_url()).into(iv);
        }else{
            new getThumbAsyncTask().execute(video.getUrl());
        }

        if( !method){
            fetchDownloadLinks(tweetUrl);
        }else {
            download_btn2.setVisibility(View.GONE);
        }

        desc_tv.setText(video.getDescription());
        desc_tv.setMovementMethod(new ScrollingMovementMethod());

        ext.setText("mp4");
        size.setText("...");

        ext2.setText("mp4");
        size2.setText("...");

        // The size of the video's own URL fills the first size label; a malformed URL leaves it at
        // "...".
        try {
            new getSizeTask().execute(new URL(video.getUrl()));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        downloadUrl = video.getUrl();


        quality.setVisibility(View.GONE);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    videoChosen = true;
                    listener.onUrlSelected(downloadUrl, "mp4",video);
                    dismiss();

                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(getActivity(),VideoPlayer.class);
                intent.putExtra("uri",downloadUrl);
                intent.putExtra("type","view");
                startActivity(intent);
            }
        });

        builder.setView(view);

        // Returns a plain Dialog holding the inflated view, with no title bar and a transparent
        // window, so only the layout's own background shows.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        return dialog ;

    }

    public void setListener(OnUrlSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Both callbacks report onCancel to the listener only when no download was chosen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null && !videoChosen) {
            listener.onCancel();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null && !videoChosen) {
            listener.onCancel();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    /**
     * Grabs a frame from the video URL with MediaMetadataRetriever. Any failure yields null, and
     * the image view keeps what it had.
     */
    class getThumbAsyncTask extends AsyncTask<String,Void,Bitmap> {

        Bitmap bitmap = null;

        @Override
        protected Bitmap doInBackground(String...urls) {

            MediaMetadataRetriever mMMR = null;
            try {
                mMMR = new MediaMetadataRetriever();
                // From API 14 the overload that takes request headers is used, which accepts
                // network URLs; here the header map is empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mMMR.setDataSource(urls[0], new HashMap<String, String>());
                } else {
                    mMMR.setDataSource(urls[0]);
                }
                bitmap = mMMR.getFrameAtTime();

            } catch (Exception e ) {
                e.printStackTrace();
            }finally {
                // The retriever is released whether or not the frame was read.
                if (mMMR !=null)
                    try { mMMR.release(); } catch (IOException e) { e.printStackTrace(); }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitmap !=null){
                iv.setImageBitmap(bitmap);
            }
            super.onPostExecute(bitmap);
        }
    }


    /**
     * Sends the same HEAD request as getSizeTask, but for the first scraped link, and writes to
     * the second size label.
     */
    class getSizeTask2 extends AsyncTask<URL, Void, Integer>{

        @Override
        protected Integer doInBackground(URL... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) params[0].openConnection();
                conn.setRequestMethod("HEAD");
                conn.getInputStream();
                return conn.getContentLength();
            } catch (IOException e) {
                return -1;
            }
            finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer size) {

            if(size2 != null){
                size2.setText(size>0?Utility.getStringByteSize(size) : "unkown size");
            }
        }
    }

    /**
     * Sends a HEAD request so that only headers come back, and returns the Content-Length. An
     * IOException gives -1, as does a length the server does not send.
     */
    class getSizeTask extends AsyncTask<URL, Void, Integer>{

        @Override
        protected Integer doInBackground(URL... params) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) params[0].openConnection();
                conn.setRequestMethod("HEAD");
                conn.getInputStream();
                return conn.getContentLength();
            } catch (IOException e) {
                return -1;
            }
            finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {

            if(size != null){
                // Only positive sizes are formatted; -1 or 0 shows the unknown-size text.
                size.setText(integer>0?Utility.getStringByteSize(integer) : "unkown size");
            }
        }
    }


    /**
     * This dialog calls only the three-argument onUrlSelected, always with "mp4", and onCancel.
     */
    public interface OnUrlSelectedListener {
        void onUrlSelected(String url, String extention, Video videoItem);

        void onUrlSelected(String url);

        void onCancel();
    }

    // Collects the twitter download links found in the fetched page and wires the second download button to the first one.
    private void analyseHtml(Document document) {
        Element element = null;
        Iterator<Attribute> attributes = null;
        Elements elements_a = new Elements();
        // Scans every element and checks each attribute's value. An element is added once per
        // matching attribute, so an element with two matching values appears twice.
        Iterator<Element> elements_list = document.getAllElements().iterator();
        while (elements_list.hasNext()) {
            element = elements_list.next();
            attributes = element.attributes().iterator();
            while (attributes.hasNext()) {
                Attribute attr = attributes.next();
                if (attr.getValue().contains("twitter|mp4") || attr.getValue().contains("twitter|m3u8")) {
                    elements_a.add(element);
                }

            }
        }
        links.clear();
        Iterator<Element> iterator = elements_a.iterator();
        while (iterator.hasNext()) {
            Element itm = iterator.next();
            Links link = new Links();
            // A data-event of "download from twitter|mp4|720p" becomes "mp4 720p": the prefix is
            // dropped, then each remaining bar turns into a space.
            link.setName(itm.attr("data-event").replace("download from twitter|", "").replace("|", " "));
            link.setUrl(itm.attr("href"));
            Log.w(TAG, "analyseHtml: " + itm.attr("data-event") + "    " + itm.attr("href"));
            this.links.add(link);
        }
        if (this.links.size() > 0) {
            Log.i("url2", this.links.get(0).getUrl());
            Log.i("url2", this.links.get(0).getName());

            try {
                // The first link wins. It replaces the URL used by the download and play buttons
                // and is what the second panel sends.
                downloadUrl = this.links.get(0).getUrl();

                download_btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null){
                            videoChosen = true;
                            listener.onUrlSelected(downloadUrl, "mp4",video);
                            dismiss();

                        }
                    }
                });

                new getSizeTask2().execute(new URL(this.links.get(0).getUrl()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }





    /**
     * Downloads the page for the given URL from a service whose base address can be overridden
     * with the savedeo_url system property, waiting up to 10 seconds. On failure the document is
     * null and nothing is parsed.
     */
    private void fetchDownloadLinks(String url) {
        new AsyncTask<String, Integer, Document>() {
            @Override
            protected Document doInBackground(String... params) {
                Document doc = null;
                try {
                    doc = Jsoup.connect(System.getProperty("savedeo_url", "https://savedeo.com/download?url=") + params[0]).timeout(10000).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return doc;
            }

            @Override
            protected void onPostExecute(Document result) {
                super.onPostExecute(result);

                if (result != null) {
                    analyseHtml(result);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute(url);
    }

    /**
     * Name and URL of one scraped download option.
     */
    class Links {
        String name;
        String url;

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
