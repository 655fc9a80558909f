/*
 * Builds and restores zip backups of bookmarks, favorites, history, tabs, settings and,
 * optionally, passwords. Each data kind has a BackupHandler. On export the handlers write files
 * into a fresh per-run directory under the cache subdir "backup", and writeBackup zips every
 * exported file into the caller's stream. On restore the archive is unzipped into such a directory
 * first and each handler reads back from it. For passwords, a random salt string is stored masked
 * in info.enc and is combined with the user password through CryptoUtils.deriveKey on both sides.
 */
package app.backup2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.filter.FilterEngine;
import app.script.store.ExtendedScriptStore;
import app.site.config.store.SiteRepository;
import app.bookmark.BookmarkStore;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.password.PasswordRepository;
import app.tabs3.TabStore;
import app.net.util.UrlResourceLoader;
import app.util2.CacheCleaner;
import app.util2.CryptoUtils;
import app.util2.FileUtils2;
import app.util2.IconCache;
import app.util2.ZipExtractor;
import app.util2.ZipWriter;

import timber.log.Timber;

public class BackupManager {

  public final HistoryStore cipher;
  public final FilterEngine preferences;
  public final ExtendedScriptStore backupCrypto;
  public final SiteRepository fileStore;
  public final BookmarkStore tabProvider;
  public final TabStore tabRepository;
  public final PasswordRepository archiveStore;
  public final Context context;
  public final String tempDirectory;
  public final ReaderSettings settings;

  public BackupManager(
      Context context,
      ReaderSettings baseSettings,
      HistoryStore cipher,
      FilterEngine preferences,
      ExtendedScriptStore backupCrypto,
      SiteRepository fileStore,
      BookmarkStore tabProvider,
      TabStore tabRepository,
      PasswordRepository archiveStore) {
    this.context = context;
    // This may yield null or empty; that case is rejected later by getTempFile, when a backup or
    // restore runs, not here.
    this.tempDirectory = FileUtils2.getExternalCacheSubdir(context, "backup");
    this.settings = baseSettings;
    this.cipher = cipher;
    this.preferences = preferences;
    this.backupCrypto = backupCrypto;
    this.fileStore = fileStore;
    this.tabProvider = tabProvider;
    this.tabRepository = tabRepository;
    this.archiveStore = archiveStore;
  }

  /**
   * Opens the file and delegates to writeBackup; any exception, including a file that cannot be
   * opened, yields false, and the stream is closed here in finally either way.
   */
  public boolean backupToFile(File fileName, int backupType, String password) {
    FileOutputStream outputStream = null;
    boolean result;
    try {
      outputStream = new FileOutputStream(fileName);
      result = writeBackup(outputStream, backupType, password);
    } catch (Exception e) {
      Timber.w(e);
      result = false;
    } finally {
      UrlResourceLoader.closeQuietly(outputStream);
    }
    return result;
  }

  /**
   * backupType is a bit mask: 1 settings, 2 bookmarks, 4 favorites, 8 history, 16 tabs, 32
   * passwords; for example 6 adds the bookmarks handler and then the favorites handler. Returns
   * true once the run completes, even if nothing was exported or some entries failed to zip, and
   * false for 0 or for any exception from temp setup or a handler.
   */
  public boolean writeBackup(OutputStream outputStream, int backupType, String password) {

    if (backupType == 0) return false;

    ZipWriter zipWriter = null;
    File tempDir = null;
    try {
      // A random UUID name gives each run its own directory under tempDirectory.
      tempDir = getTempFile(UUID.randomUUID().toString());
      final List<BackupHandler> operations = new ArrayList<>();
      zipWriter = new ZipWriter(outputStream);
      zipWriter.start();

      if ((backupType & 2) == 2) {
        operations.add(new BookmarksBackup(tabProvider));
      }
      if ((backupType & 4) == 4) {
        operations.add(new FavoritesBackup(cipher, IconCache.getIconDirectory(context)));
      }
      if ((backupType & 8) == 8) {
        operations.add(new HistoryBackup(cipher));
      }
      if ((backupType & 16) == 16) {
        operations.add(new TabsBackupTask(tabRepository));
      }
      if ((backupType & 1) == 1) {
        operations.add(
            new SettingsBackup(context, settings, cipher, preferences, backupCrypto, fileStore));
      }

      String randomKey = null;
      // Passwords need both bit 32 and a non-null password; the salt is a UUID with its dashes
      // removed, 32 hex characters. When deriveKey returns null, the password handler is not added
      // and the rest of the backup goes on.
      if (password != null && (backupType & 32) == 32) {
        randomKey = UUID.randomUUID().toString().replace("-", "");
        byte[] derivedKey = CryptoUtils.deriveKey(password, randomKey);
        if (derivedKey != null) {
          operations.add(new PasswordCsvBackup(archiveStore, derivedKey));
        }
      }

      // every type except passwords
      if (backupType == 31) {
        // The test is an exact match on 31, so 63 (all types plus passwords) or any partial mask
        // does not add this handler.
        operations.add(
            new OlderVersionsBackup(
                settings, cipher, fileStore, preferences, backupCrypto, tabProvider, false));
      }

      // Reached, for example, with type 32 and a null password; the zip writer started above is
      // still closed in finally.
      if (operations.isEmpty()) return true;

      final List<ExportedFile> files = new ArrayList<>();
      final FileSource fileSource = new DirectoryFileSource(tempDir);

      // The key file is added before any handler output, so info.enc becomes the first zip entry;
      // if writing it fails, the backup continues without it.
      if (randomKey != null) {
        final File keyFile = fileSource.resolve("info.enc");
        if (keyFile != null) {
          final boolean success = writeEncodedKey(randomKey, keyFile);
          if (success) {
            files.add(new ExportedFile(keyFile));
          }
        }
      }

      for (BackupHandler operation : operations) {
        List<ExportedFile> exportedFiles = operation.export(fileSource);
        files.addAll(exportedFiles);
      }

      if (files.isEmpty()) return true;

      // A failing entry is logged and skipped, so the archive can be incomplete while the method
      // still returns true.
      for (ExportedFile file : files) {
        try {
          File exportedFile = file.getFile();
          zipWriter.addEntry(exportedFile, file.getName());
        } catch (Exception exception) {
          Timber.w(exception);
        }
      }

      return true;
    } catch (Exception e) {
      Timber.w(e);
      return false;
    } finally {
      // Runs on every exit path, including the early returns, so the per-run temp directory is
      // removed each time.
      UrlResourceLoader.closeQuietly(zipWriter);
      CacheCleaner.deleteRecursively(tempDir);
    }
  }

