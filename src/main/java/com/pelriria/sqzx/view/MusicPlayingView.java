/*
 * Displays the current track's cover, title, singer, play state and source icon, and reports taps
 * to one listener. setMusicInfo stores the track, and the prev, play/pause and next buttons pass
 * that track's getSources() value to the listener. Those three buttons therefore do nothing until
 * setMusicInfo has been called once. A tap on the root layout goes to toMusicPageClick whether or
 * not a track is set.
 */
package com.pelriria.sqzx.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelriria.sqzx.R;

import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.music.MusicInfo;

public class MusicPlayingView extends FrameLayout {
    private OnActionListener mListener;
    private ImageView vIcon;
    private TextView vTitle;
    private TextView vName;
    private Button vPrev;
    private Button vPlayOrPause;
    private Button vNext;
    private ImageView vSources;
    private View vRoot;
    /**
     * Last track given to setMusicInfo. It is null until then, and the three control handlers
     * check for that before calling back.
     */
    private MusicInfo mCurrentMusicInfo;

    public MusicPlayingView(@NonNull Context context) {
        this(context, null);
    }

    public MusicPlayingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicPlayingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_music_playing, this);
        vRoot = findViewById(R.id.cl_root);

        vIcon = findViewById(R.id.iv_icon);
        vTitle = findViewById(R.id.tv_title);
        vName = findViewById(R.id.tv_name);

        vPrev = findViewById(R.id.btn_pre);
        vPlayOrPause = findViewById(R.id.btn_play);
        vNext = findViewById(R.id.btn_next);

        vSources = findViewById(R.id.iv_sources);

        vRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.toMusicPageClick();
                }
            }
        });

        vPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mCurrentMusicInfo != null) {
                    mListener.onPrevClick(mCurrentMusicInfo.getSources());
                }
            }
        });

        vPlayOrPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mCurrentMusicInfo != null) {
                    mListener.onPlayOrPauseClick(mCurrentMusicInfo.getSources());
                }
            }
        });

        vNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && mCurrentMusicInfo != null) {
                    mListener.onNextClick(mCurrentMusicInfo.getSources());
                }
            }
        });
    }

    /**
     * musicInfo must not be null because it is dereferenced at once. isPlaying only picks the
     * button label, which shows the action a tap would request: "暂停" (pause) while playing and
     * "播放" (play) otherwise.
     */
    public void setMusicInfo(MusicInfo musicInfo, boolean isPlaying) {
        mCurrentMusicInfo = musicInfo;
        Bitmap bitmap = musicInfo.getCoverBitmap(getContext());
        if (bitmap != null) {
            vIcon.setImageBitmap(bitmap);
        } else {
            // A transparent drawable replaces any earlier cover, so a track without artwork does
            // not keep showing the previous one.
            vIcon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        vTitle.setText(musicInfo.getTitle());
        vName.setText(musicInfo.getSinger());

        if (isPlaying) {
            vPlayOrPause.setText("暂停");
        } else {
            vPlayOrPause.setText("播放");
        }

        // The source icon comes from the shared music control manager, looked up by the track's
        // sources string.
        Bitmap sourceBitmap = EcManager
                .getMusicControlManager()
                .getSourceBitmap(musicInfo.getSources());

        // With no bitmap for the source, the previous icon stays, unlike the cover, which is
        // cleared.
        if (sourceBitmap != null) {
            vSources.setImageBitmap(sourceBitmap);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public interface OnActionListener {
        void onPrevClick(String sources);
        void onPlayOrPauseClick(String sources);
        void onNextClick(String sources);
        void toMusicPageClick();
    }
}
