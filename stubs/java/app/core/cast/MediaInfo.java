// Stand-in for a cast device (not rebuilt): the media description handed to CastSession's client.
package app.core.cast;

public class MediaInfo {
    public final String url;
    public int streamType;
    public String contentType;
    public int mediaType;
    public String title;
    public String imageUrl;

    MediaInfo(String url) {
        this.url = url;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(String url) {
            media = new MediaInfo(url);
        }

        public Builder setStreamType(int streamType) {
            media.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            media.contentType = contentType;
            return this;
        }

        public Builder setMediaType(int mediaType) {
            media.mediaType = mediaType;
            return this;
        }

        public Builder setTitle(String title) {
            media.title = title;
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            media.imageUrl = imageUrl;
            return this;
        }

        public MediaInfo build() {
            return media;
        }
    }
}
