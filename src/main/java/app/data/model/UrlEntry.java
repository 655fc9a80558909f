package app.data.model;

import app.browser.url.UrlHelper;

import java.util.Locale;

/**
 * Holds a piece of URL text together with bit flags and a host range taken from UrlHelper, and
 * records the current time whenever the text is set.
 */
public class UrlEntry {
    public String text;
    /**
     * Bit 1 marks primary and bit 2 marks a known host; bits are only ever added with OR.
     */
    public int flags = 0;
    public int[] ranges = null;
    public long timestamp = 0L;

    public UrlEntry(final String text, final boolean isPrimary, final boolean isKnownHost) {
        setText(text);
        setPrimary(isPrimary);
        if (isKnownHost) {
            // setText may already have set this bit from the host's top-level domain.
            flags |= 2;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getHost() {
        // Returns the lowercase text from ranges[0] up to ranges[1], or "" when the range is
        // missing or out of order. Example: ranges {4, 11} give characters 4 to 10.
        return ranges != null && ranges.length >= 2 && ranges[1] >= ranges[0] && ranges[0] >= 0 ? text.substring(ranges[0], ranges[1]).toLowerCase(Locale.ROOT) : "";
    }

    public String getText() {
        return text;
    }

    public boolean isPrimary() {
        return (flags & 1) == 1;
    }

    public boolean isKnownHost() {
        return (flags & 2) == 2;
    }

    public final void setPrimary(final boolean isPrimary) {
        // ORs in 0 for false, so this can set the primary bit but never clears it.
        flags |= isPrimary ? 1 : 0;
    }

    public void setText(final String text) {
        this.text = text;
        final UrlHelper urlHelper = UrlHelper.instance;
        // ranges must be assigned before getHost is called on the last line, since getHost reads
        // them.
        ranges = urlHelper.getExtensionRange(text);
        timestamp = System.currentTimeMillis();
        // Only adds bit 2; setting new text never clears a known-host bit left over from earlier
        // text.
        flags |= urlHelper.isKnownTopLevelDomain(getHost()) ? 2 : 0;
    }
}
