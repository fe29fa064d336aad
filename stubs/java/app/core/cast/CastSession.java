// Stand-in for a cast device (not rebuilt): it only keeps what it was asked to load.
package app.core.cast;

public class CastSession {
    private final MediaClient mediaClient = new MediaClient();

    public MediaClient getMediaClient() {
        return mediaClient;
    }

    public static class MediaClient {
        public MediaInfo loaded;

        public void load(MediaInfo media) {
            loaded = media;
        }
    }
}
