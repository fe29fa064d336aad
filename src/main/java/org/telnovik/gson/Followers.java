/*
 * Gson model of a followers page: the "_total" count plus a "follows" list of Follows, each
 * holding a User.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Followers {

    @Expose
    @SerializedName("_total")
    public long total;
    @Expose
    @SerializedName("follows")
    public List<Follows> follows;
}
