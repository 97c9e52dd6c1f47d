package com.draderen.selenagomezdailyoffical;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {
	final Audio472461 audio;

	TrackInfoErrorRunnable(Audio472461 audio0) {
		audio = audio0;
	}
	/**
	 * Removes dialog 3 and reports the failure with a long toast.
	 */
	public final void run() {
		audio.removeDialog(3);
		Toast
			.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
			.show();
	}
}
