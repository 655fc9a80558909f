/*
 * Turns a content URI string into a ContentOutput. Null, empty or pathless strings are rejected
 * with IllegalArgumentException before the ContentResolver is asked to open anything.
 */
package app.download.storage;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;

public class ContentUriOutputFactory implements OutputFactory {

    public Context context;

    public ContentUriOutputFactory(Context context){
        // Only the application context is kept, so the factory does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
    }

    @Override
    public SeekableOutput create(String uri) throws FileNotFoundException {
        if (uri == null || uri.isEmpty()){
            throw new IllegalArgumentException("File uri can not be null or empty");
        }

        final Uri u = Uri.parse(uri);
        if (u == null || u.getPath() == null){
            throw new IllegalArgumentException("Invalid uri string");
        }

        return ContentOutput.open(context.getContentResolver(), u);
    }
}
