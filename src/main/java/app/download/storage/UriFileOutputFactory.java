package app.download.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Opens plain files addressed by a uri string such as a file: uri; only the uri path is used.
 */
public class UriFileOutputFactory implements OutputFactory {

    @Override
    public SeekableOutput create(String uri) throws IOException {
        if (uri == null || uri.isEmpty()){
            throw new IllegalArgumentException("File uri can not be null or empty");
        }

        // A bare path with no scheme also parses, and its path is that same string.
        final Uri u = Uri.parse(uri);
        if (u == null || u.getPath() == null){
            throw new IllegalArgumentException("Invalid uri string");
        }

        return FileOutput.open(new File(u.getPath()));
    }
}
