/*
 * Produces preview images for content: image and video thumbnails from the MediaStore, and the
 * icon of an APK archive. loadThumbnail picks a path by API level. On Android Q and later it asks
 * the ContentResolver for a thumbnail of the requested size; earlier, it resolves the row id
 * behind the URI and fetches the MINI_KIND thumbnail. Each method returns null rather than
 * throwing when an input or lookup is missing.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Size;

import java.io.IOException;

public class ThumbnailLoader {

  public static Bitmap getImageThumbnail(Context context, Uri uri) {
    if (context == null || uri == null) {
      return null;
    }
    ContentResolver cr = context.getContentResolver();
    if (cr == null) {
      return null;
    }
    // Zero doubles as "not found": a null or empty cursor or a missing _ID column all leave it at
    // 0, which yields null below.
    long imageId = 0L;
    Cursor cursor = cr.query(uri,
      new String[]{ MediaStore.Images.ImageColumns._ID },null, null,
      null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        final int index = cursor.getColumnIndex(
          MediaStore.Images.ImageColumns._ID);
        if (index >= 0) {
          imageId = cursor.getLong(index);
        }
      }
      cursor.close();
    }
    if (imageId <= 0L) {
      return null;
    }
    return MediaStore.Images.Thumbnails.getThumbnail(
      cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
  }

  public static Drawable getApkIcon(Context context, Uri uri) {
    Drawable icon = null;
    ParcelFileDescriptor fd = null;
    try {
      PackageManager pm = context.getPackageManager();
      if (pm == null) {
        return null;
      }
      final String apkPath;
      // File URIs already name a path. Other schemes are opened as a descriptor, because
      // getPackageArchiveInfo takes a path.
      if ("file".equals(uri.getScheme())) {
        apkPath = uri.getPath();
      } else {
        fd = context.getContentResolver().openFileDescriptor(uri, "r");
        if (fd == null) {
          return null;
        }
        // read the archive through the descriptor's proc path
        apkPath = "/proc/self/fd/" + fd.getFd();
      }
      if (apkPath == null) {
        return null;
      }
      PackageInfo pkg = pm.getPackageArchiveInfo(apkPath, 0);
      if (pkg == null) {
        return null;
      }
      ApplicationInfo info = pkg.applicationInfo;
      if (info == null) {
        return null;
      }
      // Both source paths are pointed at the archive so that loadIcon reads its resources from
      // this file.
      info.sourceDir = apkPath;
      info.publicSourceDir = apkPath;
      icon = info.loadIcon(pm);
    } catch (Exception e) {
      return null;
    } finally {
      if (fd != null) {
        try {
          fd.close();
        } catch (Exception ignored) {}
      }
    }
    return icon;
  }


  public static Bitmap getVideoThumbnail(Context context, Uri uri) {
    if (context == null || uri == null) {
      return null;
    }
    ContentResolver cr = context.getContentResolver();
    if (cr == null) {
      return null;
    }
    // Follows the same id lookup as getImageThumbnail, using the video table's column and
    // thumbnails.
    long videoId = 0L;
    Cursor cursor = cr.query(uri, new String[]{ MediaStore.Video.VideoColumns._ID },
      null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        final int index = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
        if (index >= 0) {
          videoId = cursor.getLong(index);
        }
      }
      cursor.close();
    }
    if (videoId <= 0L) {
      return null;
    }
    return MediaStore.Video.Thumbnails.getThumbnail(cr, videoId,
      MediaStore.Video.Thumbnails.MINI_KIND, null);
  }

  public static Bitmap loadThumbnail(Context context,
                                     Uri uri, int width, int height,
                                     boolean image) {
    if (context == null || uri == null) {
      return null;
    }
    ContentResolver cr = context.getContentResolver();
    if (cr == null) {
      return null;
    }
    // Width and height are used only on this branch; below Q, the fixed MINI_KIND size applies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        return cr.loadThumbnail(
          uri, new Size(width, height), null);
      } catch (IOException ignored) {}
    } else {
      if (image) {
        return getImageThumbnail(context, uri);
      } else {
        return getVideoThumbnail(context, uri);
      }
    }
    return null;
  }
}
