/*
 * Holds a track's name, singer, size, file path and duration; toString formats four of them for
 * logging.
 */
package com.evteza.libs.audio;

public class Song {
    public String song;//歌曲名称
    public String singer;//歌手
    public long size;//长度
    public String path;//文件路径
    public int duration;

    @Override
    public String toString() {
        return String.format("Name:%s,singer:%s,Duration:%d,path:%s", song, singer, duration, path);
    }
}
