/*
 * Shows and edits the reading rules of one site as a list, working on an EditableSiteConf taken
 * from the SiteRepository. A row click in onOptionClicked opens a dialog, and that dialog's
 * selection handler writes one flag or mode into rules and calls refresh. refresh rebuilds every
 * row from rules and the global ReaderSettings on an IO thread, then diffs the rows into the
 * adapter on the main thread. Values that follow the global setting are wrapped by quoted, so each
 * label and each dialog shows both the site value and the inherited one. The repository is written
 * only in saveResult, run from onDestroy, which also posts a "result" fragment result with change
 * bits.
 */
package app.sitesettings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.DialogBuilder;
import app.progress.TopBar;
import app.anchor.ViewAnchor;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.rx.bind.Observables;
import app.site.config.EditableSiteConf;
import app.site.config.SiteConf;
import app.site.config.store.SiteRepository;
import app.storage.sync.SearchEngine;
import app.tabs5.HighlightSeekBar;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.EntryHelper;
import app.util2.SizeFormatter;
import app.util2.ViewStyles;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mark.viz.gp.R;
import timber.log.Timber;

/**
 * Reads its domain and option bits from the arguments made by newArgs or newArgsWithFlags. Bit 4
 * sets flag1 on a site that has no rules yet, bit 2 makes the text-size row leave the screen
 * instead of opening its dialog, and bit 1 forces the changed bit in the posted result.
 */
public class DomainOptionsFragment extends PlaceholderListFragment {
    /**
     * Argument keys; ARG_FLAGS is optional and reads as 0 when it is missing or when there are no
     * arguments.
     */
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_FLAGS = "flags";

    /**
     * Row ids carried by ListItem and CheckableItem entries; onOptionClicked and onItemClicked
     * dispatch on them, so each value must stay unique. Go by the dispatch, not the names:
     * ITEM_DOMAIN_NAME opens the text-size dialog and ITEM_UA opens the flag1024 dialog.
     */
    private static final int ITEM_USE = 3;
    private static final int ITEM_CACHE = 6;
    private static final int ITEM_COOKIES = 8;
    private static final int ITEM_SCRIPT = 5;
    private static final int ITEM_PATH = 4;
    private static final int ITEM_GENERIC = 1;
    private static final int ITEM_DOMAIN = 2;
    private static final int ITEM_USE_STYLE = 11;
    private static final int ITEM_KERN = 15;
    private static final int ITEM_DOMAIN_NAME = 14;
    private static final int ITEM_UA = 10;
    private static final int ITEM_SCRIPT_ENGINE = 9;
    private static final int ITEM_SAVE_STYLE = 13;
    private static final int ITEM_STRIKE = 12;
    private static final int ITEM_ZOOM = 7;

    public String domain;
    public ReaderSettings settings;
    public SiteRepository domainStore;
    /**
     * Working copy that every handler edits; buildRuleItems reads it and saveResult compares it
     * with the stored conf.
     */
    public EditableSiteConf rules;
    /**
     * Created empty in onViewCreated; updateList swaps its items and dispatches the diff to it.
     */
    public ItemAdapter adapter;
    /**
     * Bit set of actions taken on this screen; only bit 2, set by showSaveDialog, is read, in
     * saveResult.
     */
    public int changes;

    /**
     * Option bits from ARG_FLAGS. saveResult has a local of the same name, so it reads this field
     * as this.flags.
     */
    public int flags;

    /**
     * Arguments for a plain edit; the missing flags read as 0.
     */
    public static Bundle newArgs(String domain) {
        Bundle args = new Bundle();
        args.putString(ARG_DOMAIN, domain);
        return args;
    }

    /**
     * Arguments that also carry the option bits described on the class.
     */
    public static Bundle newArgsWithFlags(String domain, int flags) {
        Bundle args = new Bundle();
        args.putString(ARG_DOMAIN, domain);
        args.putInt(ARG_FLAGS, flags);
        return args;
    }

    /**
     * Wires the list before reading the arguments, so refresh has an adapter to diff into. The
     * adapter starts empty, so the first updateList inserts every row. CheckableItem rows route to
     * onItemClicked and ListItem rows to onOptionClicked, while TextItem2 rows get no click
     * handler.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        settings = AppComponent2.getReaderSettings();
        domainStore = AppComponent2.getSiteRepository();

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ItemAdapter(Collections.emptyList());

        adapter.register(CheckableItem.class,
                new CheckableItemAdapter((itemView, position, item) -> onItemClicked(itemView, position, item)));
        adapter.register(ListItem.class,
                new ActionItemAdapter((itemView, position, item) -> onOptionClicked(itemView, position, item)));
        adapter.register(TextItem2.class,
                new TextItemBinder2());

        recyclerView.setAdapter(adapter);

        domain = (getArguments() != null) ? getArguments().getString(ARG_DOMAIN, "www.example.com") : "www.example.com";
        flags = (getArguments() != null) ? getArguments().getInt(ARG_FLAGS, 0) : 0;
        rules = domainStore.getEditable(domain);

        // Bit 4 only applies when the site has no rules yet, so reopening a site that already has
        // rules keeps its stored flag1.
        if (rules.isEmpty() && (flags & 4) != 0) {
            rules.setFlag1(true);
        }

        // The first build runs asynchronously, so the list stays empty until it finishes.
        refresh();
    }

    /**
     * Adds one reset action to the top bar. The action only opens a confirmation; rules are not
     * touched until onResetConfirmed runs.
     */
    @Override
    public void configureHeader(TopBar tb) {
        super.configureHeader(tb);

        MenuItemHelper.setupItemFromResource(tb, R.string.str02eb);

        tb.addMenuItem(new TopBar.TopBarItem(0, 0, null, getString(R.string.str002d)),
                (v) -> {
                    showResetDialog(v);
                });
    }

