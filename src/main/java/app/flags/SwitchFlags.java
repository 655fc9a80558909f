/*
 * Names bit 1 of a BitFlags as a single on/off switch.
 */
package app.flags;

public class SwitchFlags extends BitFlags {
    public boolean isSwitchOn() {
        return hasFlags(1);
    }

    public void setSwitchOn(boolean z) {
        setFlag(1, z);
    }

    public SwitchFlags(int i) {
        super(i);
    }
}
