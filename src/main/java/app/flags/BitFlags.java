/*
 * Holds one int whose bits are separate on/off options; subclasses name each bit by passing a
 * fixed mask to hasFlags and setFlag.
 */
package app.flags;

import app.util.ObjectUtils;

public class BitFlags {
    public int flags;

    public BitFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * True only if every bit of the mask is set: with flags 6, hasFlags(2) is true but hasFlags(3)
     * is false.
     */
    public boolean hasFlags(int i) {
        return (this.flags & i) == i;
    }

    public void setFlag(int i, boolean z) {
        this.flags = z ? this.flags | i : (~i) & this.flags;
    }

    public void setFlags(int i) {
        this.flags = i;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return this.flags == ((BitFlags) o).flags;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(this.flags);
    }
}
