/*
 * Exports the vault's decrypted password entries as a CSV file, encrypts that file with the held
 * key into a second file and deletes the plaintext. Restore runs the reverse path: it decrypts
 * back into the CSV, rebuilds records whose quoted fields span lines, parses them and saves them
 * to the vault. Both methods resolve the same two file names from the source and stop early if
 * either resolves to null. The constructor rejects only a null or zero-length key and stores the
 * array as given.
 */
package app.backup2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.ui.CsvCodec;
import app.net.util.UrlResourceLoader;
import app.util2.CryptoUtils;

import timber.log.Timber;

public class PasswordCsvBackup implements BackupHandler {

    public final PasswordRepository vault;
    public final byte[] key;

    public PasswordCsvBackup(PasswordRepository vault, byte[] key) {
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("key cannot be empty");
        }
        this.vault = vault;
        this.key = key;
    }

    @Override
    public List<ExportedFile> export(FileSource source) {
        File csvFile = source.resolve("pass.csv");
        File encFile = source.resolve("pass.enc");
        if (csvFile == null || encFile == null) {
            return Collections.emptyList();
        }

        // Entries are decrypted in memory and written to disk as plaintext until the encryption
        // step finishes.
        List<PasswordEntry> list = vault.getAllDecrypted();

        //writing data into CSV
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile)));
            bw.append("name,url,username,password,note\n");

            for (PasswordEntry e : list) {
                // A null formatted line still produces an empty line, because the newline below is
                // appended regardless.
                String line = CsvCodec.formatEntry(e);
                if (line != null) {
                    bw.append(line);
                }
                bw.append('\n');
            }
            bw.flush();
        } catch (Exception e) {
            // An error while writing is logged and the partial CSV is discarded without being
            // encrypted, so nothing is exported.
            Timber.e(e);
            // Closed here so the handle is released before the delete; the finally block closes it
            // again.
            UrlResourceLoader.closeQuietly(bw);
            if (!csvFile.delete()) {
                Timber.w("Watch out");
            }
            return Collections.emptyList();
        } finally {
            UrlResourceLoader.closeQuietly(bw);
        }

        List<ExportedFile> outputs = new ArrayList<ExportedFile>();
        // Only a successful encryption adds the encrypted file to the result, while the plaintext
        // CSV is deleted either way.
        if (CryptoUtils.encryptFile(key, csvFile, encFile)) {
            outputs.add(new ExportedFile(encFile));
        }

        if (!csvFile.delete()) {
            Timber.w("Watch out");
        }
        return outputs;
    }

    @Override
    public void restore(FileSource source, int mergeMode) {
        File csvFile = source.resolve("pass.csv");
        File encFile = source.resolve("pass.enc");
        if (csvFile == null || encFile == null) {
            return;
        }

        // Decryption writes the plaintext into the CSV file; on failure this returns before the
        // try block, so the delete in finally does not run.
        if (!CryptoUtils.decryptFile(key, encFile, csvFile)) {
            return;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile)));
            List<PasswordEntry> list = new ArrayList<PasswordEntry>();

            // A field count of zero ends the restore, and the finally block still deletes the
            // plaintext.
            int fieldCount = CsvCodec.parseHeader(br.readLine());
            if (fieldCount == 0) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            String line;
            // Quote parity decides record ends: a line a,"x has one quote, so it is held, then
            // y",b brings the count to two and the record a,"x\ny",b is parsed; doubled quotes add
            // two and keep parity.
            boolean pending = false;
            int quotes = 0;
            while ((line = br.readLine()) != null) {
                if (pending) {
                    sb.append("\n");
                    sb.append(line);
                } else {
                    sb.setLength(0);
                    sb.append(line);
                    quotes = 0;
                }

                for (int i = 0, n = line.length(); i < n; i++) {
                    if (line.charAt(i) == '"') {
                        quotes++;
                    }
                }

                // an odd quote count means the record continues on the next line
                if (quotes % 2 != 0) {
                    pending = true;
                    continue;
                }
                pending = false;

                PasswordEntry e = CsvCodec.parseEntry(sb.toString(), fieldCount);
                if (e != null) {
                    list.add(e);
                }
            }

            // A record still pending at end of file is never parsed, because the loop exits
            // without handling the buffer.
            if (!list.isEmpty()) {
                vault.saveAll(list);
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            UrlResourceLoader.closeQuietly(br);
            if (!csvFile.delete()) {
                Timber.w("Watch out");
            }
        }
    }
}
