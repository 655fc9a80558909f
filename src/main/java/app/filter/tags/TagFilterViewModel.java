/*
 * Loads a script's settings, resources and match rules off the main thread, then turns them into
 * two tag option lists (matches and excludes) and two resource entry lists for the screen. load
 * and resolvePath start the work, fetchFilterState reads the store on an io thread, and
 * applyFilterState unpacks the result on the main thread. Edits change only the user override
 * lists, write them back through saveFilter, rebuild the option lists with rebuildLists, and fire
 * changeSignal.
 */
package app.filter.tags;

import android.util.Pair;

import androidx.lifecycle.LiveData;

import app.net.util.JsonUtils;
import app.rx.bind.Observables;
import app.script.ScriptManager;
import app.script.model.ScriptMatchConfig;
import app.script.model.ScriptMeta;
import app.script.model.ScriptPattern;
import app.script.store.ExtendedScriptStore;
import app.ui2.SingleEventLiveData;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mark.via.common.rx.AutoDisposeViewModel;

import timber.log.Timber;

public class TagFilterViewModel extends AutoDisposeViewModel {

    public final ExtendedScriptStore repository;
    /**
     * Exclude patterns from the default rules (exclude matches plus excludes). defaultSelected
     * holds the default match patterns, and extraNames and extraSelected hold the user's own
     * excludes and matches.
     */
    public final List<String> defaultNames = new ArrayList<>();
    public final List<String> defaultSelected = new ArrayList<>();
    public final List<String> extraNames = new ArrayList<>();
    public final List<String> extraSelected = new ArrayList<>();

    /**
     * Rebuilt from the four string lists by rebuildLists. options holds excludes and
     * selectedOptions holds matches, each flagged as default or user.
     */
    public final List<TagOption> selectedOptions = new ArrayList<>();
    public final List<TagOption> options = new ArrayList<>();
    public final List<PathEntry> entries = new ArrayList<>();
    public final List<PathEntry> extraEntries = new ArrayList<>();

    /**
     * Fires with a null value whenever the lists or the level change, and is exposed read-only
     * through getChanges.
     */
    public final SingleEventLiveData<Void> changeSignal = new SingleEventLiveData<>();

    public int titleLength;
    /**
     * initialCount is the run-at value from the default rules and level is the one from the user
     * overrides; saveFilter compares the two.
     */
    public int initialCount;
    public int level;
    public int filterId;

    public ScriptMeta category;

    public TagFilterViewModel(ScriptManager appComponent) {
        repository = appComponent.getScriptStore();
    }

    private void applyCurrentCategory(ScriptMeta category) {
        if (category != null) {
            load(category.getId());
        }
    }

    /**
     * Reads all four records for one id and nests them as ((meta, settings), (defaults,
     * overrides)). applyFilterState unpacks them in exactly that order, so both methods must
     * change together.
     */
    private Pair fetchFilterState(int id) {
        ScriptPattern pattern = repository.getSettings(id);
        ScriptMeta meta = repository.getScriptMeta(id);
        ScriptMatchConfig defaults = repository.getMatchRules(id);
        ScriptMatchConfig overrides = repository.getScriptOverrides(id);
        return Pair.create(Pair.create(meta, pattern),
                           Pair.create(defaults, overrides));
    }

