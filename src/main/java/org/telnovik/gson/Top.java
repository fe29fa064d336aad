/*
 * Pairs a Game with channel and viewer counts; only game carries @Expose, so an expose-only Gson
 * drops both counts.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Top {
    @Expose
    @SerializedName("game")
    public Game game;
    @SerializedName("channels")
    public Long channels;
    @SerializedName("viewers")
    public Long viewers;
}
