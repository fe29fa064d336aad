package org.telnovik.gson;

/**
 * Video keeps "fps" unexposed and nothing reads it, so no key is mapped here.
 */
public class Fps {
}
