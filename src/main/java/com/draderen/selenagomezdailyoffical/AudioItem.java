/*
 * Plain data for one track, filled and written back by Playlist's loader and expander.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * One track of a playlist.
 */
public class AudioItem {
    int id;
    String url;
    String title;
    String description;
    String type;
    String imageUrl;

    /** The list rows show the title. */
    @Override
    public String toString() {
        return title;
    }
}