    private void applyFilterState(Pair filterPair) {
        Pair metaAndSettings = (Pair) filterPair.first;
        category = (ScriptMeta) metaAndSettings.first;
        ScriptPattern pattern = (ScriptPattern) metaAndSettings.second;

        // When settings are missing, the content length and both entry lists keep their previous
        // values; only the meta and the match rules are refreshed.
        if (pattern != null) {
            titleLength = pattern.getContent() == null ? 0 : pattern.getContent().length();
            entries.clear();

            if (pattern.getRequires() != null) {
                for (String path : pattern.getRequires()) {
                    // Each required path becomes the entry name and its resolved URL the entry
                    // path. A null or empty URL still counts as a file, so the adapter does not
                    // dim it.
                    String url = repository.getResourceUrl(path);
                    entries.add(new PathEntry(path, url, isExistingFile(url)));
                }

                if (!entries.isEmpty()) {
                    Collections.sort(entries, (a, b) -> a.getName().compareTo(b.getName()));
                }
            }

            extraEntries.clear();

            if (pattern.getResources() != null) {
                for (int i = 0, items = pattern.getResources().length; i < items; i++) {
                    // Only the second column of each resource row is used as the name.
                    String name = pattern.getResources()[i][1];
                    String url = repository.getResourceUrl(name);
                    extraEntries.add(new PathEntry(name, url, isExistingFile(url)));
                }

                if (!extraEntries.isEmpty()) {
                    Collections.sort(extraEntries, (a, b) -> a.getName().compareTo(b.getName()));
                }
            }
        }

        // All four string lists are cleared before refilling, so a missing defaults or overrides
        // record leaves its lists empty while its run-at field keeps the old value.
        Pair matchPair = (Pair) filterPair.second;
        defaultSelected.clear();
        defaultNames.clear();
        extraSelected.clear();
        extraNames.clear();

        if (matchPair.first != null) {
            initialCount = ((ScriptMatchConfig) matchPair.first).getRunAt();
            defaultSelected.addAll(JsonUtils.parseJsonArrays(
                    ((ScriptMatchConfig) matchPair.first).getMatches(),
                    ((ScriptMatchConfig) matchPair.first).getIncludes()));
            defaultNames.addAll(JsonUtils.parseJsonArrays(
                    ((ScriptMatchConfig) matchPair.first).getExcludeMatches(),
                    ((ScriptMatchConfig) matchPair.first).getExcludes()));
        }

        if (matchPair.second != null) {
            level = ((ScriptMatchConfig) matchPair.second).getRunAt();
            extraSelected.addAll(JsonUtils.parseJsonArrays(
                    ((ScriptMatchConfig) matchPair.second).getMatches(),
                    ((ScriptMatchConfig) matchPair.second).getIncludes()));
            extraNames.addAll(JsonUtils.parseJsonArrays(
                    ((ScriptMatchConfig) matchPair.second).getExcludeMatches(),
                    ((ScriptMatchConfig) matchPair.second).getExcludes()));
        }

        rebuildLists();
    }

    private ScriptMeta lookupCategory(String path) {
        return repository.getScriptByScriptId(path);
    }

