/*
 * Gson model holding "light" and "dark" objects, mapped to Light and Dark.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Images {

    @Expose
    @SerializedName("light")
    public Light light;
    @Expose
    @SerializedName("dark")
    public Dark dark;
}
