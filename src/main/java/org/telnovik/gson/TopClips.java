/*
 * Holds one reply's Clip objects together with the _cursor string returned alongside them.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TopClips {

    @Expose
    @SerializedName("_cursor")
    public String cursor;

    @Expose
    @SerializedName("clips")
    public List<Clip> clips = null;

}
