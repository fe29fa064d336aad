/*
 * Maps a reply's _total count and streams list; total is a primitive long, so a missing key gives
 * 0.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchTopStreams {


    @Expose
    @SerializedName("_total")
    public long total;

    @Expose
    @SerializedName("streams")
    public List<Stream> streams = null;


}
