/*
 * Immutable pair computed by the sectioned adapter for each adapter position; a section of -1
 * means the position lies past every group.
 */
package app.section;

/**
 * Where a row sits: its section and its index inside the section (-1 for the header).
 */
public class SectionPosition
{
    private final int section;
    private final int item;

    public SectionPosition(int section, int item)
    {
        this.section = section;
        this.item = item;
    }

    public int section()
    {
        return section;
    }

    public int item()
    {
        return item;
    }
}
