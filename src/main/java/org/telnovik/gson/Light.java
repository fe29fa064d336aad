/*
 * Reads the static and animated child objects; the field _static carries the JSON key static,
 * because static is a Java keyword.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Light {

    @SerializedName("static")
    @Expose
    public Static_ _static;
    @SerializedName("animated")
    @Expose
    public Animated_ animated;

}
