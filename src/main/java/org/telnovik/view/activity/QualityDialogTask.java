/*
 * Runs on the main thread with the variant URLs from PlaylistCallback. In video mode it offers the
 * quality labels stored on MainActivity as a single-choice dialog; in audio-only mode it just
 * shows a message.
 */
package org.telnovik.view.activity;

import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import lib.ui.toast.MessageToast;

import java.util.ArrayList;

import org.telnovik.R;

class QualityDialogTask implements Runnable {

    final PlaylistCallback playlistCallback;
    final ArrayList qualities;

    public QualityDialogTask(PlaylistCallback playlistCallback, ArrayList qualities) {
        this.playlistCallback = playlistCallback;
        this.qualities = qualities;
    }

    @Override
    public void run() {
        if (!playlistCallback.audioOnly) {
            ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(playlistCallback.activity, android.R.layout.simple_list_item_1, MainActivity.getQualityLabels(playlistCallback.activity));
            // No item starts selected (-1). The picked position later indexes qualities, which
            // works because the labels and URLs were added in step.
            new AlertDialog.Builder(playlistCallback.activity)
                    .setTitle(playlistCallback.activity.getString(R.string.casting_quality))
                    .setSingleChoiceItems(itemsAdapter, -1, new QualityClickListener(this))
                    .show();
        } else {
            try {
                MessageToast.show(playlistCallback.activity.getApplicationContext(), playlistCallback.activity.getApplicationContext().getResources().getString(R.string.previous_casting), Toast.LENGTH_SHORT, 4);
            } catch (Exception ignored) {

            }
        }
    }
}
