package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchGame {

    /**
     * No args constructor for use in serialization
     */
    public SearchGame() {
    }

    /**
     * This is null, not an empty list, when the response has no "games" key.
     */
    @SerializedName("games")
    @Expose
    public List<Game> games = null;

}
