/*
 * Holds one track's name, artist, duration in milliseconds, size and path; toString formats all
 * but size.
 */
package com.evteza.lights.music;

public class Song {
    public String song;
    public String singer;
    public int duration;
    public long size;
    public String path;

    @Override
    public String toString() {
        return String.format("Name:%s,singer:%s,Duration:%d,path:%s", song, singer, duration, path);
    }
}
