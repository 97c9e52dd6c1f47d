/*
 * Gives two playlist screens one set of track info fields and static helpers that act on them.
 * resetTrackInfo empties the fields, bindTrackInfo hands them with their matching labels to
 * bindInfo, and prepareTrackDialog refreshes the views.
 */
package com.draderen.selenagomezdailyoffical;

/**
 * The info fields and steps that Audio471013 and Audio472452 share.
 */
abstract class TrackInfoActivity extends PlaylistActivity {
    /**
     * Label order must match the order of the values passed in bindTrackInfo: title, artist,
     * album, year, comment, description.
     */
    private static final int[] INFO_LABELS = {R.string.label_title, R.string.label_artist, R.string.label_album,
            R.string.label_year, R.string.label_comment, R.string.label_description};
    String lastInput;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoReady;

    TrackInfoActivity(String actionPrefix, String extraPrefix, Class<?> managerClass) {
        super(actionPrefix, extraPrefix, managerClass);
    }

    /**
     * Routes a chosen item action to the screen's own handleItemResult.
     */
    static void onItemResult(TrackInfoActivity audio, AudioItem item, ItemResult result) {
        audio.handleItemResult(item, result);
    }

    /** Clears the info fields. */
    static void resetTrackInfo(TrackInfoActivity audio) {
        audio.infoTitle = audio.infoArtist = audio.infoAlbum = audio.infoYear = "";
        audio.infoComment = audio.infoDescription = "";
        audio.trackInfoReady = false;
    }

    /** Binds the info fields into dialog 2. */
    static void bindTrackInfo(TrackInfoActivity audio) {
        audio.bindInfo(INFO_LABELS, audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoYear,
                audio.infoComment, audio.infoDescription);
    }

    static void prepareTrackDialog(TrackInfoActivity audio) {
        audio.updateViews();
    }
}
