/*
 * Casts the picked quality with the channel logo as its image. It reaches its data through the
 * same chain as LogoFailureTask and differs from it only by setImageUrl.
 */
package org.telnovik.view.activity;

import app.core.cast.MediaInfo;

class LogoSuccessTask implements Runnable {

    private final LogoCallback logoCallback;
    private final String logoUrl;

    public LogoSuccessTask(LogoCallback logoCallback, String logoUrl) {
        this.logoCallback = logoCallback;
        this.logoUrl = logoUrl;
    }

    @Override
    public void run() {
        try {
            // The stream, content and media types match LogoFailureTask, so both paths load the
            // same kind of item.
            MediaInfo media = new MediaInfo.Builder((String) logoCallback.clickListener.dialogTask.qualities.get(logoCallback.qualityIndex))
                    .setStreamType(2)
                    .setContentType("video/mpeg")
                    .setMediaType(1)
                    .setTitle(MainActivity.getCurrentStream(logoCallback.clickListener.dialogTask.playlistCallback.activity).getTitle())
                    .setImageUrl(logoUrl)
                    .build();

            // Without an active cast session the media is built but not loaded.
            if (MainActivity.getCastSession(logoCallback.clickListener.dialogTask.playlistCallback.activity) != null) {
                MainActivity.getCastSession(logoCallback.clickListener.dialogTask.playlistCallback.activity).getMediaClient().load(media);
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
    }
}
