/*
 * Pairs an integer code with an optional message as an immutable value. The shared EMPTY instance
 * has code 0 and no message, and it is reachable statically or through the Companion. Equality and
 * hashing use both fields.
 */
package app.browser.url;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class WriteResult {

    public static final Companion Companion = new Companion(null);

    /**
     * getEmpty returns this one instance rather than building a new one on each call.
     */
    public static final WriteResult EMPTY = new WriteResult(0, null);

    public final int code;
    public final String message;

    public WriteResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Bit 2 of i replaces message with null, and code is kept either way.
     */
    public /* synthetic */ WriteResult(int code, String message, int i, DefaultConstructorMarker f_2Var) {
        this(code, (i & 2) != 0 ? null : message);
    }

    public static final WriteResult getEmpty() {
        return EMPTY;
    }

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker f_2Var) {
            this();
        }

        /**
         * Delegates to the static getEmpty, so both paths return the same EMPTY object.
         */
        public final WriteResult getEmpty() {
            return WriteResult.getEmpty();
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WriteResult)) {
            return false;
        }
        WriteResult writeResult = (WriteResult) other;
        if (this.code != writeResult.code) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, writeResult.message)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int hash = this.code * 31;
        String str = this.message;
        // A null message adds 0, so EMPTY hashes to 0.
        return hash + (str != null ? str.hashCode() : 0);
    }

    public String toString() {
        // The text is labeled Error for every code, EMPTY included.
        return "Error(code=" + this.code + ", message=" + this.message + ")";
    }
}
