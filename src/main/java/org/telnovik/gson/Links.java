/*
 * Declares no fields, so Gson ignores every key of any JSON object read into it.
 */
package org.telnovik.gson;

public class Links {
}
