package app.tabs3;

import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;
import app.tabs2.UrlSource;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Codec to load/read tab entries cached in files in persistent storage.
 */
public class TabFileCodec {

    @Nullable
    public static TabEntry parseEntry(@Nullable String json) {
        if (json == null || json.isEmpty())
            return null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            return entryFromJson(jsonObject);
        } catch (JSONException exception) {
            Timber.e(exception);
            return null;
        }
    }

    /**
     * Requires a non-empty id; any other missing field becomes an empty string or zero, never
     * null.
     */
    @Nullable
    public static TabEntry entryFromJson(@Nullable JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        String id = jsonObject.optString("id");
        if (id.isEmpty())
            return null;

        TabEntry entry = new TabEntry(id);
        entry.setUrl(jsonObject.optString("url"));
        entry.setTitle(jsonObject.optString("title"));
        // A missing filePath yields an empty string, which toSavedTab treats the same as no file.
        entry.setFilePath(jsonObject.optString("filePath"));
        entry.setFlags(jsonObject.optInt("flags"));
        entry.setLastVisitedAt(jsonObject.optLong("lastVisitedAt"));
        return entry;
    }

    /**
     * Loads a Bundle written by writeBundle from the given path. Returns null on an empty path,
     * I/O failure or bad parcel data; those are logged.
     */
    @Nullable
    public static Bundle readBundle(@Nullable String filePath) {
        if (filePath == null || filePath.isEmpty())
            return null;
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            Parcel parcel = Parcel.obtain();
            // The cast assumes the file is under 2 GB, and one read call is expected to fill the
            // buffer.
            int size = (int) fileInputStream.getChannel().size();
            byte[] bytes = new byte[size];
            fileInputStream.read(bytes, 0, size);
            parcel.unmarshall(bytes, 0, size);
            // Unmarshall leaves the position at the end of the data, so it is rewound before
            // readBundle.
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(TabFileCodec.class.getClassLoader());
            if (bundle != null)
                bundle.putAll(bundle);
            parcel.recycle();
            return bundle;
        } catch (IOException | NullPointerException | IllegalStateException | BadParcelableException e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Writes the Bundle as raw Parcel bytes, which is the format readBundle expects. The file is
     * replaced, and an empty path returns false.
     */
    public static boolean writeBundle(@NonNull Bundle bundle, @NonNull String filePath) {
        if (filePath == null || filePath.isEmpty())
            return false;
        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            byte[] bytes = parcel.marshall();
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            // Skipped when write throws, because the catch returns straight away.
            parcel.recycle();
            return true;
        } catch (IOException e) {
            Timber.e(e);
            return false;
        }
    }

    @NonNull
    public static UrlSource toSavedTab(@Nullable TabEntry entry) {
        if (entry == null)
            throw new NullPointerException("entry cannot be null");
        String filePath = entry.getFilePath();
        if (filePath != null && !filePath.isEmpty()) {
            Bundle bundle = readBundle(filePath);
            if (bundle != null)
                return SavedTab.ofBundle(entry.getId(), bundle);
        }
        return SavedTab.create(entry.getId(), entry.getUrl(), entry.getTitle());
    }
}