    /**
     * The message is formatted with the domain; the cancel button has no handler, so it just
     * closes the dialog.
     */
    private void showResetDialog(View anchor) {
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str039f)
                .setMessage(getString(R.string.str0202, domain))
                .setPositiveButton(R.string.str002d, (v, res) -> onResetConfirmed(v, res))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Sets up the preview line above the slider. The text size set here is only a starting value,
     * because the slider listener replaces it whenever the progress changes.
     */
    private void styleValueView(TextView view) {
        view.setText(KeyboardUtils.getPreviewText());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getLargeSize(requireContext()));
        view.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
    }

    /**
     * Maps slider steps to percentages in steps of 5 starting at 50: progress p means 50 + 5p
     * percent, so a max of 30 gives 200%. selection is only drawn as the highlight mark and
     * sliderDefault sets the start. Example: a global 100 and a site 120 put the mark at step 10
     * and the thumb at step 14. Integer division drops the remainder, so 123 starts at step 14,
     * which is 120%.
     */
    private void setupPercentSlider(int selection, final TextView valueView, int sliderDefault, HighlightSeekBar slider) {
        slider.setMax(30);
        ViewStyles.applySeekBarStyle(slider);
        slider.setHighlightProgress((selection - 50) / 5);
        slider.setMinimumHeight(ViewUtils.dpToPx(requireContext(), 2.0F));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Example: progress 14 gives 50 + 70 = 120 percent, so if 14sp is 42px the preview
            // becomes 50px after the int cast.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Preview the chosen percentage on a 14sp base size
                double fs = ViewUtils.spToPx(seekBar.getContext(), 14.0F);
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fs * (50 + (progress * 5)) / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The listener is attached before this call, so a starting step other than 0 also resizes
        // the preview. A start at step 0 leaves the size set by styleValueView.
        slider.setProgress((sliderDefault - 50) / 5);
    }

    /**
     * Clears every site rule in the working copy. The store changes only later in saveResult,
     * which removes the stored entry when rules end up empty.
     */
    private void onResetConfirmed(View v, DialogBuilder.DialogResult res) {
        SizeFormatter.clearPermissions();

        rules.reset();

        refresh();
    }

    /**
     * Reads the slider only on confirm, not on each move, so cancelling leaves the site size as it
     * was. Example: progress 10 stores 100.
     */
    private void onPercentConfirmed(HighlightSeekBar slider, View v, DialogBuilder.DialogResult res) {
        final int percent = slider.getProgress() * 5 + 50;

        rules.setTextSize(percent);

        refresh();
    }

    /**
     * Writes 0, the same value used as the fallback in the reset-button check and in the percent
     * label's quoting check.
     */
    private void onPercentReset(View v) {
        rules.setTextSize(0);

        refresh();
    }

    /**
     * position indexes the very list the picker built: index 0 is the -1000 global entry and the
     * last index is the -999 custom entry. Picking the custom entry opens the text dialog and
     * changes nothing until that dialog is confirmed. Picking the current choice does nothing and
     * skips the refresh.
     */
    private void onDomainSelected(final List<SearchEngine> engines, AdapterView parent, View view, int position, long id) {
        final SearchEngine domain = engines.get(position);

        // -999 is the custom entry, -1000 the global default
        if (domain.getId() == -999) {
            showDomainNameDialog();
        } else if (domain.getId() == rules.getUserAgentChoice()) {
        } else if (domain.getId() == -1000) {
            rules.setUserAgentChoice(-1000);
            refresh();
        } else {
            rules.setUserAgentChoice(domain.getId());
            refresh();
        }
    }

    /**
     * Stores nothing when ThemeUtils.hasEmptyEntry reports the single field empty, so the previous
     * choice stays. The text is trimmed and stored before the choice switches to -999, so that
     * choice is only ever set together with fresh text.
     */
    private void onDomainNameEntered(View v, DialogBuilder.DialogResult res) {
        if (!ThemeUtils.hasEmptyEntry(res.edit, 1)) {
            rules.setCustomUserAgent(res.edit[0].trim());
            rules.setUserAgentChoice(-999);

            refresh();
        }
    }

    /**
     * Picks one of two string resources for an on/off value. With placeholder set, the same text
     * is wrapped by quoted, which is how inherited global values appear.
     */
    public final String optionLabel(boolean option, boolean placeholder) {
        if (placeholder) {
            return quoted(optionLabel(option, false));
        }
        return getString(option ? R.string.str0066 : R.string.str007f);
    }

    /**
     * Same pattern as optionLabel with its own pair of resources; used for the flag8, flag16,
     * flag32 and flag131072 rows.
     */
    public final String toggleLabel(boolean toggle, boolean placeholder) {
        if (placeholder) {
            return quoted(toggleLabel(toggle, false));
        }
        return getString(toggle ? R.string.str022f : R.string.str022b);
    }

    /**
     * Labels for the explicit choices in the cache, history and mode dialogs. With placeholder set
     * it returns the quoted optionLabel text, not its own resources.
     */
    public final String rule(boolean toggle, boolean placeholder) {
        if (placeholder) {
            return quoted(optionLabel(toggle, false));
        }
        return getString(toggle ? R.string.str0060 : R.string.str0079);
    }

    /**
     * Three-way pick that matches the item order of showUseDialog: position 0 clears flag8 so the
     * global letter spacing applies, 1 sets it true and 2 sets it false.
     */
    private void onUseRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.resetFlag8();
        } else {
            rules.setFlag8(position == 1);
        }

        refresh();
    }

    /**
     * Builds the rows on an IO thread, because buildRuleItems loads entries and reads settings,
     * and applies them on the main thread. getViewLifecycleOwner throws when the fragment has no
     * view, so refresh may only run while the view exists. Errors are only logged, and the old
     * rows stay shown.
     */
    public final void refresh() {
        Single.fromCallable(this::buildItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe((items) -> {
                    updateList(items);
                }, (error) -> {
                    Timber.w(error);
                });
    }

    /**
     * The diff must be taken against the old list before setItems replaces it. Dispatching
     * afterwards lets the adapter update only the rows that changed, rather than rebinding the
     * whole list.
     */
    public final void updateList(List<Object> items) {
        DiffCallback c = new DiffCallback(adapter.getItems(), items);
        DiffUtil.DiffResult e = DiffUtil.calculateDiff(c);

        adapter.setItems(items);

        e.dispatchUpdatesTo(adapter);
    }

    /**
     * Callable for refresh; it reads rules and domain when it runs on the IO thread, not when
     * refresh is called.
     */
    private List buildItems() {
        return buildRuleItems(rules, domain);
    }

    /**
     * Stores the dialog position as the mode, since 0 to 3 each map to themselves, so the four
     * items in showHistoryDialog must keep this order. Unlike the other mode handlers it also
     * calls SizeFormatter.clearPermissions, as onResetConfirmed does.
     */
    private void onHistoryRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.setMode32768(0);
        } else if (position == 3) {
            rules.setMode32768(3);
        } else {
            rules.setMode32768((position == 2) ? 2 : 1);
        }

        SizeFormatter.clearPermissions();
        refresh();
    }

    /**
     * Handler for showCustomDialog, the ITEM_UA row: 0 clears flag1024, and 1 or 2 store true or
     * false through setFlag1024Inverse.
     */
    private void onScriptRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.resetFlag1024();
        } else {
            rules.setFlag1024Inverse(position == 1);
        }

        refresh();
    }

    /**
     * Handler for showScriptDialog: 0 clears flag16 so the global primary setting applies, 1 sets
     * it true and 2 false.
     */
    private void onDefaultRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.resetFlag16();
        } else {
            rules.setFlag16((position == 1));
        }

        refresh();
    }

    /**
     * Handler for showFlagDialog: 0 clears flag131072 so the global kerning applies, 1 sets it
     * true and 2 false.
     */
    private void onRuleFlagSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.resetFlag131072();
        } else {
            rules.setFlag131072((position == 1));
        }

        refresh();
    }

    /**
     * Handler for showCacheDialog, using the same 0, 1, 2 scheme on flag2.
     */
    private void onCacheRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.resetFlag2();
        } else {
            rules.setFlag2((position == 1));
        }

        refresh();
    }

    /**
     * Handler for showCookieDialog, using the same 0, 1, 2 scheme on flag32.
     */
    private void onCookieRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.resetFlag32();
        } else {
            rules.setFlag32((position == 1));
        }

        refresh();
    }

    /**
     * position != 2 yields true for 1 and false for 2, the same result the other handlers get from
     * position == 1.
     */
    private void onPathRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.resetFlag4();
        } else {
            rules.setFlag4((position != 2));
        }

        refresh();
    }

    /**
     * Handler for showDnsDialog; the position is stored as mode256 unchanged.
     */
    private void onSaveRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.setMode256(0);
        } else if (position == 3) {
            rules.setMode256(3);
        } else {
            rules.setMode256((position == 2) ? 2 : 1);
        }

        refresh();
    }

    /**
     * Handler for showPrivateDialog; the position is stored as mode2048 unchanged.
     */
    private void onPrivateRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.setMode2048(0);
        } else if (position == 3) {
            rules.setMode2048(3);
        } else {
            rules.setMode2048((position == 2) ? 2 : 1);
        }

        refresh();
    }

    /**
     * Handler for showImageDialog; the position is stored as mode8192 unchanged.
     */
    private void onImageRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.setMode8192(0);
        } else if (position == 3) {
            rules.setMode8192(3);
        } else {
            rules.setMode8192((position == 2) ? 2 : 1);
        }

        refresh();
    }

    /**
     * Handler for showPopupDialog; the position is stored as mode64 unchanged.
     */
    private void onPopupRuleSelected(AdapterView parent, View view, final int position, long id) {
        if (position == 0) {
            rules.setMode64(0);
        } else if (position == 3) {
            rules.setMode64(3);
        } else {
            rules.setMode64((position == 2) ? 2 : 1);
        }

        refresh();
    }

    /**
     * Builds the choice list when the dialog opens. It takes the entries from EntryHelper, puts a
     * -1000 entry first, labelled with the quoted name of the entry whose id equals
     * settings.getSpacing(), and adds a -999 custom entry last that carries the current custom
     * text. The same list object goes to onDomainSelected, so labels and ids stay aligned by
     * index.
     */
    public final void showDomainPicker() {
        final List<SearchEngine> engines = EntryHelper.loadEntries(requireContext());
        final int engineId = settings.getSpacing();
        String engineName = "";

        for (SearchEngine e : engines) {
            if (e.getId() == engineId) {
                engineName = e.getName();
                break;
            }
        }

        final SearchEngine globalDefault = SearchEngine.create(-1000, quoted(engineName), null);

        engines.add(0, globalDefault);
        engines.add(SearchEngine.create(-999, getString(R.string.str0050), rules.getUserAgentOrDefault(null)));

        final int n = engines.size();
        final String[] labels = new String[n];

        // Stays at the global entry, index 0, when the stored choice matches no id; if ids repeat,
        // the last match wins.
        int checked = 0;

        for (int i = 0; i < n; i++) {
            labels[i] = engines.get(i).getName();

            if (engines.get(i).getId() == rules.getUserAgentChoice()) {
                checked = i;
            }
        }

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str004b)
                .setSingleChoiceItems(labels, checked, (v, p, s, i) -> onDomainSelected(engines, v, p, s, i))
                .show();
    }

    /**
     * Saves before super.onDestroy, so each destroy of this fragment writes the store if needed
     * and posts a result.
     */
    @Override
    public void onDestroy() {
        saveResult();

        super.onDestroy();
    }

    /**
     * The checked index mirrors onCacheRuleSelected: 0 while flag2 is unset, otherwise 1 for true
     * and 2 for false. The first item shows the global underline value in quotes.
     */
    public final void showCacheDialog() {
        final String generic = rule(settings.getReadingFlags().isUnderlineText(), true);
        final String ignore = rule(true, false);
        final String deny = rule(false, false);

        int checked = 0;

        if (rules.isFlag2()) {
            checked = rules.getFlag2OrDefault(false) ? 1 : 2;
        }

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str01c9)
                .setSingleChoiceItems(new String[]{
                                generic,
                                ignore,
                                deny,
                        },
                        checked,
                        (v, p, s, i) -> onCacheRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Same scheme as showCacheDialog for flag8; the first item shows the global letter spacing in
     * quotes.
     */
    public final void showUseDialog() {
        final String generic = toggleLabel(settings.getReadingFlags().isLetterSpaced(), true);
        final String ignore = toggleLabel(true, false);
        final String deny = toggleLabel(false, false);

        int checked = 0;

        if (rules.isFlag8()) {
            checked = rules.getFlag8(false) ? 1 : 2;
        }

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0028)
                .setSingleChoiceItems(new String[]{
                                generic,
                                ignore,
                                deny,
                        },
                        checked,
                        (v, p, s, i) -> onUseRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The first item is the inherited value: str01a6 when italic text is on globally, else the
     * hyphenation label, in quotes either way. This is the same text buildRuleItems shows while
     * flag4 is unset.
     */
    public final void showPathDialog() {
        final ReaderOptions options = settings.getReadingFlags();
        final String generic = optionLabel(options.isHyphenated(), false);
        final String ignore = rule(true, false);

        int checked = 0;

        if (rules.isFlag4()) {
            checked = rules.getFlag4(false) ? 1 : 2;
        }

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str01a1)
                .setSingleChoiceItems(new String[]{
                                quoted((options.isItalicText()) ? getString(R.string.str01a6) : generic),
                                ignore,
                                rule(false, false),
                        },
                        checked,
                        (v, p, s, i) -> onPathRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Turns the global strike text into an ordinal, 3 when on and 2 when off, so the first item
     * can reuse the fixed-choice text: str006f for 3, otherwise optionLabel(false). The stored
     * mode is used directly as the checked index.
     */
    public final void showHistoryDialog() {
        final int saveMode = settings.getReadingFlags().isStrikeText() ? 3 : 2;
        final String localized = optionLabel(saveMode != 2, false);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str01dd)
                .setSingleChoiceItems(new String[]{
                                quoted((saveMode == 3) ? getString(R.string.str006f) : localized),
                                rule(true, false),
                                rule(false, false),
                                getString(R.string.str006f),
                        },
                        rules.getMode32768(),
                        (v, p, s, i) -> onHistoryRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Dialog for the ITEM_SCRIPT row; it edits flag16 through onDefaultRuleSelected, with the
     * global primary value quoted first.
     */
    public final void showScriptDialog() {
        int checked = 0;

        if (rules.isFlag16()) {
            checked = (rules.getFlag16(false)) ? 1 : 2;
        }

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str007b)
                .setSingleChoiceItems(new String[]{
                                toggleLabel(settings.getReadingFlags().isPrimary(), true),
                                toggleLabel(true, false),
                                toggleLabel(false, false),
                        },
                        checked,
                        this::onDefaultRuleSelected)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Dialog for the ITEM_KERN row; it edits flag131072 with the global kerning value quoted
     * first.
     */
    public final void showFlagDialog() {
        int checked = 0;

        if (rules.isFlag131072()) {
            checked = rules.getFlag131072(false) ? 1 : 2;
        }

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0280)
                .setSingleChoiceItems(new String[]{
                                toggleLabel(settings.getReadingFlags().isKerning(), true),
                                toggleLabel(true, false),
                                toggleLabel(false, false),
                        },
                        checked,
                        this::onRuleFlagSelected)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Text-size dialog for the ITEM_DOMAIN_NAME row. Its view is built in code: a vertical layout
     * holding the preview text above a HighlightSeekBar themed by a ContextThemeWrapper.
     */
    public final void showSaveDialog() {
        // With flag 2 the slider is skipped: record a change and close
        if ((flags & 2) != 0) {
            // changes is set before leaving so that saveResult, when it runs, reports bit 2.
            changes |= 2;

            requireActivity().onBackPressed();

            return;
        }

        // The global size becomes the highlight mark, and the site size, falling back to the
        // global one, becomes the starting position.
        final int globalSelection = settings.getSelectionEnd();
        final int oldSelection = rules.getTextSizeOrDefault(globalSelection);

        final LinearLayout layout = new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                .apply((anchor) -> anchor.setOrientation(LinearLayout.VERTICAL))
                .getView();

        final TextView valueView = new ViewAnchor<>(new TextView(requireContext()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                .setPaddingsUnit(1, 12, 16, 12, 16)
                .setMinHeightUnit(1, 76)
                .apply((view) -> styleValueView(view))
                .getView();
        final HighlightSeekBar slider = new ViewAnchor<>(new HighlightSeekBar(new ContextThemeWrapper(requireActivity(),
                R.style.style0014)),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                .setAllMargins(1, 16, 0, 16, 0)
                .setPaddingVerticalUnit(1, 16)
                .apply((slider2) -> setupPercentSlider(globalSelection, valueView, oldSelection, slider2))
                .getView();

        layout.addView(valueView);
        layout.addView(slider);

        // Only the positive button reads the progress, so cancel discards any slider moves.
        DialogBuilder dialogBuilder = DialogBuilder.create(requireContext())
                .setCustomView(layout)
                .setPositiveButton(android.R.string.ok, (v, res) -> onPercentConfirmed(slider, v, res))
                .setNeutralButton(android.R.string.cancel, null);

        // The reset button is only offered when the site has its own size
        if (oldSelection == rules.getTextSizeOrDefault(0)) {
            dialogBuilder.setNegativeButton(R.string.str002d, (v) -> onPercentReset(v));
        }

        dialogBuilder.show();
    }

    /**
     * Dialog for the ITEM_SCRIPT_ENGINE row, which edits mode256. The global touch mode is already
     * an ordinal; 3 shows str006f and any value other than 2 shows the on label.
     */
    public final void showDnsDialog() {
        final int touchMode = settings.getReadingFlags().getTouchMode();
        final String localized = optionLabel(touchMode != 2, false);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0236)
                .setSingleChoiceItems(new String[]{
                                quoted((touchMode == 3) ? getString(R.string.str006f) : localized),
                                rule(true, false),
                                rule(false, false),
                                getString(R.string.str006f),
                        },
                        rules.getMode256(),
                        (v, p, s, i) -> onSaveRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Prefills the current custom text. setCanceledOnTouchOutside(false) means a tap outside does
     * not close the dialog and discard typed text, so only the buttons close it.
     */
    public final void showDomainNameDialog() {
        final String current = rules.getUserAgentOrDefault(null);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0050)
                .setCanceledOnTouchOutside(false)
                .addEditText(current, getString(R.string.str004b), 3)
                .setPositiveButton(android.R.string.ok, (view, result) -> onDomainNameEntered(view, result))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Produces every row in a fixed order: the flag1 checkbox, then sections each opened by a
     * TextItem2. Every ListItem gets !inactive as its last argument, so toggling the flag1 row
     * flips that argument for all other rows at once. Each label shows the site value when set and
     * the quoted global value otherwise. It runs on the IO thread through refresh.
     */
    public final List<Object> buildRuleItems(SiteConf rules, String domain) {
        final ReaderOptions options = settings.getReadingFlags();
        final List<Object> items = new ArrayList<>();
        final boolean inactive = rules.getFlag1();

        items.add(new CheckableItem(ITEM_GENERIC, getString(R.string.str0130, domain), inactive));
        items.add(new TextItem2(getString(R.string.str0095)));

        final int normalPercent = rules.getTextSizeOrDefault(settings.getSelectionEnd());
        // Example: 120 becomes "120%"; Locale.ROOT keeps the digits the same whatever the device
        // locale.
        String percentLabel = String.format(Locale.ROOT, "%d%%", normalPercent);
        // Quoted when the two fallbacks give different results, that is, when the shown value
        // depends on the global size.
        percentLabel = normalPercent != rules.getTextSizeOrDefault(0) ? quoted(percentLabel) : percentLabel;

        items.add(new ListItem(ITEM_DOMAIN_NAME, getString(R.string.str02f0), percentLabel, !inactive));

        final List<SearchEngine> engines = EntryHelper.loadEntries(requireContext());

        // The -999 entry's name is the custom text itself, so a custom choice shows that text as
        // the row value.
        engines.add(SearchEngine.create(-999, rules.getUserAgentOrDefault(null), null));

        // -1000 is resolved to the global id so the row can show the inherited entry's name, which
        // is then quoted. If no entry matches, the label stays null.
        int selectedId = (rules.getUserAgentChoice() == -1000) ? settings.getSpacing() : rules.getUserAgentChoice();
        String domainName = null;

        for (SearchEngine e : engines) {
            if (e.getId() == selectedId) {
                domainName = e.getName();
                break;
            }
        }

        domainName = (rules.getUserAgentChoice() == -1000) && domainName != null ? quoted(domainName) : domainName;

        items.add(new ListItem(ITEM_DOMAIN, getString(R.string.str004b), domainName, !inactive));
        items.add(new ListItem(ITEM_USE, getString(R.string.str0028), toggleLabel(rules.getFlag8(options.isLetterSpaced()), !rules.isFlag8()), !inactive));

        String columnsLabel;

        // A set flag4 shows optionLabel directly; otherwise the inherited text is built the same
        // way as in showPathDialog.
        if (rules.isFlag4()) {
            columnsLabel = optionLabel(rules.getFlag4(false), false);
        } else {
            final String genericColumnsLabel = optionLabel(options.isHyphenated(), false);

            columnsLabel = options.isItalicText() ? getString(R.string.str01a6) : genericColumnsLabel;
            columnsLabel = quoted(columnsLabel);
        }

        items.add(new ListItem(ITEM_PATH, getString(R.string.str01a1), columnsLabel, !inactive));
        items.add(new ListItem(ITEM_CACHE, getString(R.string.str01c9), optionLabel(rules.getFlag2OrDefault(options.isUnderlineText()), !rules.isFlag2()), !inactive));

        items.add(new TextItem2(getString(R.string.str0094)));

        items.add(new ListItem(ITEM_SCRIPT, getString(R.string.str007b), toggleLabel(rules.getFlag16(options.isPrimary()), !rules.isFlag16()), !inactive));
        items.add(new ListItem(ITEM_COOKIES, getString(R.string.str001d), toggleLabel(rules.getFlag32(options.isBoldText()), !rules.isFlag32()), !inactive));

        items.add(new TextItem2(getString(R.string.str0096)));

        // Modes: 0 follows the global setting, 1 on, 2 off, 3 the str006f choice
        final int privateMode = rules.getMode2048();
        // Example: mode 0 with prefer-local off globally gives ordinal 2 and the quoted
        // optionLabel(false); mode 3 gives str006f unquoted; mode 1 gives optionLabel(true).
        String privateLabel;

        if (privateMode == 0) {
            int ordinal = (options.isPreferLocal()) ? 3 : 2;

            String localized = optionLabel(ordinal != 2, false);
            localized = (ordinal == 3) ? getString(R.string.str006f) : localized;

            privateLabel = quoted(localized);
        } else {
            privateLabel = (privateMode == 3) ? getString(R.string.str006f) : optionLabel(privateMode == 1, false);
        }

        items.add(new ListItem(ITEM_USE_STYLE, getString(R.string.str0208), privateLabel, !inactive));

        // Same mapping as the mode2048 row, with the global high-contrast value as the mode 0
        // source.
        final int themeMode = rules.getMode8192();
        String themeLabel;

        if (themeMode == 0) {
            int ordinal = (options.isHighContrast()) ? 3 : 2;

            String localized = optionLabel(ordinal != 2, false);
            localized = (ordinal == 3) ? getString(R.string.str006f) : localized;

            themeLabel = quoted(localized);
        } else {
            themeLabel = (themeMode == 3) ? getString(R.string.str006f) : optionLabel(themeMode == 1, false);
        }

        items.add(new ListItem(ITEM_STRIKE, getString(R.string.str0088), themeLabel, !inactive));

        final int popupMode = rules.getMode64();
        String popupLabel;

        if (popupMode == 0) {
            // The global display mode is already an ordinal here, so any value other than 2 or 3
            // shows the on label.
            int ordinal = options.getDisplayMode();

            String localized = optionLabel(ordinal != 2, false);
            localized = (ordinal == 3) ? getString(R.string.str006f) : localized;

            popupLabel = quoted(localized);
        } else {
            popupLabel = (popupMode == 3) ? getString(R.string.str006f) : optionLabel(popupMode == 1, false);
        }

        items.add(new ListItem(ITEM_ZOOM, getString(R.string.str00a5), popupLabel, !inactive));

        final int dnsMode = rules.getMode256();
        String dnsLabel;

        // The same mapping folded into one path: the ordinal comes from the global touch mode only
        // when the site mode is 0, and only that case is quoted. Example: site mode 2 shows
        // optionLabel(false) without quotes.
        boolean defaultMode = dnsMode == 0;
        int ordinal = defaultMode ? options.getTouchMode() : dnsMode;

        String localized = optionLabel(ordinal != 2, false);
        localized = (ordinal == 3) ? getString(R.string.str006f) : localized;

        dnsLabel = defaultMode ? quoted(localized) : localized;

        items.add(new ListItem(ITEM_SCRIPT_ENGINE, getString(R.string.str0236), dnsLabel, !inactive));

        String nightLabel;

        final boolean defaultNightMode = !rules.isFlag1024();

        String settingsLabel;

        // getFlag1024Inverse gets the global light theme as its fallback. true shows
        // optionLabel(true) and false shows str0262, and the result is quoted while flag1024 is
        // unset, matching showCustomDialog.
        if (rules.getFlag1024Inverse(options.isLightTheme())) {
            settingsLabel = optionLabel(true, false);
        } else {
            settingsLabel = getString(R.string.str0262);
        }

        nightLabel = defaultNightMode ? quoted(settingsLabel) : settingsLabel;

        items.add(new ListItem(ITEM_UA, getString(R.string.str025d), nightLabel, !inactive));

        // Same pattern as the other mode rows, with the global strike text as the mode 0 source,
        // matching showHistoryDialog.
        final int saveMode = rules.getMode32768();
        String saveLabel;

        if (saveMode == 0) {
            final int saveOrdinal = options.isStrikeText() ? 3 : 2;
            final String localizedSaveLabel = optionLabel(saveOrdinal != 2, false);

            saveLabel = quoted(saveOrdinal == 3 ? getString(R.string.str006f) : localizedSaveLabel);
        } else {
            saveLabel = saveMode == 3 ? getString(R.string.str006f) : optionLabel(saveMode == 1, false);
        }

        items.add(new ListItem(ITEM_SAVE_STYLE, getString(R.string.str01dd), saveLabel, !inactive));
        items.add(new TextItem2(getString(R.string.str02d8)));
        // Final section with a single kerning row; its label is quoted while flag131072 is unset.
        items.add(new ListItem(ITEM_KERN, getString(R.string.str0280), toggleLabel(rules.getFlag131072(options.isKerning()), !rules.isFlag131072()), !inactive));

        return items;
    }

    /**
     * Formats text into the str00db resource; every inherited value shown on this screen passes
     * through here.
     */
    public final String quoted(String text) {
        return getString(R.string.str00db, text);
    }

    /**
     * Same scheme as showCacheDialog for flag32; the first item shows the global bold text value
     * in quotes.
     */
    public final void showCookieDialog() {
        final String enabled = toggleLabel(settings.getReadingFlags().isBoldText(), true);
        final String disabled = toggleLabel(false, false);

        int checked = 0;

        if (rules.isFlag32()) {
            checked = rules.getFlag32(false) ? 1 : 2;
        }

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str001d)
                .setSingleChoiceItems(new String[]{
                                enabled,
                                toggleLabel(true, false),
                                disabled,
                        },
                        checked,
                        (v, p, s, i) -> onCookieRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Only the ITEM_GENERIC checkbox is handled. It stores the opposite of the row's shown state
     * in flag1 and rebuilds, which changes the last argument of every other row.
     */
    public final void onItemClicked(View view, int position, CheckableItem item) {
        final int id = item.getId();

        if (id == ITEM_GENERIC) {
            rules.setFlag1(!item.getChecked());

            refresh();

            return;
        }
    }

    /**
     * Maps each row id to its dialog; an unknown id does nothing.
     */
    public final void onOptionClicked(View view, int position, ListItem item) {
        final int id = item.getId();

        if (id == ITEM_USE) {
            showUseDialog();
        } else if (id == ITEM_CACHE) {
            showCacheDialog();
        } else if (id == ITEM_DOMAIN) {
            showDomainPicker();
        } else if (id == ITEM_SCRIPT) {
            showScriptDialog();
        } else if (id == ITEM_COOKIES) {
            showCookieDialog();
        } else if (id == ITEM_PATH) {
            showPathDialog();
        } else if (id == ITEM_ZOOM) {
            showPopupDialog();
        } else if (id == ITEM_USE_STYLE) {
            showPrivateDialog();
        } else if (id == ITEM_SCRIPT_ENGINE) {
            showDnsDialog();
        } else if (id == ITEM_UA) {
            showCustomDialog();
        } else if (id == ITEM_DOMAIN_NAME) {
            showSaveDialog();
        } else if (id == ITEM_STRIKE) {
            showImageDialog();
        } else if (id == ITEM_SAVE_STYLE) {
            showHistoryDialog();
        } else if (id == ITEM_KERN) {
            showFlagDialog();
        }
    }

    /**
     * Nested conditional: 0 while flag1024 is unset, otherwise 1 for true and 2 for false. The
     * first item repeats the global light-theme label in quotes, the same text as the ITEM_UA row.
     */
    public final void showCustomDialog() {
        final int checked = rules.isFlag1024() ? rules.getFlag1024Inverse(true) ? 1 : 2 : 0;

        final String localized = settings.getReadingFlags().isLightTheme() ? optionLabel(true, false) : getString(R.string.str0262);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str025d)
                .setSingleChoiceItems(new String[]{
                                quoted(localized),
                                optionLabel(true, false),
                                getString(R.string.str0262),
                        },
                        checked,
                        (v, p, s, i) -> onScriptRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Dialog for the ITEM_ZOOM row, which edits mode64; the global display mode ordinal gives the
     * quoted first item.
     */
    public final void showPopupDialog() {
        final int displayMode = settings.getReadingFlags().getDisplayMode();
        final String localized = optionLabel(displayMode != 2, false);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str00a5)
                .setSingleChoiceItems(new String[]{
                                quoted((displayMode == 3) ? getString(R.string.str006f) : localized),
                                rule(true, false),
                                rule(false, false),
                                getString(R.string.str006f),
                        },
                        rules.getMode64(),
                        (v, p, s, i) -> onPopupRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Dialog for the ITEM_USE_STYLE row, which edits mode2048; global prefer-local is mapped to
     * ordinal 3 or 2 for the first item.
     */
    public final void showPrivateDialog() {
        final int displayMode = settings.getReadingFlags().isPreferLocal() ? 3 : 2;
        final String localized = optionLabel(displayMode != 2, false);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0208)
                .setSingleChoiceItems(new String[]{
                                quoted((displayMode == 3) ? getString(R.string.str006f) : localized),
                                rule(true, false),
                                rule(false, false),
                                getString(R.string.str006f),
                        },
                        rules.getMode2048(),
                        (v, p, s, i) -> onPrivateRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Dialog for the ITEM_STRIKE row, which edits mode8192; global high contrast is mapped to
     * ordinal 3 or 2 for the first item.
     */
    public final void showImageDialog() {
        final int displayMode = settings.getReadingFlags().isHighContrast() ? 3 : 2;
        final String localized = optionLabel(displayMode != 2, false);

        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0088)
                .setSingleChoiceItems(new String[]{
                                quoted((displayMode == 3) ? getString(R.string.str006f) : localized),
                                rule(true, false),
                                rule(false, false),
                                getString(R.string.str006f),
                        },
                        rules.getMode8192(),
                        (v, p, s, i) -> onImageRuleSelected(v, p, s, i))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Compares the working copy with the stored conf, and writes nothing when both are absent or
     * equal. When they differ, an empty rule set removes the stored entry rather than saving it
     * empty, and bit 1 is set. The bundle is posted under "result" on every call, with "changed"
     * present only when a bit is set.
     */
    public final void saveResult() {
        final Bundle bundle = new Bundle();
        final SiteConf persisted = domainStore.getSiteConf(domain);

        int flags = 0;

        // Skips a site that had no stored conf and still has no rules, so opening and closing such
        // a site writes nothing and sets no bit.
        if (persisted != null || !rules.isEmpty()) {
            if (persisted == null || !persisted.equals(rules)) {
                if (rules.isEmpty()) {
                    domainStore.remove(domain);
                } else {
                    domainStore.saveSite(domain, rules);
                }

                flags |= 1;
            }
        }

        // Argument bit 1 reports a change even when nothing was written; bit 2 comes from the
        // text-size shortcut in showSaveDialog.
        flags |= ((this.flags & 1) != 0) ? 1 : 0;
        flags |= ((changes & 2) != 0) ? 2 : 0;

        if (flags != 0) {
            bundle.putInt("changed", flags);
        }

        // Posted even when no bit is set, so a listener also gets a bundle without "changed" when
        // nothing changed.
        getParentFragmentManager().setFragmentResult("result", bundle);
    }
}
