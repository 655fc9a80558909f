/*
 * Holds a section's id and title together with one item's index in it and the section's size,
 * which isFirst and isLast compare.
 */
package app.ui.list;

public class SectionInfo {
    
    public int id;
    public String title;

    public int position;
    public int size;
    
    /**
     * Arguments come as size then position, the reverse of the field order; swapping them silently
     * changes what isFirst and isLast report.
     */
    public SectionInfo(int id, String title, int size, int position) {
        this.id = id;
        this.title = title;
        this.size = size;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFirst() {
        return position == 0;
    }
    
    public boolean isLast() {
        return position == size - 1;
    }

    @Override
    public String toString() {
        return "SectionInfo{" +
            "id=" + id +
            ", title='" + title + '\'' +
            ", itemPosition=" + position +
            ", size=" + size +
            '}';
    }
}
