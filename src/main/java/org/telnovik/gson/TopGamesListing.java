/*
 * Maps the _total count and the top array, where each entry is a Top pairing a game with its
 * counts.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TopGamesListing {

    @SerializedName("_total")
    public Long total;


    @SerializedName("top")
    @Expose
    public List<Top> top = null;


}
