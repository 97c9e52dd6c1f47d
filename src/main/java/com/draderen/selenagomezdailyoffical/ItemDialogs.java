/*
 * Builds and shows one AlertDialog that combines the action list with an editable title field and
 * three buttons, all reporting to a single callback. A list tap maps to an ItemResult by position.
 * A button tap passes the field's current text together with the button id, so the caller decides
 * what each button means.
 */
package com.draderen.selenagomezdailyoffical;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The item dialog of a track: its actions as a list, and a text field that holds its title,
 * confirmed with the positive or neutral button or dropped with the negative one.
 */
final class ItemDialogs {
    interface ItemCallback {
        void onResult(ItemResult result);

        /** which is the DialogInterface button that was clicked. */
        void onInput(String text, int which);
    }

    private ItemDialogs() {
    }

    static AlertDialog show(Context context, AudioItem item, final ItemCallback callback) {
        // Labels are built in values() order, so list position i is results[i], and reordering the
        // enum reorders the list.
        final ItemResult[] results = ItemResult.values();
        String[] labels = new String[results.length];
        for (int i = 0; i < results.length; i++)
            labels[i] = context.getString(results[i].label);
        final EditText input = new EditText(context);
        input.setText(item.title);
        // One listener serves all three buttons, and which tells them apart as BUTTON_POSITIVE,
        // BUTTON_NEUTRAL or BUTTON_NEGATIVE. The text is read at click time, so it includes the
        // user's edits; even the negative button passes it.
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onInput(input.getText().toString(), which);
            }
        };
        return new AlertDialog.Builder(context)
                .setTitle(item.title)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onResult(results[which]);
                    }
                })
                .setView(input)
                .setPositiveButton(android.R.string.ok, buttons)
                .setNeutralButton(R.string.keep, buttons)
                .setNegativeButton(android.R.string.cancel, buttons)
                .show();
    }
}
