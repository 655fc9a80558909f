/*
 * Clears browsing data chosen by a bit mask: 0x1 covers caches, web storage and history; 0x2
 * cookies; 0x4 form data; 0x8 permissions; 0x10 local files; 0x20 icons; and 0x40 all tabs.
 * applyAutoClean applies the mask read from getDensity, and it also forces the 0x1 group once five
 * days have passed since the time from getReadDuration. showRestoreOptionsDialog edits that same
 * getDensity mask. showCleanOptionsDialog clears data at once and keeps its own choice through
 * getBottomPadding. Both dialogs map list positions to bits in the same flagValues order.
 */
package app.util2;

import android.content.Context;

import app.data.model.HistoryItem;
import app.dialog.DialogBuilder;
import app.flags.OptionFlags;
import app.flags.ReaderSettings;
import app.history.HistoryStore;
import app.script.store.ExtendedScriptStore;
import app.tabs3.TabStore;
import app.ui.util.UiMessages;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mark.viz.gp.R;

public class DataClearHelper {
    /**
     * Any of the stores may be null; a null store or tabStore skips only its own step. The value
     * of getReadDuration is treated as a millisecond timestamp. With EXPIRY_MS at 432,000,000 ms,
     * a stamp six days old triggers the 0x1 group even when bit 0x1 is off.
     */
    public static void applyAutoClean(Context context,
                                      ReaderSettings prefs,
                                      ExtendedScriptStore store,
                                      TabStore tabStore,
                                      HistoryStore historyStore) {
        int flags = prefs.getDensity();
        final long EXPIRY_MS = TimeUnit.DAYS.toMillis(5);
        
        boolean shouldClean = (flags & 1) != 0 || (System.currentTimeMillis() - prefs
                .getReadDuration()) >= EXPIRY_MS;
        if (shouldClean) {
            CacheCleaner.clearAllCaches(context);
            SizeFormatter.clearWebStorage(context);
            prefs.clearHistory();
            if (store != null) {
                store.hasScripts();
            }
        }
        
        if ((flags & 2) != 0) {
            SizeFormatter.clearCookies(context);
        }
        
        if ((flags & 4) != 0) {
            SizeFormatter.clearFormData(context);
        }
        
        if ((flags & 0x40) != 0 && tabStore != null) {
            // Tab deletion is handed to a background thread, while the other steps are called
            // directly.
            UiThreads.runInBackground(tabStore::deleteAllTabs);
        }
        
        if ((flags & 8) != 0) {
            SizeFormatter.clearPermissions();
        }
        
        if ((flags & 0x10) != 0) {
            SizeFormatter.clearLocalFiles(context);
        }
        
        if ((flags & 0x20) != 0) {
            // Bit 0x20 calls clearIcons and then prunes the icon directory against the urls still
            // in history.
            SizeFormatter.clearIcons(context);
            removeStoredUrls(context, historyStore);
        }
    }
    
