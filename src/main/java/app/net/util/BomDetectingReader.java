/*
 * Wraps an input stream in a character reader whose charset comes from a leading byte order mark
 * when one is present, and from the given default otherwise. The constructor peeks at up to four
 * bytes through a pushback stream, picks an encoding, and pushes back any bytes that follow the
 * mark. It then builds the InputStreamReader that read and close delegate to.
 */
package app.net.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class BomDetectingReader extends Reader {
    public final InputStreamReader reader;
    /**
     * Holds the default passed in, not the charset actually detected.
     */
    public final String encoding;

    public BomDetectingReader(InputStream in, String defaultEncoding) throws IOException {
        encoding = defaultEncoding;

        // the maximum BOM marker size is 4 bytes
        byte bom[] = new byte[4];
        String useEncoding;
        PushbackInputStream pin = new PushbackInputStream(in, bom.length);
        // A short or empty stream can return fewer than four bytes or -1; slots it does not fill
        // stay zero.
        int read = pin.read(bom, 0, bom.length);
        int n = read;

        // check the BOM bytes
        if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
            useEncoding = "UTF-8";
            n -= 3;
        } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
            useEncoding = "UTF-16BE";
            n -= 2;
        } else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == (byte) 0x00 && bom[3] == (byte) 0x00) {
            useEncoding = "UTF-32LE";
            n -= 4;
        } else if (bom[0] == (byte) 0x00 && bom[1] == (byte) 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
            useEncoding = "UTF-32BE";
            n -= 4;
        } else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
            useEncoding = "UTF-16LE";
            n -= 2;
        } else {
            // BOM marker was not found
            useEncoding = encoding;
        }

        // unread the bytes read past the BOM
        if (n > 0) {
            // Example: a full 4-byte read that starts with the 3-byte UTF-8 mark leaves n = 1, so
            // only the byte at index 3 is pushed back for the reader.
            pin.unread(bom, read - n, n);
        } else if (n < -1) {
            // no unread is needed
            pin.unread(bom, 0, 0);
        }

        // fall back to the platform default encoding when none is known
        reader = useEncoding == null ? new InputStreamReader(pin) : new InputStreamReader(pin, useEncoding);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }
}
