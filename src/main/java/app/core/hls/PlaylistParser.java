/*
 * Serves as the one-shot parser for master playlists and as the factory HLS media sources ask for
 * parsers. Every parse is handed to a fresh library HlsPlaylistParser, so no state is kept between
 * calls.
 */
package app.core.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HLS playlist parser the app reads master playlists with, and the parser factory its HLS
 * media sources take. Parsing is the library's HlsPlaylistParser (a final class, so wrapped).
 */
public class PlaylistParser implements ParsingLoadable.Parser<HlsPlaylist>, HlsPlaylistParserFactory {

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        // The library parser is built without master context and reads the stream as whichever
        // playlist kind it finds.
        return new HlsPlaylistParser().parse(uri, inputStream);
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser() {
        // The no-argument factory form returns this object, so those loads are parsed by parse
        // above.
        return this;
    }

    @Override
    public ParsingLoadable.Parser<HlsPlaylist> createPlaylistParser(HlsMasterPlaylist masterPlaylist, HlsMediaPlaylist previousMediaPlaylist) {
        // Media playlists get a parser built with the master playlist and the last media playlist
        // loaded, so the library can read each refresh in their context.
        return new HlsPlaylistParser(masterPlaylist, previousMediaPlaylist);
    }
}
