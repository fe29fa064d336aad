/*
 * Holds channels and games lists of untyped entries plus an emoticonSet string.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Restrictions {

    @SerializedName("channels")
    @Expose
    public List<Object> channels = new ArrayList<Object>();
    @SerializedName("games")
    @Expose
    public List<Object> games = new ArrayList<Object>();
    @SerializedName("emoticonSet")
    @Expose
    public String emoticonSet;

}
