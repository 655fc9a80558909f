/*
 * Converts bookmarks between three shapes: a Netscape bookmarks.html stream, a pair of folder and
 * item lists, and flat HistoryItem lists carrying a folder path. readBookmarks and writeBookmarks
 * parse and emit the HTML; toHistoryItems and splitHistoryItems turn the pair into path-based
 * entries and back; fillPair rewires an imported pair onto the folders already stored. Folder ids
 * link children to parents throughout, with the empty id or a given root standing for the top
 * level. Each conversion keeps its own maps, so the methods share no state.
 */
package app.util2;

import androidx.core.util.Pair;

import app.bookmark.BookmarkFolder;
import app.bookmark.BookmarkItem;
import app.browser.url.PageRenderer;
import app.data.model.HistoryItem;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads and writes bookmarks in the Netscape bookmark file format (bookmarks.html): folders are
 * H3 headings followed by a DL list, bookmarks are A links. Times in the file and in the store are
 * in seconds. Folder paths in history items join the folder titles from the root with '/'.
 */
public class BookmarkIo {
    public static final String PATH_SEPARATOR = "/";

    /**
     * Parses a bookmarks.html stream into folders and items with fresh ids; the root is the empty
     * folder id. The stream is not closed.
     */
    public static Pair<List<BookmarkFolder>, List<BookmarkItem>> readBookmarks(InputStream stream) throws IOException {
        List<BookmarkFolder> folders = new ArrayList<>();
        List<BookmarkItem> items = new ArrayList<>();
        // Next order number per parent id, shared by folders and bookmarks, so siblings of both
        // kinds are numbered in one sequence in file order.
        Map<String, Integer> orders = new HashMap<>();
        // Fallback creation time in seconds for entries without a usable ADD_DATE.
        long now = System.currentTimeMillis() / 1000;

        // The top of the stack is the folder new entries go into; a DL opens the folder of the
        // heading just read, or the current one again.
        List<String> stack = new ArrayList<>();
        // The root id stays at the bottom; the closing-DL branch never pops it, so the
        // top-of-stack read below always finds an entry even with unbalanced tags.
        stack.add("");
        // Id of the folder whose heading just closed, waiting for the DL that holds its contents;
        // any DL clears it.
        String openedFolder = null;

        XmlTagReader reader = new XmlTagReader();
        reader.setInput(stream);
        StringBuilder text = new StringBuilder();
        BookmarkFolder folder = null;
        BookmarkItem item = null;

        int type;
        // Type 1 ends the loop, type 4 contents are gathered as text, and only types 2 and 3 go on
        // to tag handling, 2 starting an entry and 3 finishing it.
        while ((type = reader.advance()) != 1) {
            if (type == 4) {
                // Text counts only while a heading or link is open, so text between entries is
                // dropped; each new heading or link clears the buffer.
                if (folder != null || item != null) {
                    text.append(reader.getElement());
                }
                continue;
            }
            if (type != 2 && type != 3) {
                continue;
            }

            String tag = tagName(reader.getElement());
            // Parent of whatever this tag starts or ends, read before a DL changes the stack.
            String parentId = stack.get(stack.size() - 1);
            if (type == 2) {
                if ("H3".equals(tag)) {
                    long created = parseTime(reader.getAttribute("ADD_DATE"), now);
                    // Title and order stay blank until the heading closes; LAST_MODIFIED falls
                    // back to the creation time.
                    folder = new BookmarkFolder(UUID.randomUUID().toString(), "", parentId, 0, created,
                            parseTime(reader.getAttribute("LAST_MODIFIED"), created));
                    text.setLength(0);
                } else if ("A".equals(tag)) {
                    String url = unescape(reader.getAttribute("HREF"));
                    item = new BookmarkItem();
                    item.setId(UUID.randomUUID().toString());
                    item.setUrl(url);
                    item.setFolderId(parentId);
                    item.setCreatedAt(parseTime(reader.getAttribute("ADD_DATE"), now));
                    item.setUpdatedAt(parseTime(reader.getAttribute("LAST_MODIFIED"), item.getCreatedAt()));
                    text.setLength(0);
                } else if ("DL".equals(tag)) {
                    // After <H3>Work</H3>, this DL pushes Work's id so the links inside land in
                    // Work; a DL with no heading before it pushes the current parent again, so its
                    // closing tag still pops one matching level.
                    stack.add(openedFolder != null ? openedFolder : parentId);
                    openedFolder = null;
                }
            } else {
                if ("H3".equals(tag) && folder != null) {
                    folder.setTitle(unescape(text.toString()));
                    // Orders are handed out when an entry closes: root children folder, link, link
                    // get 0, 1 and 2.
                    folder.setOrder(nextOrder(orders, parentId));
                    folders.add(folder);
                    openedFolder = folder.getId();
                    folder = null;
                } else if ("A".equals(tag) && item != null) {
                    String title = unescape(text.toString());
                    // A link with no text takes its url as title.
                    item.setTitle(StringUtils.isBlank(title) ? item.getUrl() : title);
                    item.setOrder(nextOrder(orders, parentId));
                    // A link with a blank url has already used an order number, so kept siblings
                    // can have gaps in their orders.
                    if (!StringUtils.isBlank(item.getUrl())) {
                        items.add(item);
                    }
                    item = null;
                } else if ("DL".equals(tag) && stack.size() > 1) {
                    stack.remove(stack.size() - 1);
                }
            }
        }

        return Pair.create(folders, items);
    }

