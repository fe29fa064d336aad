/*
 * Gson model reading the "default_sets" array into defaultSets as a list of Long values.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FFZ {

    @Expose
    @SerializedName("default_sets")
    public List<Long> defaultSets;
}
