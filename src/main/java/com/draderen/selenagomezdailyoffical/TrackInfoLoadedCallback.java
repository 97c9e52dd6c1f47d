/*
 * Copies a track-info lookup result and the item's title and URL into an Audio472461, then closes
 * its lookup dialog and shows its info dialog.
 */
package com.draderen.selenagomezdailyoffical;

final class TrackInfoLoadedCallback
implements TrackInfoCallback {
	final Audio472461 audio;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio472461 audio0, AudioItem item0) {
		audio = audio0;
		item = item0;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(PlaylistActivity.LOOKUP_DIALOG);
		audio.clearTrackInfo();
		
		audio.infoItemTitle = item.title;
		if (trackInfo != null) {
			audio.infoTrackName = trackInfo.title;
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
		}
		else {
			audio.infoTrackName = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}
		audio.infoComment = "";
		audio.infoItemUrl = item.url;
		audio.updateTrackInfoDialog();
		audio.hasTrackInfo = true;
		audio.setIsInternetSource();
		audio.showDialog(PlaylistActivity.INFO_DIALOG);
	}
}
