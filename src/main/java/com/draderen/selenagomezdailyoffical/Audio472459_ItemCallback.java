/*
 * Takes the outcome of one item's dialog. Results go through Audio472459.onItemResult with the
 * item captured at construction, and confirmed typed text is stored in the activity's lastInput.
 */
package com.draderen.selenagomezdailyoffical;

import android.content.DialogInterface;

final class Audio472459_ItemCallback implements ItemDialogs.ItemCallback {
  final Audio472459 activity;
  final AudioItem item;

  Audio472459_ItemCallback(Audio472459 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result) {
    Audio472459.onItemResult(this.activity, this.item, result);
  }

  @Override
  public final void onInput(String text, int which) {
    // Only the neutral and positive buttons store the text; other buttons are ignored.
    switch (which) {
      case DialogInterface.BUTTON_NEUTRAL:
      case DialogInterface.BUTTON_POSITIVE:
        // Each confirmed input overwrites the previous value.
        this.activity.lastInput = text;
        break;
    }
  }
}
