/*
 * Shows the local tracks as "title - singer" rows and plays the tapped one. When the track list is
 * empty it first waits for a media store scan, then fills the list on the main thread.
 */
package net.fennora.carman.ec.music;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.ec.EcManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The local-music page: the local tracks, "title - singer"; a tap plays one.
 */
public class LocalMusicActivity extends BaseActivity {
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("本地音乐");
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        // The row position is the track index, because show() builds the rows in the same order as
        // getTracks().
        list.setOnItemClickListener((parent, view, position, id) -> EcManager.getMusicControlManager().play(position));
        setContentView(list);
        MusicControlManager manager = EcManager.getMusicControlManager();
        // An empty list means no scan yet or no tracks found, so a scan runs and show() runs once
        // it ends.
        if (manager.getTracks().isEmpty()) {
            manager.loadTracks(this::show);
        } else {
            show();
        }
    }

    private void show() {
        List<String> rows = new ArrayList<>();
        for (MusicInfo info : EcManager.getMusicControlManager().getTracks()) {
            rows.add(info.getTitle() + " - " + info.getSinger());
        }
        // Rows are replaced rather than added to, so a later call does not duplicate entries.
        mAdapter.clear();
        mAdapter.addAll(rows);
    }
}
