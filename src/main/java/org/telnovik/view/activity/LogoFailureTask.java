/*
 * Casts the picked quality without cover art, used when the logo request failed. It reaches the
 * URL list, activity and cast session through LogoCallback, QualityClickListener and
 * QualityDialogTask.
 */
package org.telnovik.view.activity;

import app.core.cast.MediaInfo;

class LogoFailureTask implements Runnable {

    private final LogoCallback logoCallback;

    public LogoFailureTask(LogoCallback logoCallback) {
        this.logoCallback = logoCallback;
    }

    @Override
    public void run() {
        try {
            // The picked index selects from the dialog task's URL list. An out-of-range index is
            // caught below, so nothing is loaded.
            MediaInfo media = new MediaInfo.Builder((String) logoCallback.clickListener.dialogTask.qualities.get(logoCallback.qualityIndex))
                    .setStreamType(2)
                    .setContentType("video/mpeg")
                    .setMediaType(1)
                    .setTitle(MainActivity.getCurrentStream(logoCallback.clickListener.dialogTask.playlistCallback.activity).getTitle())
                    .build();

            if (MainActivity.getCastSession(logoCallback.clickListener.dialogTask.playlistCallback.activity) != null) {
                MainActivity.getCastSession(logoCallback.clickListener.dialogTask.playlistCallback.activity).getMediaClient().load(media);
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
    }
}
