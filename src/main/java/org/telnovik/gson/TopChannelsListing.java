/*
 * Holds a listing's _total count and streams list; total is a nullable Long, left null when
 * absent.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TopChannelsListing {

    @SerializedName("_total")
    public Long total;
    @SerializedName("streams")
    @Expose
    public List<Stream> streams = null;

}
