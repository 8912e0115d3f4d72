/*
 * Builds a dialog with no title bar from the "videos" list in its arguments, shown through
 * VideosAdapter in the ListView of the full_video_dialog layout. A tapped row's VideoLink supplies
 * the URL, the extension and the parent Video to the listener held by VideoDialog, and the dialog
 * then closes.
 */
package com.talretec.fbdownloader2.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talretec.fbdownloader2.R;
import com.talretec.fbdownloader2.model.Video;
import com.talretec.fbdownloader2.model.VideoLink;

import java.util.ArrayList;

// Lists every link of the videos that the downloader API found; a tap hands the link to the listener
public class FullVideoDialog extends VideoDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast relies on the caller storing an ArrayList<Video> under "videos".
        ArrayList<Video> videos = (ArrayList<Video>) getArguments().getSerializable("videos");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.full_video_dialog, null);
        final VideosAdapter adapter = new VideosAdapter(getActivity(), videos);
        ListView list = (ListView) view.findViewById(R.id.videos_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With no listener set, a tap does nothing and the dialog stays open.
                if (listener != null) {
                    VideoLink link = adapter.getItem(position);
                    // videoChosen is set only on this path, ahead of both the callback and the
                    // dismiss.
                    videoChosen = true;
                    listener.onUrlSelected(link.getUrl(), link.getExt(), link.getParent_vid());
                    dismiss();
                }
            }
        });

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }
}
