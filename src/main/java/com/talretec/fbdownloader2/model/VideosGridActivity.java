/*
 * Reads the public Movies directory once in onCreate and keeps its .mp4 files in two parallel
 * lists: names for a two-column grid of plain text cells and File objects for playback. Tapping a
 * cell sends that file's absolute path as the "uri" extra to VideoPlayer.
 */
package com.talretec.fbdownloader2.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

// The videos downloaded to the public Movies folder; a tap plays one
public class VideosGridActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<File> videos = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        // listFiles gives null when the directory can't be listed; the grid is then empty.
        if (files != null) {
            for (File file : files) {
                // Only the exact lower-case suffix matches, so "clip.MP4" is skipped.
                if (file.getName().endsWith(".mp4")) {
                    videos.add(file);
                    names.add(file.getName());
                }
            }
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(2);
        grid.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(VideosGridActivity.this, VideoPlayer.class);
                // position indexes both lists alike, because each name is added together with its
                // file.
                intent.putExtra("uri", videos.get(position).getAbsolutePath());
                startActivity(intent);
            }
        });
        setContentView(grid);
    }
}
