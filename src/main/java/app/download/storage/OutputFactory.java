/*
 * Creates a SeekableOutput for a path or URI string given by the caller.
 */
package app.download.storage;

import java.io.IOException;

public interface OutputFactory {
    SeekableOutput create(String path) throws IOException;
}
