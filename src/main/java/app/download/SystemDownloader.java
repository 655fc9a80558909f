/*
 * Connects the platform DownloadManager to the app's download list. The ids to show are kept as
 * comma-separated text in ReaderSettings. queryAll reads them with parseIds and turns the matching
 * DownloadManager rows into DownloadInfo objects through buildInfo, while forgetDownload rewrites
 * the text without a given id. Between register and unregister, a content observer and a broadcast
 * receiver pass change and completion events, by id, to the listener given to the constructor.
 */
package app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.flags.ReaderSettings;
import inject.AppComponent2;

import timber.log.Timber;

public class SystemDownloader {
	public static final Uri downloadsUri =
					Uri.parse("content://downloads/my_downloads");
	public final DownloadManager downloadManager;
	public final DownloadListener listener;
	public final ReaderSettings settings;
	/**
	 * The Handler takes the looper of the thread that builds this object, so construction needs a
	 * thread that has one, and onChange runs on that thread.
	 */
	public final ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean b, Uri uri) {
			super.onChange(b, uri);
			// A change reported on the whole collection URI carries no id and is ignored; a last
			// segment that is not a number leaves id at 0, and that change is dropped too.
			if("my_downloads".equals(uri.getLastPathSegment())) {
				return;
			}
			long id = 0;
			try {
				id = ContentUris.parseId(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(0 == id) {
				return;
			}
			if(null != listener) {
				listener.onDownloadChanged(id);
			}
		}
	};

	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(null == intent) {
				return;
			}
			String action = intent.getAction();
			if(null == action) {
				return;
			}

			// Notification clicks are also in the filter but have no effect here; a completion
			// without an id extra reads as 0 and is ignored.
			if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				if(0 == id) {
					return;
				}
				if(null != listener) {
					listener.onDownloadComplete(id);
				}
			}

		}
	};

	public SystemDownloader(Context context, DownloadListener listener) {
		this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		this.settings = AppComponent2.getReaderSettings();
		this.listener = listener;
	}

	public void register(Context context) {
		try {
			context.getContentResolver().registerContentObserver(downloadsUri, true, observer);
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			if(Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(receiver, filter, 2);
			} else {
				context.registerReceiver(receiver, filter);
			}
		} catch (Exception e) {
		}
	}

	public void unregister(Context context) {
		try {
			context.getContentResolver().unregisterContentObserver(observer);
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	/**
	 * Removes every copy of id from the stored list, so "5,7,9" minus 7 becomes "5,9"; the
	 * download is also removed from DownloadManager only when dontKnowFilename is true.
	 */
	public void forgetDownload(long id, boolean dontKnowFilename) {
		if(dontKnowFilename) {
			try {
				downloadManager.remove(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long[] oldIds = parseIds(settings.getDisplayText());
		StringBuilder builder = new StringBuilder();
		boolean append = false;
		for(long item : oldIds) {
			if(item == id) {
				continue;
			}
			if(append) {
				builder.append(',');
			}
			append = true;
			builder.append(item);
		}
		settings.setDisplayText(builder.toString());
	}

	/**
	 * Returns an empty list if anything throws.
	 */
	public List<DownloadInfo> queryAll() {
		try {
			long[] ids = parseIds(settings.getDisplayText());
			Timber.d("queryall: %s", Arrays.toString(ids));
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(ids);
			return toInfoList(downloadManager.query(query));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Text must not be null. Empty pieces become -1, so "" gives [-1] and "5,,7" gives [5,-1,7]; a
	 * piece that is not a number stops parsing and leaves it and every later slot at 0, so "5,x,7"
	 * gives [5,0,0].
	 */
	public final long[] parseIds(String text) {
		String[] parts = text.split(",");
		long[] ids = new long[parts.length];
		try {
			for (int i = 0; i < parts.length; ++i) {
				String item = parts[i];
				if(item.isEmpty()) {
					ids[i] = -1;
				} else {
					ids[i] = Long.parseLong(item);
				}
			}
		} catch (Exception e) {
			return ids;
		}
		return ids;
	}

	/**
	 * Returns null when there is no cursor, no row matches or reading a column throws; once a
	 * cursor is obtained, it is closed on every path.
	 */
	public DownloadInfo queryById(long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor cursor = downloadManager.query(query);
		if (cursor == null) {
			return null;
		}
		try {
			if(!cursor.moveToFirst()) {
				return null;
			}
			return buildInfo(cursor);
		} catch(Exception ex) {
			Timber.w(ex);
			return null;
		} finally {
			cursor.close();
		}
	}

	public final DownloadInfo buildInfo(Cursor cursor) {
		long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
		int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
		String path = null;
		Uri uri;
		if(Build.VERSION.SDK_INT > 23) {
			String uriText = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
			if(null != uriText) {
				path = Uri.parse(uriText).getPath();
			}
		} else {
			path = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
		}
		long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		String url = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
		if(Build.VERSION.SDK_INT >= 24) {
			uri = downloadManager.getUriForDownloadedFile(id);
		} else {
			uri = Uri.parse("file://" + path);
		}
		String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE));
		long updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));

		DownloadInfo info = new DownloadInfo();
		info.setId(id);
		info.setStatus(mapStatus(status));
		info.setDownloadedSize(soFar);
		info.setTotalSize(total);

		// "/sdcard/Download/a.pdf" gives the name "a.pdf" and the dir "/sdcard/Download"; with no
		// separator the whole path is the name, a null path gives a null name, and in both cases
		// the dir is DIRECTORY_DOWNLOADS.
		int pos = path == null ? -1 : path.lastIndexOf(File.separatorChar);
		String filename = pos >= 0 ? path.substring(pos + 1) : path;
		String dirPath = pos >= 0 ? path.substring(0, pos) : Environment.DIRECTORY_DOWNLOADS;

		info.setName(filename);
		info.setPath(dirPath);
		info.setUrl(url);
		info.setFileUri(uri);
		info.setMimeType(mimeType);

		// The last-modified time, in milliseconds, is stored in seconds as both the creation and
		// the update time, so 5123 becomes 5.
		updatedAt /= 1000;
		info.setCreatedAt(updatedAt);
		info.setUpdatedAt(updatedAt);

		return info;
	}

	/**
	 * Keeps the rows built before any row throws, and closes a non-null cursor in every case.
	 */
	public final List<DownloadInfo> toInfoList(Cursor cursor) {
		List<DownloadInfo> infoList = new ArrayList<>();
		if(null == cursor) {
			return infoList;
		}
		try {
			while(cursor.moveToNext()) {
				infoList.add(buildInfo(cursor));
			}
		} catch(Exception ex) {
			Timber.w(ex);
		} finally {
			cursor.close();
		}
		return infoList;
	}

	// maps DownloadManager status codes to the task status values
	public final int mapStatus(int status) {
		// Any other status, failures included, maps to 200.
		switch (status) {
			case DownloadManager.STATUS_PENDING:
				return 90;
			case DownloadManager.STATUS_RUNNING:
				return 92;
			case DownloadManager.STATUS_PAUSED:
				return 80;
			case DownloadManager.STATUS_SUCCESSFUL:
				return 100;
		}
		return 200;
	}

	/**
	 * Called by the observer and the receiver with the DownloadManager id of the download
	 * concerned.
	 */
	public interface DownloadListener{
		void onDownloadComplete(long id);
		void onDownloadChanged(long id);
	}
}
