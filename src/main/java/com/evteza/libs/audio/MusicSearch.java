/*
 * Lists the device's music files through MediaStore as Song objects, and formats durations for
 * display. Only rows flagged as music are read, ordered by title.
 */
package com.evteza.libs.audio;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the audio files on the device through MediaStore.
 */
public class MusicSearch {
    public static List<Song> getMusicData(Context ctx) {
        List<Song> list = new ArrayList<>();
        // IS_MUSIC != 0 drops audio that MediaStore does not mark as music; the rows are sorted by
        // TITLE.
        Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        // A null cursor gives an empty list instead of an exception.
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                Song s = new Song();
                s.song = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                s.singer = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                s.path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // MediaStore gives DURATION in milliseconds, which is the unit formatTime expects.
                s.duration = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                s.size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                list.add(s);
            }
        } finally {
            // In finally so the cursor is closed even when getColumnIndexOrThrow throws partway.
            c.close();
        }
        return list;
    }

    /**
     * Milliseconds as mm:ss.
     */
    public static String formatTime(int durationMs) {
        // Integer division drops leftover milliseconds: 185500 ms gives 185 s, shown as "03:05".
        // Minutes are not capped at 59, so 6000000 ms gives "100:00".
        int seconds = durationMs / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
