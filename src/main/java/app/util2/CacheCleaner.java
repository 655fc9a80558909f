/*
 * Deletes app-owned files on disk: clearAllCaches gathers the cache directories and the "chunks"
 * directories from internal and external storage and removes each one that exists, while
 * clearUnusedContent empties the content directory of everything not named by the reader settings.
 * Both hand their deletions to deleteRecursively, which walks directories depth first so that
 * children go before their parent.
 */
package app.util2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.browser.url.UrlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.flags.ReaderSettings;

import timber.log.Timber;

public class CacheCleaner {

  /**
   * Each listed directory is removed itself, not only emptied, because deleteRecursively ends with
   * target.delete(); the boolean result is dropped, so partial failures go unreported.
   */
  public static void clearAllCaches(Context context) {
    final List<File> targets = new ArrayList<>();

    // cache directories
    targets.add(context.getCacheDir());
    // getExternalCacheDir returns null when shared storage is unavailable, so the external cache
    // is then skipped.
    File externalCacheDir = context.getExternalCacheDir();
    if (externalCacheDir != null) {
      targets.add(externalCacheDir);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      File codeCacheDir = context.getCodeCacheDir();
      if (codeCacheDir != null) {
        targets.add(codeCacheDir);
      }
    }

    // chunk directories
    File internalChunks = new File(context.getFilesDir(), "chunks");
    targets.add(internalChunks);
    File externalChunks = context.getExternalFilesDir("chunks");
    if (externalChunks != null) {
      targets.add(externalChunks);
    }

    // perform cleaning
    for (File item : targets) {
      // The internal chunks File is built by hand and may not exist on disk, so exists() filters
      // it out before deletion.
      if (item != null && item.exists()) {
        deleteRecursively(item);
      }
    }
  }

  /**
   * Clear unused content files in content directory
   */
  public static void clearUnusedContent(Context context, ReaderSettings settings) {
    Timber.d("clear unused content files");
    final File contentDir = new File(
      FileUtils2.getContentDir(context));
    if (!contentDir.exists()) {
      return;
    }
    final File[] children = contentDir.listFiles();
    if (children == null || children.length == 0) {
      return;
    }

    // get the files that are in use and should be retained
    final HashSet<String> names = new HashSet<>();

    // 1. cover path may refer to a content file
    final String cover = settings.getCoverPath();
    if (UrlHelper.instance.isFileUri(cover)) {
      final Uri parsed = Uri.parse(cover);
      if (parsed.getPath() != null) {
        names.add(parsed.getLastPathSegment());
      }
    }

    // 2. headline background
    final String headline = settings.getProfileName();
    boolean hasHeadlineBackground = false;
    if (headline != null && !headline.isEmpty()) {
      hasHeadlineBackground = true;
      // Only the bare file name of this setting is kept, and a non-empty value also turns on the
      // "background-" exemption below.
      names.add(new File(headline).getName());
    }

    // 3. description may contain image that should be retained
    final String description = settings.getAuthorName();
    if (description != null && !description.isEmpty()) {
      final int imgIndex = description.indexOf("<img");
      if (imgIndex >= 0) {
        // Only the first <img tag is examined; later images in the text are not retained.
        final int start = description.indexOf(" src=\"", imgIndex);
        if (start > 0) {
          final int end = description.indexOf("\"", start + 6);
          if (end > start) {
            // The substring starts after src=", so the parsed URI is the attribute value; its last
            // path segment is what gets retained.
            final String uriString = description.substring(
              start + 6,
              end);
            final Uri parsed = Uri.parse(uriString);
            if (parsed.getPath() != null) {
              names.add(parsed.getLastPathSegment());
            }
          }
        }
      }
    }

    // delete the content files that are not in use
    for (File file : children) {
      // Matching is by name only, so a child is kept if its name equals any retained name,
      // whatever directory the setting pointed into.
      if (file != null && !names.contains(file.getName())) {
        // With a non-empty profile name, every file with this prefix is kept, not only the one
        // that was named.
        if (hasHeadlineBackground &&
          file.getName().startsWith("background-")
        ) {
          Timber.d("skip file: %s", file.getAbsolutePath());
          continue;
        }
        Timber.d("delete file: %s", file.getAbsolutePath());
        deleteRecursively(file);
      } else {
        Timber.d("skip file: %s", file == null ? "null" : file.getAbsolutePath());
      }
    }
  }

  /**
   * Delete a file or directory recursively
   */
  public static boolean deleteRecursively(File target) {
    boolean success = true;
    // Returns true when target is null or already gone, and false when any child or the target
    // itself could not be removed.
    if (target != null && target.exists()) {
      int failed = 0;
      if (target.isDirectory()) {
        final String[] children = target.list();
        if (children != null && children.length > 0) {
          for (String current : children) {
            if (!deleteRecursively(new File(target, current))) {
              failed++;
            }
          }
        }
      }
      // Because of short-circuiting, target.delete() is not tried once a child has failed. For
      // example, one undeletable child out of three leaves the parent in place and returns false.
      if (failed != 0 || !target.delete()) {
        success = false;
      }
    }
    return success;
  }
}
