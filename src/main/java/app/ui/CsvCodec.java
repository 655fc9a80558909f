package app.ui;

import app.password.PasswordEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The password CSV format: a "name,url,username,password[,note]" header, then one record per
 * entry. Fields holding a comma, quote or line break are quoted, with quotes doubled; a quoted
 * field may span several lines.
 */
public final class CsvCodec {

    /**
     * Order matters: a header must list these names in this order, the last one optional.
     */
    private static final String[] COLUMNS = {"name", "url", "username", "password", "note"};

    private CsvCodec() {
    }

    /**
     * One CSV line without the line break, or null for a null entry.
     */
    public static String formatEntry(PasswordEntry entry) {
        if (entry == null) {
            return null;
        }
        // Always five fields, so an exported file carries the note column.
        String[] fields = {entry.getName(), entry.getUrl(), entry.getUsername(), entry.getPassword(), entry.getNote()};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(escape(fields[i]));
        }
        return sb.toString();
    }

    /**
     * The number of columns a record has (4 or 5), or 0 when the header is not one this format
     * knows.
     */
    public static int parseHeader(String header) {
        if (header == null) {
            return 0;
        }
        // Trimming also drops a trailing carriage return of a CRLF line.
        List<String> names = splitRecord(header.trim());
        // Only 4 or 5 names are accepted; e.g. "name,url,username,password" gives 4.
        if (names.size() < 4 || names.size() > COLUMNS.length) {
            return 0;
        }
        for (int i = 0; i < names.size(); i++) {
            // Names match ignoring case and surrounding spaces, so " Name " is accepted.
            if (!COLUMNS[i].equals(names.get(i).trim().toLowerCase(Locale.ROOT))) {
                return 0;
            }
        }
        return names.size();
    }

    /**
     * The entry of one record (which may hold line breaks inside quotes), or null when it has
     * fewer fields than the header announced.
     */
    public static PasswordEntry parseEntry(String record, int columns) {
        // Columns below 4 means parseHeader rejected the header.
        if (record == null || columns < 4) {
            return null;
        }
        List<String> fields = splitRecord(record);
        // Fields beyond the announced columns are ignored.
        if (fields.size() < columns) {
            return null;
        }
        PasswordEntry entry = new PasswordEntry();
        // the id column takes no null, so an imported row gets a new id as a new account does
        long now = System.currentTimeMillis();
        entry.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
        entry.setCreatedAt(now);
        entry.setUpdatedAt(now);
        entry.setName(fields.get(0));
        entry.setUrl(fields.get(1));
        entry.setUsername(fields.get(2));
        entry.setPassword(fields.get(3));
        // A four-column file gives an empty note, not null.
        entry.setNote(columns > 4 ? fields.get(4) : "");
        return entry;
    }

    private static String escape(String value) {
        if (value == null) {
            // A null field is written empty, so it reads back as "" rather than null.
            return "";
        }
        // Only values holding a comma, quote, CR or LF are quoted; e.g. a"b is written as "a""b".
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    private static List<String> splitRecord(String record) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        // A quote opens quoting wherever it appears in a field, and text after the closing quote
        // is appended; e.g. ab"c,d"e gives the single field abc,de.
        for (int i = 0, n = record.length(); i < n; i++) {
            char c = record.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // A doubled quote inside a quoted field stands for one quote.
                    if (i + 1 < n && record.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added: "" gives one empty field, and a trailing comma gives a
        // trailing empty field.
        fields.add(field.toString());
        return fields;
    }
}
