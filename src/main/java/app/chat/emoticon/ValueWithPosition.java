package app.chat.emoticon;

/**
 * Holds any value together with the start and end of the range it covers.
 */
public class ValueWithPosition {

    public Object value;
    public int start;
    public int end;

    public ValueWithPosition(Object value, int start, int end) {
        this.value = value;
        this.start = start;
        this.end = end;
    }
}
