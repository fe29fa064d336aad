/*
 * Reacts to a pick in the quality dialog by requesting the current channel's user record, with a
 * LogoCallback carrying the picked index. The dialog closes in every case, including when no
 * stream is current.
 */
package org.telnovik.view.activity;

import android.content.DialogInterface;

import app.net.api.HttpRequests;

class QualityClickListener implements DialogInterface.OnClickListener {

    final QualityDialogTask dialogTask;

    QualityClickListener(QualityDialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    public void onClick(DialogInterface dialog, int which) {
        try {
            if (MainActivity.getCurrentStream(dialogTask.playlistCallback.activity) != null) {
                HttpRequests.requestUsers(MainActivity.getCurrentStream(dialogTask.playlistCallback.activity).getChannel().getName(), new LogoCallback(this, which), dialogTask.playlistCallback.activity);
            }
            dialog.dismiss();
        } catch (IndexOutOfBoundsException e) {
            dialog.dismiss();
        }
    }
}
