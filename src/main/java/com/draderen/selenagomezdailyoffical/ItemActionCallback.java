package com.draderen.selenagomezdailyoffical;

import android.content.DialogInterface;

final class ItemActionCallback
implements ItemDialogs.ItemCallback {
	final Audio472461 audio;
	final AudioItem item;

	ItemActionCallback(Audio472461 audio0, AudioItem item0) {
		audio = audio0;
		item = item0;
	}
	@Override
	public final void onResult(ItemResult result) {
		audio.onItemActionSelected(item, result);
	}
	@Override
	public final void onInput(String text, int which) {
		// Only the neutral and positive buttons store the text. Any other button leaves lastInput
		// as it was.
		if ((which == DialogInterface.BUTTON_NEUTRAL) ||
			(which == DialogInterface.BUTTON_POSITIVE)) {
			
			audio.lastInput = text;
		}
	}
}