    /**
     * The id is recorded first, so a later saveFilter targets this script even before loading
     * finishes. Failures are only logged.
     */
    public void load(int id) {
        filterId = id;
        Single.fromCallable(() -> fetchFilterState(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromPublisher(this))
                .subscribe(this::applyFilterState, Timber::w);
    }

    /**
     * Looks the script up by its script id and, if found, loads it by its numeric id. A null
     * lookup result completes the Maybe empty, so nothing is loaded.
     */
    public void resolvePath(String path) {
        if (path != null && !path.isEmpty()) {
            Maybe.fromCallable(() -> lookupCategory(path))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(Observables.fromPublisher(this))
                    .subscribe(this::applyCurrentCategory, Timber::w);
        }
    }

    /**
     * Duplicates are dropped within each list, and a name already shown as an exclude is not shown
     * as a match. Example: default excludes [a, b], user matches [a], user excludes [c] and
     * default matches [a, d] give excludes [b default, c user] and matches [a default, d default];
     * the user match a is skipped because the default one already took it.
     */
    public final void rebuildLists() {
        selectedOptions.clear();
        options.clear();
        Set<String> seenNames = new HashSet<>();
        Set<String> seenSelected = new HashSet<>();

        // default excludes, unless the user now matches them
        for (String name : defaultNames) {
            if (!extraSelected.contains(name) && !seenNames.contains(name)) {
                seenNames.add(name);
                options.add(new TagOption(name, false, false));
            }
        }

        // user excludes
        for (String name : extraNames) {
            if (!seenNames.contains(name)) {
                seenNames.add(name);
                options.add(new TagOption(name, false, true));
            }
        }

        // default matches that are not excluded
        for (String name : defaultSelected) {
            if (!seenNames.contains(name) && !seenSelected.contains(name)) {
                seenSelected.add(name);
                selectedOptions.add(new TagOption(name, true, false));
            }
        }

        // user matches
        for (String name : extraSelected) {
            if (!seenSelected.contains(name)) {
                seenSelected.add(name);
                selectedOptions.add(new TagOption(name, true, true));
            }
        }

        notifyChanged();
    }

    /**
     * Drops every user match, user exclude and the user run-at value, saves that empty override,
     * then rebuilds so only the defaults remain.
     */
    public void reset() {
        // clear overrides
        extraSelected.clear();
        extraNames.clear();
        level = 0;
        saveFilter();
        rebuildLists();
    }

    public void setLevel(int level) {
        this.level = level;
        saveFilter();
        notifyChanged();
    }

    /**
     * Removes the old name from the user list that matches the option's state, then adds the
     * trimmed new name through setOptionChecked. A default option's name is not in the user lists,
     * so the default stays and the new name is added beside it.
     */
    public void renameOption(TagOption entry, String newValue) {
        if (newValue != null) {
            newValue = newValue.trim();

            if (!newValue.isEmpty() && !newValue.equals(entry.getName())) {
                boolean isSelected;

                if (!entry.isSelected()) {
                    extraNames.remove(entry.getName());
                    isSelected = false;
                } else {
                    extraSelected.remove(entry.getName());
                    isSelected = true;
                }

                setOptionChecked(newValue, isSelected);
            }
        }
    }

    /**
     * Builds the override from scratch each time and leaves out empty parts. With initialCount 2,
     * a level of 2 or 0 stores no run-at, while a level of 3 stores 3.
     */
    public final void saveFilter() {
        ScriptMatchConfig rule = new ScriptMatchConfig();

        if (level != initialCount && level != 0) {
            rule.setRunAt(level);
        }

        if (!extraSelected.isEmpty()) {
            rule.setMatches(JsonUtils.listToJsonArray(extraSelected));
        }

        if (!extraNames.isEmpty()) {
            rule.setExcludeMatches(JsonUtils.listToJsonArray(extraNames));
        }

        repository.updateUserOverrides(filterId, rule);
    }

    /**
     * Moves a trimmed name into the user match or exclude list and out of the other. If the name
     * is already in the target list, it returns without saving. If the name is already a default
     * of the target kind, it is only removed from the opposite user list.
     */
    public void setOptionChecked(String name, boolean isSelected) {
        if (name != null) {
            name = name.trim();

            if (!name.isEmpty()) {
                if (isSelected) {
                    if (!extraSelected.contains(name)) {
                        extraNames.remove(name);

                        if (!defaultSelected.contains(name)) {
                            extraSelected.add(name);
                        }
                    } else {
                        return;
                    }
                } else {
                    if (!extraNames.contains(name)) {
                        extraSelected.remove(name);

                        if (!defaultNames.contains(name)) {
                            extraNames.add(name);
                        }
                    } else {
                        return;
                    }
                }

                saveFilter();
                rebuildLists();
            }
        }
    }

    public final void notifyChanged() {
        changeSignal.setNullValue();
    }

    /**
     * A default option is flipped instead of deleted: a default exclude becomes a user match, and
     * a default match becomes a user exclude. A user option is removed from its own list only if
     * it is still there.
     */
    public void removeOption(TagOption option) {
        if (!option.isUser()) {
            setOptionChecked(option.getName(), !option.isSelected());
            return;
        }

        List<String> values;

        if (option.isSelected() && extraSelected.contains(option.getName())) {
            values = extraSelected;
        } else if (!option.isSelected() && extraNames.contains(option.getName())) {
            values = extraNames;
        } else {
            return;
        }

        values.remove(option.getName());
        saveFilter();
        rebuildLists();
    }

    public boolean isValidPath(String path) {
        return repository.cacheResource(path);
    }

    public int getCount() {
        return titleLength;
    }

    public List<TagOption> getOptions() {
        return Collections.unmodifiableList(options);
    }

    public List<TagOption> getSelectedOptions() {
        return Collections.unmodifiableList(selectedOptions);
    }

    public List<PathEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    public List<PathEntry> getExtraEntries() {
        return Collections.unmodifiableList(extraEntries);
    }

    public int getCurrentCount() {
        return initialCount;
    }

    public ScriptMeta getCategory() {
        return category;
    }

    public LiveData<Void> getChanges() {
        return changeSignal;
    }

    public int getLevel() {
        return level;
    }

    // A missing path counts as an existing file
    public final boolean isExistingFile(String path) {
        return path == null || path.isEmpty() || new File(path).isFile();
    }

}
