/*
 * Wraps the flag integer in BitFlags; isOff is just the negation of hasFlags(1).
 */
package app.features;

import app.flags.BitFlags;

public class FeatureState extends BitFlags {
    public FeatureState(int flags) {
        super(flags);
    }
    public boolean isOff(){
        return !hasFlags(1);
    }
}
