/*
 * Wraps the emoticons array as Emoticon objects; the list is null when the key is absent.
 */
package org.telnovik.gson;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Set {

    @SerializedName("emoticons")
    @Expose
    public List<Emoticon> emoticons = null;

}