    /**
     * Preselects the rows whose bits are set in the getBottomPadding mask. When OK is pressed, it
     * clears each checked group and saves the checked mask back, so the next opening shows the
     * same choice. Unlike the automatic clean, bit 0x4 here also sets OptionFlags smallCaps to
     * true.
     */
    public static void showCleanOptionsDialog(final Context context,
                                              final ReaderSettings prefs,
                                              final ExtendedScriptStore store,
                                              final TabStore tabStore,
                                              final HistoryStore historyStore) {
        // flag bits in the order of the items in R.array.array0002
        final int[] flagValues = new int[]{
                0x1,
                0x2,
                0x4,
                0x40,
                0x8,
                0x10,
                0x20,
        };
        int[] selectedFlags = new int[flagValues.length];
        int currentFlags = prefs.getBottomPadding();
        int selectedCount = 0;
        
        // Collects list positions, not bits: a stored mask of 0x41 preselects positions 0 and 3,
        // since 0x40 is fourth in flagValues. Arrays.copyOf then trims the array to the count
        // found.
        for (int i = 0; i < flagValues.length; i++) {
            if ((flagValues[i] & currentFlags) != 0) {
                selectedFlags[selectedCount++] = i;
            }
        }
        
        DialogBuilder
                .create(context)
                .setTitle2(R.string.str009e)
                .setChoiceItems(R.array.array0002, Arrays.copyOf(selectedFlags, selectedCount))
                .setPositiveButton(android.R.string.ok,
                        (dialog, view) -> {
                            int newFlags = 0;
                            int updateCount = 0;
                            
                            // Summing acts as OR because each position maps to a distinct bit,
                            // provided view.selected repeats no position. Checking nothing skips
                            // every clear and stores 0.
                            if (view.selected != null && view.selected.length > 0) {
                                for (int flagIndex : view.selected) {
                                    newFlags += flagValues[flagIndex];
                                }
                                
                                if ((newFlags & 0x1) != 0) {
                                    CacheCleaner.clearAllCaches(context);
                                    SizeFormatter.clearWebStorage(context);
                                    prefs.clearHistory();
                                    if (store != null) {
                                        store.hasScripts();
                                    }
                                    updateCount++;
                                }
                                
                                if ((newFlags & 0x2) != 0) {
                                    SizeFormatter.clearCookies(context);
                                    updateCount++;
                                }
                                
                                if ((newFlags & 0x4) != 0) {
                                    SizeFormatter.clearFormData(context);
                                    updateCount++;
                                    OptionFlags.getInstance().setSmallCaps(true);
                                }
                                
                                if ((newFlags & 0x40) != 0 && tabStore != null) {
                                    UiThreads.runInBackground(tabStore::deleteAllTabs);
                                    updateCount++;
                                }
                                
                                if ((newFlags & 0x8) != 0) {
                                    SizeFormatter.clearPermissions();
                                    updateCount++;
                                }
                                
                                if ((newFlags & 0x10) != 0) {
                                    SizeFormatter.clearLocalFiles(context);
                                    updateCount++;
                                }
                                
                                if ((newFlags & 0x20) != 0) {
                                    SizeFormatter.clearIcons(context);
                                    removeStoredUrls(context, historyStore);
                                    updateCount++;
                                }
                                
                                // The confirmation popup appears only when at least one group was
                                // cleared.
                                if (updateCount > 0) {
                                    UiMessages.showPopupRes(context, R.string.str00d2);
                                }
                            }
                            
                            prefs.setBottomPadding(newFlags);
                        })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }
    
    /**
     * Edits the mask that applyAutoClean reads from getDensity without clearing anything now,
     * using the same list and bit order as the clean dialog. A null selection saves 0.
     */
    public static void showRestoreOptionsDialog(Context context, final ReaderSettings settings) {
        // flag bits in the order of the items in R.array.array0002
        final int[] flagValues = new int[]{
                0x1,
                0x2,
                0x4,
                0x40,
                0x8,
                0x10,
                0x20,
        };
        
        int[] selectedFlags = new int[flagValues.length];
        int currentFlags = settings.getDensity();
        int selectedCount = 0;
        
        for (int i = 0; i < flagValues.length; i++) {
            if ((flagValues[i] & currentFlags) != 0) {
                selectedFlags[selectedCount++] = i;
            }
        }
        
        DialogBuilder
                .create(context)
                .setTitle2(R.string.str009f)
                .setChoiceItems(R.array.array0002, Arrays.copyOf(selectedFlags, selectedCount))
                .setPositiveButton(android.R.string.ok,
                        (dialog, view) -> {
                            int restoredFlags = 0;
                            if (view.selected != null) {
                                for (int flagIndex : view.selected) {
                                    restoredFlags += flagValues[flagIndex];
                                }
                            }
                            settings.setDensity(restoredFlags);
                        })
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }
    
    /**
     * Collects every history url and deletes the cached icons of all other urls. With no store or
     * an empty history it returns before deleting anything, so no icon is removed.
     */
    public static void removeStoredUrls(Context context, HistoryStore store) {
        if (store == null) {
            return;
        }
        
        List<HistoryItem> items = store.getAllSorted();
        if (items == null || items.isEmpty()) {
            return;
        }
        
        Set<String> urls = new HashSet<>();
        for (HistoryItem item : items) {
            urls.add(item.getUrl());
        }
        
        IconCache.deleteIconsExcept(IconCache.getIconDirectory(context), urls);
    }
}
