/*
 * Names the three lowest bits of a BitFlags, 1, 2 and 4; each setter changes only its own bit.
 */
package app.flags;

public class ToggleFlags extends BitFlags {
    public boolean isFilled() {
        return hasFlags(1);
    }

    public boolean isOpaque() {
        return hasFlags(2);
    }

    public boolean isOutlined() {
        return hasFlags(4);
    }

    public void setFilled(boolean z) {
        setFlag(1, z);
    }

    public void setOpaque(boolean z) {
        setFlag(2, z);
    }

    public void setOutlined(boolean z) {
        setFlag(4, z);
    }

    public ToggleFlags(int i) {
        super(i);
    }
}
