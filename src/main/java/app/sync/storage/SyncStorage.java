package app.sync.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface SyncStorage {

	public boolean deleteTempDirectory();

	public void delete(String fileName, boolean temp) throws IOException;

	public long getLastSynced(String fileName);

	public void upload(String fileName, File file, String type, boolean force) throws IOException;

	public void saveIndex();

	/**
	 * The boolean picks one of two local copies kept per remote file name.
	 */
	public File getTempFile(String fileName, boolean temp) throws IOException;

	public InputStream openInputStream(String fileName);

	public String getPath();

	/**
	 * @param fileName File path on remote storage
	 * @return return last modified timestamp of 'fileName'
	 */
	public long fetchRemoteModified(String fileName) throws IOException;

}
