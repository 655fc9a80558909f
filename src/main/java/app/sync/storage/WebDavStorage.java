/*
 * Implements sync storage over WebDAV through a Sardine client built on OkHttp, using basic or
 * digest authentication. Each remote file name maps to a local cached copy in the temp directory
 * and to a SyncingFileIndex entry holding its remote modified time and last sync time. The
 * constructor loads the index map from timestamp.txt, and saveIndex writes it back. upload
 * compares against the cached copy to skip unchanged files, while openInputStream downloads into
 * that same cached copy and reads from it.
 */
package app.sync.storage;

import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;
import com.thegrizzlylabs.sardineandroid.impl.SardineException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;
import app.util2.FileUtils2;
import app.util2.CacheCleaner;
import app.net.util.Md5;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDavStorage implements SyncStorage {

	public final String remoteUrl;
	public final Sardine client;
	public final String tempDirectory;
	/**
	 * Normalized path with no leading slash and a trailing slash unless empty; names are joined
	 * onto remoteUrl only, and basePath is just returned by getPath.
	 */
	public final String basePath;

	public final String storageId;
	/**
	 * Keyed by remote file name; loadIndex fills it, and getFileIndex adds an entry on every miss.
	 */
	public final Map<String, SyncingFileIndex> fileIndexes;

	public WebDavStorage(String id, WebDavConfig webDavConfig, String tempDirectory) {
		if (id == null)
			throw new NullPointerException("id == null");

		if (webDavConfig == null)
			throw new NullPointerException("webDavConfig == null");

		if (tempDirectory == null)
			throw new NullPointerException("tempDirectory == null");

		// fileIndexes must be assigned before loadIndex, which puts entries into it and also
		// creates the temp directory through getTimestampFile.
		this.storageId = id;
		this.tempDirectory = tempDirectory;
		this.fileIndexes = new HashMap<>();

		loadIndex();

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		Credentials credential = new Credentials(webDavConfig.getUser(), webDavConfig.getPassword());
		// Digest mode wraps the authenticator in a caching decorator backed by a concurrent map;
		// otherwise basic credentials are used.
		if (webDavConfig.isDigestAuth()) {
			Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
			DigestAuthenticator authenticator = new DigestAuthenticator(credential);
			CachingAuthenticatorDecorator authInterceptor = new CachingAuthenticatorDecorator(authenticator, authCache);
			builder.authenticator(authInterceptor);
		} else {
			BasicAuthenticator basic = new BasicAuthenticator(credential);
			builder.authenticator(basic);
		}
		this.client = new OkHttpSardine(builder.build());

		this.remoteUrl = webDavConfig.getUrl();

		// Example: a null or empty path becomes "/Via" and then "Via/"; "/data" becomes "data/";
		// "/" becomes "" and stays empty, because the trailing-slash step needs a non-empty
		// string.
		String path = webDavConfig.getPath();
		if (path == null || path.isEmpty())
			path = "/Via";

		if (path.charAt(0) == '/')
			path = path.substring(1);

		if (path.length() > 0) {
			if (path.charAt(path.length() - 1) != '/') {
				path += '/';
			}
		}

		this.basePath = path;
	}

	/**
	 * Adds a trailing slash so the collection URL ends in '/', then resolves it against remoteUrl.
	 */
	public void createDirectory(String path) throws IOException {
		requireNonEmpty(path);
		if (path.charAt(path.length() - 1) != '/') {
			path += '/';
		}
		String rem = joinPath(this.remoteUrl, path);
		this.client.createDirectory(rem);
	}

	/**
	 * Never returns null: a missing name gets a fresh entry with both times at 0, stored in the
	 * map, so even reads add entries; saveIndex leaves such entries out.
	 */
	public final SyncingFileIndex getFileIndex(String fileName) {
		SyncingFileIndex index = fileIndexes.get(fileName);
		if (index == null) {
			index = new SyncingFileIndex(fileName);
			fileIndexes.put(fileName, index);
		}
		return index;
	}

	@Override
	public boolean deleteTempDirectory() {
		return CacheCleaner.deleteRecursively(new File(tempDirectory));
	}

	/**
	 * Calling this also creates the temp directory if it is absent.
	 */
	public final File getTimestampFile() {
		File tmpDir = new File(tempDirectory);
		FileUtils2.ensureDirectory(tmpDir);

		// The index file sits beside the temp directory, not inside it, so deleteTempDirectory does
		// not delete it.
		return new File(tmpDir.getParentFile(), "timestamp.txt");
	}

	@Override
	public void delete(String fileName, boolean temp) throws IOException {
		File file = getTempFile(fileName, temp);
		if (file.isFile())
			file.delete();
	}

	@Override
	public long getLastSynced(String fileName) {
		// Returns 0 for a name that was never synced, and records an empty entry for it.
		requireNonEmpty(fileName);
		return getFileIndex(fileName).getLastSynced();
	}

	@Override
	public void upload(String fileName, File file, String type, boolean force) throws IOException {
		// The null and missing-file checks run before any network call.
		requireNonEmpty(fileName);

		if (file == null)
			throw new NullPointerException("file == null");

		if (!file.exists())
			throw new FileNotFoundException("File not found at " + file.getAbsolutePath());

		// Skips the upload when not forced and the cached copy from the last upload or download
		// matches the local file; a compare result of -1 is treated as no difference.
		File tempFile = getTempFile(fileName, true);
		if (!force && tempFile.isFile()
				&& FileUtils2.compareFileBytes(tempFile, file) == -1L) {
			Timber.d("no diff for %s", fileName);
			return;
		}

		// Each parent collection must exist before the PUT, so missing folders are created one
		// level at a time.
		ensureParentDirs(fileName);

		String remote = joinPath(this.remoteUrl, fileName);

		Timber.d("put: %s", remote);

		if (type == null) type = "application/octet-stream";

		this.client.put(remote, file, type);

		// The cached copy is refreshed only after the PUT returns, so a failed upload keeps the
		// old copy and the next call compares against it again.
		FileUtils2.copyFile(file, getTempFile(fileName, true));

		// The server's time is read back instead of a local clock; if the listing has no matching
		// entry the time is 0, lastSynced becomes 0 and saveIndex leaves the entry out.
		SyncingFileIndex index = getFileIndex(fileName);
		index.setRemoteModified(fetchRemoteModified(fileName));
		index.updateLastSynced(index.getRemoteModified());
	}

	@Override
	public void saveIndex() {
		// Overwrites timestamp.txt with one JSON object per line and leaves out entries whose
		// times are still 0; I/O errors are only logged, so the caller cannot tell that a save
		// failed.
		File file = getTimestampFile();

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(file));
			for (SyncingFileIndex index : fileIndexes.values()) {
				JSONObject json = index.toJson();
				if (json != null) {
					bw.write(json.toString());
					bw.newLine();
				}
			}
		} catch (IOException e) {
			Timber.w(e);
		} finally {
			try {
				if (bw != null)
					bw.close();
			} catch (IOException e) {
				Timber.w(e);
			}
		}
	}

	@Override
	public File getTempFile(String fileName, boolean remote) throws IOException {
		requireNonEmpty(fileName);
		String hexName = Md5.md5(fileName);
		String tempFileName = hexName + (remote ? "-1" : "-0");
		File file = new File(this.tempDirectory, tempFileName);
		if (!FileUtils2.ensureDirectory(file.getParentFile()))
			throw new IOException("Cannot create temp directory");

		return file;
	}

	/**
	 * Throws NullPointerException for empty text as well as null.
	 */
	public final void requireNonEmpty(String text) {
		if (text == null || text.isEmpty())
			throw new NullPointerException("text == null || text.isEmpty()");
	}

	@Override
	public InputStream openInputStream(String fileName) {
		// checked exceptions are rethrown undeclared
		try {
			requireNonEmpty(fileName);

			// A missing remote file raises FileNotFoundException before any download starts.
			String remote = joinPath(this.remoteUrl, fileName);
			if (!this.client.exists(remote))
				throw new FileNotFoundException("File not found at " + fileName);

			File tempFile = getTempFile(fileName, true);
			// The body is copied in 4096-byte chunks into the "-1" cache file, which also replaces
			// the copy that upload compares against.
			try (BufferedInputStream bis = new BufferedInputStream(client.get(joinPath(this.remoteUrl, fileName)));
				 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile))) {
				byte[] buffer = new byte[4096];
				int length;
				while ((length = bis.read(buffer)) != -1) {
					bos.write(buffer, 0, length);
				}
				bos.flush();
			}

			// The returned stream reads the local copy and the caller must close it; the index is
			// not updated here.
			return new FileInputStream(tempFile);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public String getPath() {
		return basePath;
	}

	@Override
	public long fetchRemoteModified(String fileName) throws IOException {
		// Lists fileName and matches only an entry whose root-stripped path equals fileName
		// exactly; a match also stores the time in the index, and otherwise the method returns 0
		// without touching the index.
		requireNonEmpty(fileName);

		List<RemoteFile> files = listRemoteFiles(fileName);
		for (RemoteFile file : files) {
			if (fileName.equals(file.getName())) {
				SyncingFileIndex index = getFileIndex(file.getName());
				index.setRemoteModified(file.getModified());
				return file.getModified();
			}
		}

		return 0;
	}

	/**
	 * A 405 reply to the existence check is taken to mean the path already exists, so
	 * ensureParentDirs does not try to create it; any other status is rethrown.
	 */
	public boolean remoteExists(String path) throws IOException {
		requireNonEmpty(path);
		try {
			String rem = joinPath(this.remoteUrl, path);
			return this.client.exists(rem);
		} catch (SardineException e) {
			if (e.getStatusCode() != 405)
				throw e;
			return true;
		}
	}

	public final String joinPath(String full, String part) {
		if (part == null || part.isEmpty())
			return full;

		if (part.charAt(0) == '/')
			part = part.substring(1);

		return full + part;
	}

	public List<RemoteFile> listRemoteFiles(String path) throws IOException {
		List<RemoteFile> files = new ArrayList<>();

		String remotePath = joinPath(this.remoteUrl, path);
		List<DavResource> resources = client.list(remotePath);

		int firstSlash = this.remoteUrl.indexOf('/', this.remoteUrl.indexOf("://") + 3);
		String rootPath = firstSlash > 0 ? this.remoteUrl.substring(firstSlash) : null;

		for (DavResource resource : resources) {
			String href = resource.getPath();
			if (rootPath != null && href.startsWith(rootPath)) {
				href = href.substring(rootPath.length());
			}

			Date created = resource.getCreation();
			Date modified = resource.getModified();
			// If one date is missing, the other fills in.
			if (created == null) created = modified;
			else if (modified == null) modified = created;

			// A time missing on both sides becomes 0.
			RemoteFile object = new RemoteFile(href, created == null
					? 0L : created.getTime(), modified == null ? 0L : modified.getTime());
			files.add(object);
		}

		return files;
	}

	/**
	 * Walks each slash: for "a/b/c.txt" it checks "a/" and then "a/b/", creating each one that is
	 * missing, and never the last segment; a name without a slash creates nothing.
	 */
	public final void ensureParentDirs(String fileName) throws IOException {
		if (fileName == null || fileName.isEmpty())
			return;

		int startIndex = fileName.indexOf('/');
		if (startIndex < 0)
			return;

		while (startIndex > 0 && startIndex <= fileName.length()) {
			String ancestor = fileName.substring(0, ++startIndex);
			if (!remoteExists(ancestor))
				createDirectory(ancestor);

			startIndex = fileName.indexOf('/', startIndex);
		}
	}

	/**
	 * Reads one JSON object per line; blank and malformed lines are skipped, and a later line with
	 * the same name replaces an earlier one. A read error keeps whatever entries were loaded
	 * before it.
	 */
	public final void loadIndex() {
		File file = getTimestampFile();
		if (!file.exists()) return;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.isEmpty()) continue;
				try {
					JSONObject json = new JSONObject(line);
					SyncingFileIndex index = SyncingFileIndex.fromJson(json);
					fileIndexes.put(index.getFileName(), index);
				} catch (JSONException e) {
					Timber.w(e);
				}
			}
		} catch (IOException e) {
			Timber.w(e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				Timber.w(e);
			}
		}
	}

	/**
	 * The cast to T is unchecked and erased, so the original throwable is thrown as is; the
	 * RuntimeException return type only lets callers write throw sneakyThrow(e).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * One entry of a remote listing: its path below the account root and its times in
	 * milliseconds (0 when the server gave none).
	 */
	public static class RemoteFile {
		public final String name;
		public final long created;
		public final long modified;

		public RemoteFile(String name, long created, long modified) {
			this.name = name;
			this.created = created;
			this.modified = modified;
		}

		public String getName() {
			return name;
		}

		public long getModified() {
			return modified;
		}
	}
}
