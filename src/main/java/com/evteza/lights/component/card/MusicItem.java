/*
 * One selectable song row for MusicSelector: it inflates the row layout and shows the song name
 * and formatted duration. On each click it tells the selector whether this row is now checked, so
 * the selector can keep a single checked row.
 */
package com.evteza.lights.component.card;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evteza.libs.audio.MusicSearch;
import com.evteza.libs.audio.Song;
import com.evteza.lights.R;
import com.evteza.lights.component.dialog.MusicSelector;

//btn:CheckBox
public class MusicItem extends RelativeLayout implements View.OnClickListener {
    protected Context mContext;
    protected View mContentView;
    TextView mName;
    TextView mDuration;
    TextView mSinger;
    CheckBox mChoose;
    public Song song;
    MusicSelector selector;
    public MusicItem(Context context, MusicSelector _selector , Song _song) {
        super(context);
        mContext = context;
        mContentView = inflate(getContext(), R.layout.card_music_item, this);
        song = _song;
        selector = _selector;
        mName = (TextView) findViewById(R.id.tv_name);
        mDuration = (TextView) findViewById(R.id.tv_duration);
        mChoose = (CheckBox) findViewById(R.id.cb_choose);
        mName.setText(song.song);

        mDuration.setText(MusicSearch.formatTime(song.duration));
        mChoose.setOnClickListener(this);
        mName.setOnClickListener(this);

    }

    /**
     * MusicSelector calls this when another row becomes the choice; setChecked only changes the
     * box and does not call this row's click listener.
     */
    public void unChecked(){
        mChoose.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the checkbox has already toggled it, so only a tap on the name toggles it
            // here; both paths then report the new state to the selector.
            case R.id.tv_name:
                mChoose.setChecked(!mChoose.isChecked());
                break;
            default:break;
        }
        if(mChoose.isChecked()) selector.chooseMusic(this);
        else selector.chooseMusic(null);
    }

}
