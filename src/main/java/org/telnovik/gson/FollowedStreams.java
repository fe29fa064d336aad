/*
 * Gson model whose "follows" array becomes a list of Follow, each holding a Channel.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowedStreams {

    @Expose
    @SerializedName("follows")
    public List<Follow> follows;
}
