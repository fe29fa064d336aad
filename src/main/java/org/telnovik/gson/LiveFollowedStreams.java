/*
 * Wraps a reply's streams array as Stream objects; the list stays null when that key is absent.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveFollowedStreams {

    @Expose
    @SerializedName("streams")
    public List<Stream> streams = null;

}
