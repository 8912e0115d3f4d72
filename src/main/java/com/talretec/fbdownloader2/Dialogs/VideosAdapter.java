/*
 * Feeds a list with one row per download link, built at construction by flattening every video's
 * link list in video order. getView reuses the row view when one is passed in and fills quality
 * and extension from the link. It compares with the previous row to decide whether this link
 * starts a new video.
 */
package com.talretec.fbdownloader2.Dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talretec.fbdownloader2.R;
import com.talretec.fbdownloader2.model.Video;
import com.talretec.fbdownloader2.model.VideoLink;

import java.util.ArrayList;
import java.util.List;

// One row a link; the first link of each video also shows that video's thumbnail and title
class VideosAdapter extends BaseAdapter {
    Context context;
    List<VideoLink> links = new ArrayList<>();

    /**
     * The links are gathered once, so links added to a video later do not reach the adapter.
     */
    VideosAdapter(Context context, List<Video> videos) {
        this.context = context;
        for (Video video : videos) {
            links.addAll(video.getVideoLinks());
        }
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public VideoLink getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.video_link_item, parent, false);
        }
        VideoLink link = getItem(position);
        Video video = link.getParent_vid();
        // Parent videos are compared by reference. For video A with two links followed by B with
        // one, rows 0 and 2 start a video and row 1 does not.
        boolean first = position == 0 || getItem(position - 1).getParent_vid() != video;
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.video_image_view);
        TextView title = (TextView) convertView.findViewById(R.id.instagram_vid_title_tv);
        thumbnail.setVisibility(first ? View.VISIBLE : View.GONE);
        title.setVisibility(first ? View.VISIBLE : View.GONE);
        // The title text is set even when hidden, so a reused row always carries the current
        // video's title.
        title.setText(video.getTitle());
        // The image loads only on a first row with a non-empty image URL, with a placeholder shown
        // until Picasso delivers it.
        if (first && video.getImage_url() != null && !video.getImage_url().isEmpty()) {
            Picasso.with(context).load(video.getImage_url()).placeholder(R.drawable.video_placeholder).into(thumbnail);
        }
        ((TextView) convertView.findViewById(R.id.quality_tv)).setText(link.getResolution());
        ((TextView) convertView.findViewById(R.id.ext_tv)).setText(link.getExt());
        return convertView;
    }
}
