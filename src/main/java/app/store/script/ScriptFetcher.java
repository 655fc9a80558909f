package app.store.script;

import java.util.ArrayList;
import java.util.List;

import app.data.model.AddonItem;
import app.script.model.ScriptBundle;
import app.script.model.ScriptMeta;
import app.script.store.ExtendedScriptStore;

/**
 * Turns the add-on records of old backups into ScriptBundles and stores bundles.
 */
public class ScriptFetcher {

    /**
     * Old add-ons carry their code, a name and the sites they run on (the comma-separated url);
     * each becomes a user script with that header. Records without code are skipped.
     */
    public static List<ScriptBundle> fromAddons(List<AddonItem> items) {
        // Null input gives an empty list, never null.
        List<ScriptBundle> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (AddonItem item : items) {
            if (item == null || item.getCode() == null || item.getCode().isEmpty()) {
                continue;
            }
            // Falls back to the url when the name is null or empty; a record with neither is
            // skipped below.
            String name = item.getName() != null && !item.getName().isEmpty() ? item.getName() : item.getUrl();
            if (name == null || name.isEmpty()) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            text.append("// ==UserScript==\n");
            // Line breaks become spaces because each header key must stay on one line; a break
            // would end the header line and turn the rest into script code.
            text.append("// @name ").append(name.replace('\n', ' ')).append('\n');
            if (item.getAuthor() != null && !item.getAuthor().isEmpty()) {
                text.append("// @author ").append(item.getAuthor().replace('\n', ' ')).append('\n');
            }
            if (item.getInfo() != null && !item.getInfo().isEmpty()) {
                text.append("// @description ").append(item.getInfo().replace('\n', ' ')).append('\n');
            }
            // Each non-empty site gets its own @include line; empty entries are skipped rather
            // than written as an @include with no pattern.
            for (String site : item.getTags()) {
                if (!site.isEmpty()) {
                    text.append("// @include ").append(site).append('\n');
                }
            }
            text.append("// ==/UserScript==\n");
            text.append(item.getCode());
            // A record whose text does not parse into a bundle is dropped and does not stop the
            // rest.
            ScriptBundle bundle = ScriptBundle.parse(text.toString(), null);
            if (bundle != null) {
                result.add(bundle);
            }
        }
        return result;
    }

    /**
     * Adds each bundle, or replaces the stored script with the same script id.
     */
    public static void saveBundles(ExtendedScriptStore store, List<ScriptBundle> bundles) {
        for (ScriptBundle bundle : bundles) {
            // Matching on the script id means importing the same script twice updates it instead
            // of adding a duplicate.
            ScriptMeta stored = store.getScriptByScriptId(bundle.getScriptId());
            if (stored != null) {
                store.updateScript(stored.getId(), bundle);
            } else {
                store.addScript(bundle);
            }
        }
    }
}
