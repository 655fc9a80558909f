/*
 * Static helpers that unpack a zip stream or file into a directory and pack files or directory
 * trees into a zip file, reporting results as booleans. Unpacking skips entries whose canonical
 * path leaves the target directory and gives false on the first exception. Packing recurses
 * through addToZip and names each entry by its path relative to the parent of the top-level file
 * it came from.
 */
package app.util2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

public class ZipUtils {

    public static boolean unzipStream(InputStream inputStream, String directory) {
        try (ZipInputStream zipStream = new ZipInputStream(inputStream)) {
            // Entries must resolve inside the target directory
            String canonicalDir = new File(directory).getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                File outputFile = new File(directory, zipEntryName);
                if (!outputFile.getCanonicalPath().startsWith(canonicalDir)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    outputFile.mkdirs();
                } else {
                    // An existing file is not recreated. FileOutputStream then overwrites it from
                    // the start.
                    if (!outputFile.exists()) {
                        outputFile.getParentFile().mkdirs();
                        outputFile.createNewFile();
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                    int length;
                    byte[] buffer = new byte[1024];
                    // zipStream.read returns -1 at the end of the current entry, so each loop
                    // copies exactly one entry.
                    while ((length = zipStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                        fileOutputStream.flush();
                    }
                    fileOutputStream.close();
                }
            }
        } catch (Exception ex) {
            Timber.e(ex);
            return false;
        }

        return true;
    }

    /**
     * Returns the result of unzipStream. Failing to open or close the zip file prints the stack
     * trace and gives false.
     */
    public static boolean unzipFile(String zipFile, String dstPath) {
        boolean result;

        try (InputStream inputStream = new FileInputStream(zipFile)) {
            result = unzipStream(inputStream, dstPath);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return result;
    }

    /**
     * Returns true when at least one file was added, even if others were missing or a later write
     * threw. For example, three files with one missing gives true. "/a/b/c.txt" is stored as
     * "c.txt", and a directory "/a/d" yields names under "d/".
     */
    public static boolean zipFiles(String zipFile, List<File> files) {
        if (files == null || files.isEmpty()) {
            return false;
        }

        int count = 0;
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                if (addToZip(file.getParent(), file.getName(), output)) {
                    count++;
                }
            }
            output.finish();
        } catch(Exception ex) {
            Timber.e(ex);
        }

        return (count > 0);
    }

    /**
     * A plain file becomes one entry named fileName. An empty or unlistable directory becomes a
     * single entry ending in the separator. A directory with children recurses with the same base
     * directory, so names build up like "d/sub/x". For a directory, true is returned only if every
     * child was added.
     */
    public static boolean addToZip(String directory, String fileName, ZipOutputStream output) throws IOException {
        if (output == null) {
            return false;
        }

        FileInputStream inputStream;
        File file = new File(directory, fileName);
        if (!file.exists()) {
            return false;
        }

        if (file.isFile()) {
            ZipEntry ze = new ZipEntry(fileName);
            inputStream  = new FileInputStream(file);
            try {
                output.putNextEntry(ze);
                int len;
                byte[] buffer = new byte[4096];
                while ((len = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.closeEntry();
            } finally {
                inputStream.close();
            }

            return true;
        }

        String fileNames[] = file.list();
        if (fileNames == null || fileNames.length <= 0) {
            ZipEntry ze = new ZipEntry(fileName + File.separator);
            output.putNextEntry(ze);
            output.closeEntry();
            return true;
        }

        int count = 0;
        for (String temp : fileNames) {
            if (addToZip(directory, fileName + File.separator + temp, output)) {
                count++;
            }
        }

        return (count == fileNames.length);
    }

}
