package app.chat.emoticon;

/**
 * Holds any value together with an index and a length.
 */
public class ValueWithPosition {

    public Object value;
    public int index;
    public int length;

    public ValueWithPosition(Object img, int index, int length) {
        this.value = img;
        this.index = index;
        this.length = length;
    }
}
