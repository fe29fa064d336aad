/*
 * Converts between the two forms by removing every "#" and, for keys, lower-casing and adding one
 * back, so "#Foo" and "Foo" both key as "#foo".
 */
package app.ui.theme;

/**
 * Channel names in their two forms: the chat key "#name" in lower case, and the bare name.
 */
public class ChannelKeys
{
    public static String keyOf(String name)
    {
        return "#" + name.replace("#", "").toLowerCase();
    }

    public static String channelKey(String name)
    {
        return keyOf(name);
    }

    /**
     * The bare name of a channel key, so "#foo" gives "foo".
     */
    public static String encode(String channel)
    {
        // Keeps the case, and null passes through, whereas keyOf needs a non-null name.
        return channel == null ? null : channel.replace("#", "");
    }

    public static String displayName(String name)
    {
        return encode(name);
    }
}