    /**
     * Writes the folders and items as a bookmarks.html document, each folder's entries sorted by
     * order. Folders and items whose parent is unknown go under the root. Returns the number of
     * folders and bookmarks written. The stream is flushed, not closed.
     */
    public static int writeBookmarks(OutputStream stream, Pair<List<BookmarkFolder>, List<BookmarkItem>> data) throws IOException {
        // Null lists count as empty.
        List<BookmarkFolder> folders = data.first != null ? data.first : Collections.emptyList();
        List<BookmarkItem> items = data.second != null ? data.second : Collections.emptyList();

        Set<String> folderIds = new HashSet<>();
        for (BookmarkFolder folder : folders) {
            folderIds.add(folder.getId());
        }
        Map<String, List<BookmarkFolder>> childFolders = new HashMap<>();
        for (BookmarkFolder folder : folders) {
            String parent = folder.getParentFolderId();
            // A missing, unknown or self-referencing parent puts the folder under the root key "",
            // which is where writing starts.
            if (parent == null || !folderIds.contains(parent) || parent.equals(folder.getId())) {
                parent = "";
            }
            List<BookmarkFolder> list = childFolders.get(parent);
            if (list == null) {
                list = new ArrayList<>();
                childFolders.put(parent, list);
            }
            list.add(folder);
        }
        Map<String, List<BookmarkItem>> childItems = new HashMap<>();
        for (BookmarkItem item : items) {
            String parent = item.getFolderId();
            // Items whose folder is not in the list are written at the root rather than dropped.
            if (parent == null || !folderIds.contains(parent)) {
                parent = "";
            }
            List<BookmarkItem> list = childItems.get(parent);
            if (list == null) {
                list = new ArrayList<>();
                childItems.put(parent, list);
            }
            list.add(item);
        }

        // UTF-8 to match the charset declared in the META line.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
        writer.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n");
        writer.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
        writer.write("<TITLE>Bookmarks</TITLE>\n");
        writer.write("<H1>Bookmarks</H1>\n");
        // Starts from the root key at depth 0; the shared set records every folder already
        // written.
        int count = writeFolder(writer, "", 0, childFolders, childItems, new HashSet<>());
        // Flushed so buffered text reaches the stream; closing is left to the caller.
        writer.flush();
        return count;
    }

