/*
 * Gson model wrapping "set". Set is this package's type, because java.util.Set isn't imported.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FFZSet {

    @Expose
    @SerializedName("set")
    public Set set;
}
