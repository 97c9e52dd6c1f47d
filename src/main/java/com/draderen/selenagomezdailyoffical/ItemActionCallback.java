package com.draderen.selenagomezdailyoffical;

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
	public final void onInput(String positiveButtonString, int positiveButtonAction) {
		// Only actions -3 and -1 store the button text. Any other action leaves dialogButtonText
		// as it was.
		if ((positiveButtonAction == -3) ||
			(positiveButtonAction == -1)) {
			
			audio.dialogButtonText = positiveButtonString;
		}
	}
}
