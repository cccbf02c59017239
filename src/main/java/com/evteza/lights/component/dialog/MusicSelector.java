/*
 * Dialog that lists the device's .mp3 songs as MusicItem rows and returns the chosen one through
 * OnMusicSelectListener. onCreate inflates the layout, builds the rows in initialView, and only
 * then wires the buttons in initListener, which needs the views found there. Rows report their
 * checks through chooseMusic, which keeps lastItem as the single current choice.
 */
package com.evteza.lights.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteza.libs.XApp;
import com.evteza.libs.XLog;
import com.evteza.libs.audio.MusicSearch;
import com.evteza.libs.audio.Song;
import com.evteza.lights.R;
import com.evteza.lights.component.card.MusicItem;

import java.util.List;

public class MusicSelector extends Dialog implements View.OnClickListener {
    public  interface  OnMusicSelectListener{
        void onMusicSelect(Song _song);
    }
    public static String tag = "MusicSelector";


    public List<Song> songs;

    LinearLayout mainContainer;
    TextView btn_confirm;
    TextView btn_cancel;
    Context mContext;
    ImageView icon_close;
    MusicItem lastItem;

    OnMusicSelectListener cb;
    public MusicSelector(Context context,OnMusicSelectListener _cb) {
        super(context);
        mContext = context;
        cb=_cb;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(View.inflate(getContext(), R.layout.dialog_music_selector, null));
        initialView();
        initListener();
    }

    public void initialView() {
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        songs = MusicSearch.getMusicData(XApp.self());

        icon_close = (ImageView) findViewById(R.id.icon_close);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_confirm = (TextView) findViewById(R.id.btn_confirm);
        if(songs!=null&&songs.size()>0){
            int cnt = 0;
            for(Song s:songs){
                if(!s.path.endsWith(".mp3"))continue;
                // cnt counts only .mp3 entries and is raised before the check, so the 256th match
                // returns at once and at most 255 rows are added.
                if(++cnt>=256)return;
                XLog.d(tag,s.toString());
                MusicItem item = new MusicItem(getContext(),this,s);
                mainContainer.addView(item);
            }
        }

    }


    /**
     * A different card unchecks the previous row; null, sent when a row is unchecked, clears the
     * choice. Example: A checked, then B gives lastItem B with A unchecked; unchecking B gives
     * null.
     */
    public void chooseMusic(MusicItem card){
        if(lastItem!=null&&lastItem!=card)lastItem.unChecked();
        lastItem = card;
    }

    public void initListener() {

        icon_close.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm:
                // With nothing chosen, confirm does nothing and the dialog stays open; otherwise
                // the listener gets the song and execution falls through to cancel().
                if(lastItem==null)return;

                cb.onMusicSelect(lastItem.song);
            case R.id.btn_cancel:
            case R.id.icon_close:
                cancel();
                break;
            default:break;
        }
    }



}
