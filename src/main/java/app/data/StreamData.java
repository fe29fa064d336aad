/*
 * Immutable holder filled once at construction; the channel name is wrapped in the nested Channel
 * type, and null values pass through unchecked.
 */
package app.data;

/**
 * The stream shown in the chat screen: its playlist URL, its title and its channel.
 */
public class StreamData {
    private final String playlistUrl;
    private final String title;
    private final Channel channel;

    public StreamData(String playlistUrl, String title, String channelName) {
        this.playlistUrl = playlistUrl;
        this.title = title;
        // Built once here, so every getChannel call returns the same Channel instance.
        this.channel = new Channel(channelName);
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public String getTitle() {
        return title;
    }

    public Channel getChannel() {
        return channel;
    }

    public static class Channel {
        private final String name;

        public Channel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
