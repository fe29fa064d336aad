/*
 * Gson model of a game: its name, plus the "box" object parsed as a Logo.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Game {

    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("box")
    public Logo box;
}
