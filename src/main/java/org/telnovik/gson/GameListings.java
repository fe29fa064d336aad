/*
 * Gson model of a stream listing page: the "_total" count plus a "streams" list of Stream.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GameListings {

    @Expose
    @SerializedName("_total")
    public long total;
    @Expose
    @SerializedName("streams")
    public List<Stream> streams;
}