  /**
   * Returns tempDirectory/backupName as an existing directory, replacing a plain file of that
   * name; throws IOException when that file cannot be deleted or the directories cannot be made.
   */
  public final File getTempFile(String backupName) throws IOException {
    if (tempDirectory == null || tempDirectory.isEmpty()) {
      // Thrown as NullPointerException, not IOException; backup and restore both catch it and
      // report failure.
      throw new NullPointerException("tempDirectory == null || tempDirectory.isEmpty()");
    }

    File tempParentDir = new File(tempDirectory, backupName);
    if (tempParentDir.isFile()) {
      final boolean deleted = tempParentDir.delete();
      if (!deleted) {
        throw new IOException("Cannot delete file " + tempParentDir.getAbsolutePath());
      }
    }

    // create the temp directory
    if (!tempParentDir.exists()) {
      final boolean mkdirs = tempParentDir.mkdirs();
      if (!mkdirs) {
        throw new IOException(
            "Cannot make directories for " + tempParentDir.getAbsolutePath());
      }
    }

    return tempParentDir;
  }

  /**
   * Each byte is XORed with mask[i % 4], so byte 5 uses mask[1]; readEncodedFile applies the same
   * mask by the same positions and XOR undoes itself, so both methods must keep identical masks.
   * Returns false on any IO failure.
   */
  public final boolean writeEncodedKey(String key, File location) {
    try (FileOutputStream stream = new FileOutputStream(location)) {
      // XOR mask applied to the stored key
      byte[] mask = {0, 0, 0, 0};
      byte[] data = key.getBytes("UTF-8");
      for (int i = 0; i < data.length; i++) {
        data[i] ^= mask[i % 4];
      }
      stream.write(data);
    } catch (IOException e) {
      Timber.w(e);
      return false;
    }
    return true;
  }

  /**
   * Returns null when the file cannot be opened or read, such as when the archive holds no
   * info.enc; restoreBackup passes that null straight to deriveKey.
   */
  public final String readEncodedFile(File location) {
    try (FileInputStream stream = new FileInputStream(location)) {
      // XOR mask applied to the stored key
      byte[] mask = {0, 0, 0, 0};
      int bytesRead;
      byte[] buffer = new byte[128];
      // The index counts bytes across reads, so the mask position carries on between 128-byte
      // chunks: the byte at index 129, in the second chunk, uses mask[1].
      int dataIndex = 0;

      try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        while ((bytesRead = stream.read(buffer)) != -1) {
          for (int i = 0; i < bytesRead; i++) {
            buffer[i] ^= mask[dataIndex % 4];
            dataIndex++;
          }
          out.write(buffer, 0, bytesRead);
        }
        return out.toString("UTF-8");
      }
    } catch (IOException e) {
      Timber.w(e);
    }
    return null;
  }

  /**
   * Unzips the whole stream, then runs every handler's restore whatever types the archive holds,
   * in the order bookmarks, favorites, history, tabs, settings, then passwords. An exception from
   * any handler skips the remaining ones and the result is false.
   */
  public boolean restoreBackup(InputStream inputStream, String password) {

    ZipExtractor extractor = null;
    File tempDir = null;
    try {
      tempDir = getTempFile(UUID.randomUUID().toString());
      extractor = new ZipExtractor(inputStream);
      extractor.extract(tempDir);

      final List<BackupHandler> operations = new ArrayList<>();
      operations.add(new BookmarksBackup(tabProvider));
      operations.add(new FavoritesBackup(cipher, IconCache.getIconDirectory(context)));
      operations.add(new HistoryBackup(cipher));
      operations.add(new TabsBackupTask(tabRepository));

      operations.add(
          new SettingsBackup(context, settings, cipher, preferences, backupCrypto, fileStore));

      final FileSource fileSource = new DirectoryFileSource(tempDir);

      // Passwords are restored only when a password is given; the salt is read back from info.enc
      // in the extracted archive.
      if (password != null) {
        File keyFile = fileSource.resolve("info.enc");
        String encodedKey = readEncodedFile(keyFile);
        byte[] derivedKey = CryptoUtils.deriveKey(password, encodedKey);
        if (derivedKey != null) {
          operations.add(new PasswordCsvBackup(archiveStore, derivedKey));
        }
      }

      for (BackupHandler operation : operations) {
        // Every handler receives the restore flag 0.
        operation.restore(fileSource, 0);
      }

      return true;
    } catch (Exception e) {
      Timber.w(e);
    } finally {
      UrlResourceLoader.closeQuietly(extractor);
      CacheCleaner.deleteRecursively(tempDir);
    }

    return false;
  }
}
