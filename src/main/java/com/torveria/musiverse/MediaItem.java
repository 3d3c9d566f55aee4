/*
 * Plain holder for one track's artist, title, file path, duration and id, taken as given by the
 * constructor.
 */
package com.torveria.musiverse;

class MediaItem {
    public MediaItem(String artist, String title, String path, long duration, long id) {
        Artist = artist;
        Title = title;
        Path = path;
        Duration = duration;
        Id = id;
    }

    String Artist;
    String Title;
    String Path;
    long Duration;
    long Id;
}
