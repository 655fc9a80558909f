/*
 * Pulls a display name from the start of script text. From a leading block comment it takes the
 * rest of the line after a name or title key, from a "// ==UserScript==" header it takes the @name
 * value, and otherwise it uses up to 128 leading characters with newlines turned into spaces.
 */
package app.util2;

import java.util.Scanner;

import timber.log.Timber;

/**
 * Reads a display name from the header of a script.
 */
public class UserScriptNameParser {

    // can only get from header part
    public static String parseScriptName(String script) {
        // Null and blank input both give an empty name.
        if (script == null) {
            return "";
        }
        script = script.trim();
        if (script.isEmpty()) {
            return "";
        }
        String scriptName;
        if (script.startsWith("/*")) { // maybe a block comment
            int p = script.indexOf("*/");
            if (p > 0) {
                script = script.substring(0, p + 2);
            }
            int p1 = -1;
            String[] sizzles = new String[] {
                    "name:",
                    "title:",
                    "name ",
                    "title "
            };
            // Keys are tried in list order and the first present one wins, so "name:" beats an
            // earlier "title:"; p1 ends just past the key, or stays -1.
            for (int i = 0; i < sizzles.length && p1 < 0; i++) {
                p1 = script.indexOf(sizzles[i]);
                if (p1 >= 0) {
                    p1 += sizzles[i].length();
                }
            }
            p1 = Math.max(2, p1);
            int p2 = script.indexOf("\n", p1);
            if (p2 < 0) {
                p2 = Math.max(p1, script.length() - 2);
            }
            scriptName = script.substring(p1, p2);
        } else {
            // same as @name value
            scriptName = null;
            try {
                Scanner scan = new Scanner(script);
                boolean userscript = false;
                try {
                    while (scan.hasNextLine()) {
                        String line = scan.nextLine().trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        // Scanning stops at the first non-blank line that is not a // comment or
                        // at the closing header; @name lines count only after the opening header.
                        if (line.startsWith("//")) {
                            if ("// ==UserScript==".equals(line)) {
                                userscript = true;
                            } else if (userscript) {
                                int p1 = line.indexOf("@name");
                                if (p1 > 0) {
                                    scriptName = line.substring(p1 + "@name".length()).trim();
                                    break;
                                }
                            }
                            if ("// ==/UserScript==".equals(line)) {
                                break;
                            }
                        } else {
                            break; // non comment line
                        }
                    }
                } finally {
                    scan.close();
                }
            } catch (Exception ex) {
                Timber.e(ex);
            }
            // use head part of script as the scriptName
            if (scriptName == null) {
                if (script.length() > 128) {
                    script = script.substring(0, 128);
                }
                scriptName = script.replace("\n", " ");
            }
        }
        return scriptName.trim();
    }
}
