package com.draderen.selenagomezdailyoffical;

final class ShowTrackInfoRunnable
implements Runnable {
	final Audio472461 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio472461 audio0, AudioItem item0) {
		audio = audio0;
		item = item0;
	}
	/**
	 * Removes dialog 3, then shows dialog 2 with only the item's title and URL and every lookup
	 * field empty.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.setIsInternetSource();
		
		audio.infoItemTitle = item.title;
		audio.infoTrackName = "";
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoComment = "";
		audio.infoItemUrl = item.url;
		audio.updateTrackInfoDialog();
		audio.hasTrackInfo = true;
		audio.showDialog(2);
	}
}
