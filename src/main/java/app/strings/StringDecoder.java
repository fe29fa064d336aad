/*
 * Rebuilds a string from three tables of char-packed blocks. An offset entry gives each string's
 * start in an index table, and each index entry picks one character from a character table.
 * Decoding string n reads offsets n and n+1, so the offset table needs one more entry than there
 * are strings.
 */
package app.strings;

public class StringDecoder {

    public static final String[] charBlocks = new String[]{""};

    public static final String[] indexBlocks = new String[]{""};

    public static final String[] offsetBlocks = new String[]{""};

    // Offsets are stored as pairs of chars (low word, high word); a string spans from its offset to the next one.
    public static String decodeString(int stringIndex) {
        // Offset blocks hold 4096 entries each; string 5000 is entry 904 of block 1.
        int offsetBlockIndex = stringIndex / 4096;
        int offsetIndexInBlock = stringIndex % 4096;

        int nextStringIndex = (stringIndex + 1);
        int nextOffsetBlockIndex = nextStringIndex / 4096;
        int nextOffsetIndexInBlock = nextStringIndex % 4096;

        String currentOffsetBlock = offsetBlocks[offsetBlockIndex];
        String nextOffsetBlock = offsetBlocks[nextOffsetBlockIndex];

        char lowWord = currentOffsetBlock.charAt(2 * offsetIndexInBlock);
        char highWord = currentOffsetBlock.charAt(2 * offsetIndexInBlock + 1);
        int index = (lowWord) | ((highWord) << 16);

        char lowWord1 = nextOffsetBlock.charAt(2 * nextOffsetIndexInBlock);
        char highWord1 = nextOffsetBlock.charAt(2 * nextOffsetIndexInBlock + 1);
        int nextIndex = (lowWord1) | ((highWord1) << 16);

        // Length is the gap between consecutive offsets, so equal offsets give an empty string.
        char[] decodedString = new char[nextIndex - index];
        for (int i = 0; i < decodedString.length; i++) {
            int charIndex = index + i;
            int indexBlockIndex = charIndex / 8192;
            int offsetIndexInIndexBlock = charIndex % 8192;
            // Each index entry is a single char, so it can address at most 65536 characters, the
            // first eight char blocks.
            int hWord = indexBlocks[indexBlockIndex].charAt(offsetIndexInIndexBlock);
            charIndex = hWord;
            int charBlockIndex = charIndex / 8192;
            int offsetIndexInCharBlock = charIndex % 8192;
            decodedString[i] = charBlocks[charBlockIndex].charAt(offsetIndexInCharBlock);
        }
        return new String(decodedString);
    }
}