    /**
     * Writes one DL block: child folders first, each followed by its own nested block, then the
     * folder's bookmarks. Returns how many headings and links went out inside it, nested ones
     * included.
     */
    private static int writeFolder(BufferedWriter writer, String folderId, int depth,
                                   Map<String, List<BookmarkFolder>> childFolders,
                                   Map<String, List<BookmarkItem>> childItems,
                                   Set<String> written) throws IOException {
        int count = 0;
        String indent = indent(depth);
        writer.write(indent + "<DL><p>\n");

        List<BookmarkFolder> folders = childFolders.get(folderId);
        if (folders != null) {
            // Sorts the lists built by writeBookmarks in place, leaving the caller's lists in
            // their order.
            Collections.sort(folders, (a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
            for (BookmarkFolder folder : folders) {
                // A folder id seen before is skipped, so no folder is written twice.
                if (!written.add(folder.getId())) {
                    continue;
                }
                // Times go out as stored, in seconds; titles and urls are escaped.
                writer.write(indent + "    <DT><H3 ADD_DATE=\"" + folder.getCreatedAt()
                        + "\" LAST_MODIFIED=\"" + folder.getUpdatedAt() + "\">"
                        + escape(folder.getTitle()) + "</H3>\n");
                count++;
                // The folder counts itself plus everything below it: a folder holding two links
                // adds 3.
                count += writeFolder(writer, folder.getId(), depth + 1, childFolders, childItems, written);
            }
        }

        List<BookmarkItem> items = childItems.get(folderId);
        if (items != null) {
            Collections.sort(items, (a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
            for (BookmarkItem item : items) {
                writer.write(indent + "    <DT><A HREF=\"" + escape(item.getUrl())
                        + "\" ADD_DATE=\"" + item.getCreatedAt()
                        + "\" LAST_MODIFIED=\"" + item.getUpdatedAt() + "\">"
                        + escape(item.getTitle()) + "</A>\n");
                count++;
            }
        }

        // Each opening <DL><p> gets a matching close at the same indent.
        writer.write(indent + "</DL><p>\n");
        return count;
    }

    /**
     * One history item per bookmark; its folder is the path of folder titles from the root ("" at
     * the root).
     */
    public static List<HistoryItem> toHistoryItems(Pair<List<BookmarkFolder>, List<BookmarkItem>> data) {
        // Id lookup for path building; with no folder list every item gets the root path.
        Map<String, BookmarkFolder> folders = new HashMap<>();
        if (data.first != null) {
            for (BookmarkFolder folder : data.first) {
                folders.put(folder.getId(), folder);
            }
        }

        List<HistoryItem> result = new ArrayList<>();
        if (data.second == null) {
            return result;
        }
        // Shared across items so each folder's path is built once.
        Map<String, String> paths = new HashMap<>();
        for (BookmarkItem item : data.second) {
            String path = folderPath(item.getFolderId(), folders, paths);
            result.add(new HistoryItem(item.getUrl(), item.getTitle(), path, item.getOrder(),
                    item.getUpdatedAt(), item.getCreatedAt()));
        }
        return result;
    }

    private static String folderPath(String folderId, Map<String, BookmarkFolder> folders, Map<String, String> paths) {
        // A null or empty id is the root, whose path is empty.
        if (folderId == null || folderId.isEmpty()) {
            return "";
        }
        String cached = paths.get(folderId);
        if (cached != null) {
            return cached;
        }
        StringBuilder path = new StringBuilder();
        Set<String> seen = new HashSet<>();
        String id = folderId;
        // Walks up through parents and stops at an unknown id, the root, or an id already seen, so
        // a parent loop ends the walk instead of running forever.
        while (id != null && !id.isEmpty() && seen.add(id)) {
            BookmarkFolder folder = folders.get(id);
            if (folder == null) {
                break;
            }
            String title = folder.getTitle() != null ? folder.getTitle() : "";
            // Prepends each title: folder B under A under the root becomes "B", then "A/B". A null
            // title adds an empty segment.
            path.insert(0, path.length() > 0 ? title + PATH_SEPARATOR : title);
            id = folder.getParentFolderId();
        }
        // Only the starting id is cached; ancestors are computed again on their own first lookup.
        paths.put(folderId, path.toString());
        return path.toString();
    }

    /**
     * Builds folders and items from history items whose folder holds a folder path; each distinct
     * path gets one folder chain with fresh ids.
     */
    public static Pair<List<BookmarkFolder>, List<BookmarkItem>> splitHistoryItems(List<HistoryItem> list) {
        List<BookmarkFolder> folders = new ArrayList<>();
        List<BookmarkItem> items = new ArrayList<>();
        Map<String, String> pathIds = new HashMap<>();
        // The empty path maps to the root id, so entries with no folder land at the root.
        pathIds.put("", "");
        long now = System.currentTimeMillis() / 1000;

        for (HistoryItem entry : list) {
            // Null entries and entries without a url are skipped.
            if (entry == null || StringUtils.isBlank(entry.getUrl())) {
                continue;
            }
            String parentId = "";
            String path = "";
            String folder = entry.getFolder();
            if (folder != null) {
                // Empty pieces are ignored, so "/Work//News/" reads as Work, then News.
                for (String name : folder.split(PATH_SEPARATOR)) {
                    if (name.isEmpty()) {
                        continue;
                    }
                    // Each prefix is its own folder: "Work/News" looks up "Work", then
                    // "Work/News", creating only those not yet seen and chaining each to the one
                    // before.
                    path = path.isEmpty() ? name : path + PATH_SEPARATOR + name;
                    String id = pathIds.get(path);
                    if (id == null) {
                        id = UUID.randomUUID().toString();
                        // A new folder takes the creation time of the entry that first names it,
                        // or now when that is 0.
                        long time = entry.getCreatedAt() != 0 ? entry.getCreatedAt() : now;
                        // The order is the count of folders created so far across all parents, not
                        // a per-parent index: a second top-level folder made after Work and
                        // Work/News gets 2.
                        folders.add(new BookmarkFolder(id, name, parentId, folders.size(), time, time));
                        pathIds.put(path, id);
                    }
                    parentId = id;
                }
            }

            BookmarkItem item = new BookmarkItem();
            item.setId(UUID.randomUUID().toString());
            item.setUrl(entry.getUrl());
            item.setTitle(entry.getTitle());
            item.setFolderId(parentId);
            // Negative orders are clamped to 0.
            item.setOrder(Math.max(entry.getOrder(), 0));
            item.setCreatedAt(entry.getCreatedAt());
            item.setUpdatedAt(entry.getUpdatedAt());
            items.add(item);
        }
        return Pair.create(folders, items);
    }

    /**
     * Prepares imported folders and items for writing next to the current ones: an imported folder
     * with the title and (mapped) parent of a current folder is dropped and its entries go into the
     * current folder; parents that are neither imported nor current become the root.
     */
    public static void fillPair(Pair<List<BookmarkFolder>, List<BookmarkItem>> imported,
                                List<BookmarkFolder> current, BookmarkFolder root) {
        // A null pair is left alone; otherwise the imported lists and their folders and items are
        // changed in place.
        if (imported == null) {
            return;
        }
        String rootId = root.getId();
        List<BookmarkFolder> folders = imported.first != null ? imported.first : Collections.emptyList();

        // Current folders are indexed by id and by a parent-plus-title key for matching.
        Set<String> currentIds = new HashSet<>();
        Map<String, String> currentKeys = new HashMap<>();
        if (current != null) {
            for (BookmarkFolder folder : current) {
                currentIds.add(folder.getId());
                currentKeys.put(folderKey(folder.getParentFolderId(), folder.getTitle()), folder.getId());
            }
        }

        Map<String, BookmarkFolder> importedById = new HashMap<>();
        for (BookmarkFolder folder : folders) {
            importedById.put(folder.getId(), folder);
        }

        // Maps each imported folder id to its final id: its own, or the id of the current folder
        // it merges into.
        Map<String, String> ids = new HashMap<>();
        List<BookmarkFolder> merged = new ArrayList<>();
        for (BookmarkFolder folder : folders) {
            // Each call starts a fresh chain set; the shared ids map makes repeat visits return at
            // once.
            resolveFolder(folder, rootId, importedById, currentIds, currentKeys, ids, merged, new HashSet<>());
        }
        if (!merged.isEmpty()) {
            // Merged folders are removed from the imported list; the remaining folders keep their
            // own ids, with their parents already rewritten.
            folders.removeAll(merged);
        }

        if (imported.second != null) {
            for (BookmarkItem item : imported.second) {
                String folderId = item.getFolderId();
                // Items in an imported folder follow its final id, items already in a current
                // folder stay, and any other item goes to the root.
                String mapped = folderId != null ? ids.get(folderId) : null;
                if (mapped != null) {
                    item.setFolderId(mapped);
                } else if (folderId == null || !currentIds.contains(folderId)) {
                    item.setFolderId(rootId);
                }
            }
        }
    }

    /**
     * Returns the final id for an imported folder after fixing its parent, resolving imported
     * ancestors first so the match key uses their final ids.
     */
    private static String resolveFolder(BookmarkFolder folder, String rootId,
                                        Map<String, BookmarkFolder> importedById,
                                        Set<String> currentIds, Map<String, String> currentKeys,
                                        Map<String, String> ids, List<BookmarkFolder> merged,
                                        Set<String> visiting) {
        String id = folder.getId();
        String resolved = ids.get(id);
        if (resolved != null) {
            return resolved;
        }
        // Marks the folders on the current resolve chain, to spot a parent loop.
        visiting.add(id);

        String parent = folder.getParentFolderId();
        BookmarkFolder importedParent = parent != null ? importedById.get(parent) : null;
        // Parent cases: an empty one goes to the root; an imported parent off the chain is
        // resolved first; a parent on the chain, or known nowhere, goes to the root; a current
        // folder id stays as is.
        if (parent == null || parent.isEmpty()) {
            parent = rootId;
        } else if (importedParent != null && !visiting.contains(parent)) {
            parent = resolveFolder(importedParent, rootId, importedById, currentIds, currentKeys, ids, merged, visiting);
        } else if (importedParent != null || !currentIds.contains(parent)) {
            parent = rootId;
        }
        folder.setParentFolderId(parent);

        resolved = id;
        // A folder whose id already exists in the current set is never merged. Otherwise, imported
        // Work under the root matching current Work under the root resolves to the current id, and
        // its children then resolve their parent to that id and may merge too.
        if (!currentIds.contains(id)) {
            String existing = currentKeys.get(folderKey(parent, folder.getTitle()));
            if (existing != null) {
                resolved = existing;
                merged.add(folder);
            }
        }
        ids.put(id, resolved);
        return resolved;
    }

    private static String folderKey(String parentId, String title) {
        return (parentId != null ? parentId : "") + "\n" + (title != null ? title : "");
    }

    /**
     * Per-parent counter starting at 0.
     */
    private static int nextOrder(Map<String, Integer> orders, String folderId) {
        Integer order = orders.get(folderId);
        int next = order != null ? order + 1 : 0;
        orders.put(folderId, next);
        return next;
    }

    private static long parseTime(String value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            long time = Long.parseLong(value.trim());
            // Some writers use milliseconds or microseconds; the store keeps seconds.
            while (time > 100000000000L) {
                time /= 1000;
            }
            // Zero, negative or unparseable values take the fallback.
            return time > 0 ? time : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String tagName(String element) {
        // Skips "<" or "</" and stops at whitespace, '>' or '/': "<H3 ADD_DATE=...>" gives H3 and
        // "</dl>" gives DL.
        int start = element.startsWith("</") ? 2 : 1;
        int end = start;
        while (end < element.length()) {
            char c = element.charAt(end);
            if (Character.isWhitespace(c) || c == '>' || c == '/') {
                break;
            }
            end++;
        }
        // Locale.ROOT keeps upper-casing independent of the device language.
        return element.substring(start, end).toUpperCase(Locale.ROOT);
    }

    private static String indent(int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append("    ");
        }
        return sb.toString();
    }

    /**
     * Null becomes an empty string so attributes and titles never print "null".
     */
    public static String escape(String text) {
        return text == null ? "" : PageRenderer.escapeHtml(text);
    }

    public static String unescape(String text) {
        if (text == null) {
            return null;
        }
        // Without an '&' the text is only trimmed.
        if (text.indexOf('&') < 0) {
            return text.trim();
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            // Only a ';' within 10 characters of the '&' forms an entity: in "&amp;" the ';' is 4
            // characters on.
            if (semi > i && semi - i <= 10) {
                String entity = text.substring(i + 1, semi);
                String value = null;
                if ("amp".equals(entity)) value = "&";
                else if ("lt".equals(entity)) value = "<";
                else if ("gt".equals(entity)) value = ">";
                else if ("quot".equals(entity)) value = "\"";
                else if ("apos".equals(entity)) value = "'";
                else if ("nbsp".equals(entity)) value = " ";
                else if (entity.startsWith("#")) {
                    try {
                        // "#x41" or "#X41" is read as hex, "#65" as decimal.
                        int code = entity.startsWith("#x") || entity.startsWith("#X")
                                ? Integer.parseInt(entity.substring(2), 16)
                                : Integer.parseInt(entity.substring(1));
                        value = new String(Character.toChars(code));
                    } catch (IllegalArgumentException e) {
                        value = null;
                    }
                }
                // Unknown entities are copied a character at a time, so "&foo;" stays as written.
                if (value != null) {
                    sb.append(value);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        // The result is trimmed like the fast path above.
        return sb.toString().trim();
    }
}
