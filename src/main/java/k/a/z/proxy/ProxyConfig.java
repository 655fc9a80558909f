/*
 * Holds the WebView proxy settings and stores them in a text file with one key=value line per
 * setting, with the bypassRule key repeated once per rule. load reads the file into the fields and
 * save writes them back. Both record hashCode() in lastSyncedHash so that hasUnsavedChanges and
 * save can tell whether a field changed since the last sync.
 */
package k.a.z.proxy;

import app.util2.CacheCleaner;

import androidx.core.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import timber.log.Timber;

public class ProxyConfig {

    public final String filePath;
    /**
     * Hash of the four settings as of the last load or save, compared with hashCode() to detect
     * edits.
     */
    public int lastSyncedHash;

    public boolean enabled;
    public String proxyUrl;
    /**
     * Stays null until the first rule is added; null and empty strings are never stored in it.
     */
    public Set<String> bypassRules;
    public boolean reverseBypass;

    public ProxyConfig(String filePath) {
        this.filePath = filePath;
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String getProxyUrl() { return proxyUrl; }
    public void setProxyUrl(String proxyUrl) { this.proxyUrl = proxyUrl; }

    public boolean isReverseBypassEnabled() { return reverseBypass; }
    public void setReverseBypass(boolean value) { this.reverseBypass = value; }

    public Set<String> getBypassRules() { return bypassRules; }
    public void addBypassRule(String rule) {
        if (rule == null || rule.isEmpty()) return;
        if (bypassRules == null) bypassRules = new HashSet<>();
        bypassRules.add(rule);
    }
    public void removeBypassRule(String rule) {
        if (bypassRules == null || rule.isEmpty()) return;
        bypassRules.remove(rule);
    }

    public boolean hasProxyUrl() {
        return proxyUrl != null && !proxyUrl.isEmpty();
    }

    public boolean hasUnsavedChanges() { return lastSyncedHash != hashCode(); }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if ((other == null) || (ProxyConfig.class != other.getClass())) return false;
        ProxyConfig config = (ProxyConfig)other;
        return (enabled == config.enabled)
                && (reverseBypass == config.reverseBypass)
                && Objects.equals(proxyUrl, config.proxyUrl)
                && Objects.equals(bypassRules, config.bypassRules);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal configs give equal hashes.
        return Objects.hash(enabled, reverseBypass, proxyUrl, bypassRules);
    }

    /**
     * Fields are not reset first. A key missing from the file keeps its current value, and bypass
     * rules are added to any already in the set.
     */
    public void load() {
        if (this.filePath == null || this.filePath.isEmpty()) return;
        File file = new File(this.filePath);
        // A missing file, or a directory at the path, leaves every field and lastSyncedHash as
        // they are.
        if (!file.isFile()) return;

        String line;
        Pair<String, String> entry;
        try(final BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                entry = parseEntry(line);
                // Unknown keys are ignored, and enabled and reverseBypassRules become true only
                // for the exact value 1. A line without '=' gives a null value, so a bare proxyUrl
                // line sets proxyUrl to null and a bare bypassRule line adds nothing.
                switch (entry.first) {
                    case "enabled":
                        this.enabled = "1".equals(entry.second);
                        break;
                    case "proxyUrl":
                        this.proxyUrl = entry.second;
                        break;
                    case "reverseBypassRules":
                        this.reverseBypass = "1".equals(entry.second);
                        break;
                    case "bypassRule":
                        addBypassRule(entry.second);
                        break;
                }
            }
        } catch (IOException e) {
            Timber.w(e);
        } finally {
            // Runs even after a read error, so whatever was read up to that point counts as the
            // synced state.
            lastSyncedHash = hashCode(); // mark as saved
        }
    }

    public void save() {
        if (lastSyncedHash == hashCode()) return; // no changes
        if (this.filePath == null || this.filePath.isEmpty()) return;

        File file = new File(this.filePath);
        // A directory at the path is deleted with its contents so the file can be created; if the
        // deletion fails, nothing is written.
        if (file.isDirectory() && !CacheCleaner.deleteRecursively(file)) return;

        if (!file.exists()) {
            final File parent = file.getParentFile();
            if (parent != null) {
                // A file that sits where the parent directory should be is deleted before the
                // directories are made.
                if (parent.isFile() && !parent.delete()) return;
                if (!parent.exists() && !parent.mkdirs()) return;
            }
        }

        lastSyncedHash = hashCode();
        Timber.d("flush config path: %s", this.filePath);

        try (final BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writeEntry(writer, "enabled", enabled ? "1" : "0");
            // A null proxyUrl is written as a bare key, which load reads back as null.
            writeEntry(writer, "proxyUrl", proxyUrl);
            writeEntry(writer, "reverseBypassRules", reverseBypass ? "1" : "0");
            if (bypassRules != null) {
                for (String rule : bypassRules) {
                    writeEntry(writer, "bypassRule", rule);
                }
            }
        } catch (IOException e) {
            Timber.w(e);
        }
    }

    // Writes one "key=value" line; only the key is written when the value is null.
    public static void writeEntry(Writer writer, String key, String value)
            throws IOException
    {
        if (key == null) return;
        writer.write(key);
        if (value != null) {
            writer.write('=');
            writer.write(value);
        }
        writer.write("\n");
    }

    // Splits a "key=value" line; the value is null when the line has no '='.
    public static Pair<String, String> parseEntry(String text) {
        final int pos = text.indexOf('=');
        if (pos < 0) return new Pair<>(text, null);
        return new Pair<>(text.substring(0, pos), text.substring(pos + 1));
    }
}
