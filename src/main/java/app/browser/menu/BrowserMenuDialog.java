/*
 * Shows the browser menu as a dialog whose entries sit in a horizontal grid of five columns and
 * one or two rows, paged sideways with a page indicator and a row of two buttons. onCreate reads
 * the newInstance arguments, onCreateView builds the views in code, and onViewCreated loads reader
 * settings, fills and decorates items in refreshMenuItems, pads and reorders them with paginate,
 * then attaches the adapter. A tap, a long press or the prev button records selectedId and
 * selectedFlags and dismisses the dialog. onDestroy then posts both values as the "menu_result"
 * fragment result, and onResume applies the window's width, gravity, dim and animation.
 */
package app.browser.menu;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.SettingsHolder;
import app.browser.items.BrowserMenuAdapter;
import app.browser.items.MenuInfo;
import app.features.AppConfigs;
import app.flags.ReaderOptions;
import app.flags.ReaderSettings;
import app.pages.PackageUtils;
import app.site.config.SiteConf;
import inject.AppComponent2;
import app.theme.ThemeDrawables;
import app.ui2.WidthLimitedDialogFragment;
import app.util2.ViewStyles;
import app.tabs5.PageIndicatorView;
import app.anchor.ViewAnchor;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.browser.url.UrlHelper;
import mark.viz.gp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowserMenuDialog
        extends WidthLimitedDialogFragment {

    /**
     * Window width applied in onResume; the default -1 equals MATCH_PARENT and is kept when no
     * "width" argument is given.
     */
    public int width = -1;
    /**
     * Only the TOP and BOTTOM bits are tested: they choose the view order in onCreateView, the
     * animation style in onResume and the shake direction when paging.
     */
    public int gravity = Gravity.BOTTOM;

    public BrowserMenuAdapter adapter;
    public RecyclerView recyclerView;

    public PageIndicatorView indicator;
    public View prevButton;
    public View nextButton;

    /**
     * Shared list: refreshMenuItems leaves it flat and free of duplicates, regroupItems turns it
     * into the padded, reordered form. Adapter positions, findItemById and indexOfItemById all
     * work on whichever form it holds at the time.
     */
    public final List<MenuInfo> items = new ArrayList<>();

    /**
     * Row count of the horizontal grid, 1 or 2, set in onViewCreated; spanCount * 5 is the number
     * of cells on one page wherever it appears.
     */
    public int spanCount;
    public ReaderSettings dataSource;

    public String url = null;
    public String title = null;
    /**
     * Both stay 0 when the dialog closes without a choice, so the posted result then carries id 0
     * and flags 0.
     */
    public int selectedId = 0;
    public int selectedFlags = 0;

    /**
     * Same as a tap except that bit 2 is set instead of bit 1, so the result's receiver can tell a
     * long press from a tap.
     */
    private boolean onItemLongClick(View view, int pos) {
        MenuInfo item = items.get(pos);
        selectedId = item.getId();
        // Bit 4 marks a disabled item and bit 8 a checked one, e.g. a disabled, checked item
        // long-pressed gives 4 | 2 | 8 = 14.
        selectedFlags = (item.isEnabled() ? 0 : 4) | 2 | (item.isChecked() ? 8 : 0);
        dismiss();
        return true;
    }

    /**
     * The bundle keys written here are the ones onCreate reads back.
     */
    public static BrowserMenuDialog newInstance(String url, String title, int width, int gravity) {
        Bundle bundle = new Bundle();
        BrowserMenuDialog fragment = new BrowserMenuDialog();
        bundle.putString("title", title);
        bundle.putString("url", url);
        bundle.putInt("width", width);
        bundle.putInt("gravity", gravity);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void bindPrevIcon(ImageView view) {
        view.setImageDrawable(ThemeDrawables.getIcon(requireContext(),
                R.drawable.draw0037, R.string.str032e));
        view.setContentDescription(getString(R.string.str0145));
        ViewStyles.tintImageAccent(view);
    }

    private void bindNextIcon(ImageView view) {
        view.setImageDrawable(ThemeDrawables.getIcon(requireContext(),
                R.drawable.draw0067, R.string.str0365));
        view.setContentDescription(getString(android.R.string.cancel));
        ViewStyles.tintImageAccent(view);
    }

    /**
     * Dismisses without touching the selection, so the result carries whatever selectedId and
     * selectedFlags already hold, normally 0 and 0.
     */
    private void onNextClick(View view) {
        dismiss();
    }

    private void onPrevClick(View view) {
        // Reported as a tap (flag 1) on id 21, an id BrowserMenuFactory never builds, so it cannot
        // be confused with a grid entry.
        selectedId = 21;
        selectedFlags = 1;
        dismiss();
    }

    private void onItemClick(View view, int pos) {
        MenuInfo item = items.get(pos);
        // Item 9 pages the grid forward instead of closing the menu
        if (item.getId() == 9) {
            // Stays -1 when the layout manager is not a grid or nothing is visible, and either
            // case ends the paging below.
            int last = -1;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                last = ((GridLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();
            }
            // With one page or fewer (padded count at most spanCount * 5) there is nothing to page
            // to.
            if (last == -1 || adapter.getItemCount() <= spanCount * 5) {
                return;
            }
            // Example with spanCount 2 and 20 padded items: on page 0 the last visible position is
            // 9, so nextItem is 19 and page 1 is shown.
            int nextItem = last + spanCount * 5;
            int nextPage = indicator.getCurrentIndex() + 1;

            // From page 1 the last visible position is 19, giving 29, which is past the end, so
            // paging wraps to position 0 and page 0.
            if (nextItem >= adapter.getItemCount()) {
                nextItem = 0;
                nextPage = 0;
            }

            recyclerView.scrollToPosition(nextItem);
            indicator.setCurrentIndex(nextPage);

            Dialog dialog = getDialog();
            if (dialog == null || dialog.getWindow() == null) {
                return;
            }

            // The shake direction follows the dialog's edge, so a bottom dialog and a top dialog
            // move differently.
            boolean isBottom = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
            ViewUtils.shakeVertically(dialog.getWindow().getDecorView(), isBottom);
            return;
        }
        selectedId = item.getId();
        // A tap sets bit 1, e.g. an enabled, unchecked item gives flags 1.
        selectedFlags = (item.isEnabled() ? 0 : 4) | 1 | (item.isChecked() ? 8 : 0);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Read here because gravity was already filled from the arguments in onCreate.
        boolean isTop = (gravity & Gravity.TOP) == Gravity.TOP;

        LinearLayout layout = new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .apply(l -> l.setOrientation(LinearLayout.VERTICAL))
                .getView();

        recyclerView = new ViewAnchor<>(new RecyclerView(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .getView();

        // The margins swap with isTop so the wider 4dp gap always faces the button row, which sits
        // above the indicator when on top and below it otherwise.
        indicator = new ViewAnchor<>(new PageIndicatorView(requireContext()),
                new LinearLayout.LayoutParams(-2, -2))
                .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, isTop ? 4 : 2)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, isTop ? 2 : 4)
                .getView();

        LinearLayout controls = new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(-1,
                        ResourceUtils.getDimen(requireContext(), R.dimen.dimen0001)))
                .setGravity(Gravity.BOTTOM)
                .apply(l -> l.setOrientation(LinearLayout.HORIZONTAL))
                .getView();

        // With weight 3 for the space and 1 for each button, the row's width splits 3:1:1, leaving
        // the two buttons a fifth each at the row's end.
        Space space = new ViewAnchor<>(new Space(requireContext()),
                new LinearLayout.LayoutParams(0, -2))
                .setWeight(3)
                .getView();

        prevButton = new ViewAnchor<>(new ImageView(requireContext()),
                new LinearLayout.LayoutParams(0, -1))
                .setWeight(1)
                .setPadding(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0000))
                .setBackgroundRes(R.drawable.draw000e)
                .apply(this::bindPrevIcon)
                .getView();

        nextButton = new ViewAnchor<>(new ImageView(requireContext()),
                new LinearLayout.LayoutParams(0, -1))
                .setWeight(1)
                .setPadding(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0000))
                .setBackgroundRes(R.drawable.draw000e)
                .apply(this::bindNextIcon)
                .getView();

        controls.addView(space);
        controls.addView(prevButton);
        controls.addView(nextButton);

        // A top dialog stacks the views in reverse so the buttons sit at the outer edge, and the
        // next icon is turned 180 degrees to match.
        if (isTop) {
            layout.addView(controls);
            layout.addView(indicator);
            layout.addView(recyclerView);
            nextButton.setRotation(180);
        } else {
            layout.addView(recyclerView);
            layout.addView(indicator);
            layout.addView(controls);
        }

        return layout;
    }

    /**
     * Needs dataSource to be set. It rebuilds the flat list, so regroupItems must run again
     * afterwards before the grid reads items.
     */
    public final void refreshMenuItems() {
        items.clear();

        // The order of ids returned here is the order of the menu entries.
        int[] menuItemIds = dataSource.getMargins();
        final Set<Integer> uniqueIds = new HashSet<>();
        // Example: ids {3, 1, 3} give entries 3 then 1.
        for (int id : menuItemIds) {
            // A repeated id is skipped, so each item appears once.
            if (uniqueIds.contains(id)) {
                continue;
            }

            uniqueIds.add(id);
            MenuInfo menuItem = BrowserMenuFactory.buildMenuItem(requireContext(), id);
            items.add(menuItem);
        }

        // Toggle entries follow one pattern: the check state comes from settings, and the subtitle
        // is one of two format strings chosen by that state, filled with the entry's own title.
        MenuInfo animationItem = findItemById(1);
        if (animationItem != null) {
            animationItem.setChecked(dataSource.isAnimating());
            int stateResId = animationItem.isChecked() ? R.string.str01c3 : R.string.str01c2;
            animationItem.setSubtitle(getString(stateResId, getString(R.string.str0024)));
        }

        MenuInfo isBoldItem = findItemById(5);
        if (isBoldItem != null) {
            isBoldItem.setChecked(dataSource.getReadingFlags().isBoldText());
            int stateResId = isBoldItem.isChecked() ? R.string.str01c3 : R.string.str01c2;
            isBoldItem.setSubtitle(getString(stateResId, getString(R.string.str001d)));
        }

        MenuInfo bookmarkItem = findItemById(7);
        if (bookmarkItem != null) {
            // Checked and retitled when the bookmark store already holds an entry for this url.
            boolean exists = AppComponent2.getBookmarkStore().findItemByUrl(url) != null;
            int titleResId = exists ? R.string.str0083 : R.string.str0000;
            bookmarkItem.setTitle(getString(titleResId));
            bookmarkItem.setChecked(exists);
        }

        MenuInfo historyItem = findItemById(40);
        if (historyItem != null) {
            // Same as the bookmark entry, but looked up by url in the history store.
            boolean exists = AppComponent2.getHistoryStore().findByKey(url) != null;
            int titleResId = exists ? R.string.str015b : R.string.str0001;
            historyItem.setTitle(getString(titleResId));
            historyItem.setChecked(exists);
        }

        MenuInfo isLetterSpacedItem = findItemById(8);
        if (isLetterSpacedItem != null) {
            isLetterSpacedItem.setChecked(dataSource.getReadingFlags().isLetterSpaced());
            int stateResId = isLetterSpacedItem.isChecked() ? R.string.str01c3 : R.string.str01c2;
            isLetterSpacedItem.setSubtitle(getString(stateResId, getString(R.string.str0028)));
        }

        MenuInfo clearWebDataItem = findItemById(12);
        if (clearWebDataItem != null) {
            // Hidden for file URIs and shown for every other url.
            boolean visible = !UrlHelper.instance.isFileUri(url);
            clearWebDataItem.setVisible(visible);
        }

        MenuInfo renderPdfViaGView = findItemById(14);
        if (renderPdfViaGView != null) {
            boolean visible = UrlHelper.instance.isWebUrl(url);
            renderPdfViaGView.setVisible(visible);
        }

        MenuInfo pageInfoItem = findItemById(15);
        if (pageInfoItem != null) {
            // Shown for web urls, and for file URIs only on Lollipop and later.
            boolean visible = UrlHelper.instance.isWebUrl(url)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && UrlHelper.instance.isFileUri(url));
            pageInfoItem.setVisible(visible);
        }

        MenuInfo isLockedItem = findItemById(16);
        if (isLockedItem != null) {
            isLockedItem.setChecked(dataSource.isLocked());
            int stateResId = isLockedItem.isChecked() ? R.string.str01c3 : R.string.str01c2;
            isLockedItem.setSubtitle(getString(stateResId, getString(R.string.str001b)));
        }

        MenuInfo isHyphenatedItem = findItemById(17);
        if (isHyphenatedItem != null) {
            ReaderOptions flags = dataSource.getReadingFlags();
            // Checked when either flag departs from the plain state; the title favours the italic
            // case first, then not hyphenated, then a third default.
            boolean checked = flags.isItalicText()
                    || !flags.isHyphenated();

            int titleResId = flags.isItalicText() ? R.string.str019e
                    : !flags.isHyphenated() ? R.string.str019f
                    : R.string.str01a0;

            isHyphenatedItem.setTitle(getString(titleResId));
            isHyphenatedItem.setChecked(checked);
        }

        MenuInfo isParagraphsItem = findItemById(19);
        if (isParagraphsItem != null) {
            // The subtitle is set only when checked; otherwise the entry keeps whatever subtitle
            // it was built with.
            isParagraphsItem.setChecked(dataSource.getSpacing() != 0);
            if (isParagraphsItem.isChecked()) {
                isParagraphsItem.setSubtitle(getString(R.string.str01c5,
                        getString(R.string.str004b)));
            }
        }

        MenuInfo isBoldAllItem = findItemById(26);
        if (isBoldAllItem != null) {
            // An empty authority skips the site lookup and leaves the entry unchecked.
            String authority = UrlHelper.instance.getAuthority(url);
            SiteConf conf = StringUtils.isEmpty(authority) ? null
                    : AppComponent2.getSiteRepository().getSiteConf(authority);
            isBoldAllItem.setChecked(conf != null && conf.getFlag1());

            int stateResId = isBoldAllItem.isChecked() ? R.string.str01c3 : R.string.str01c2;
            isBoldAllItem.setSubtitle(getString(stateResId, getString(R.string.str02eb)));
        }

        MenuInfo toggleDesktopItem = findItemById(27);
        if (toggleDesktopItem != null) {
            // All four must hold, and the && chain stops early, so the config and script-store
            // lookups run only for web urls with the local-only flag set.
            boolean checked = UrlHelper.instance.isWebUrl(url)
                    && dataSource.getReadingFlags().isLocalOnly()
                    && !AppConfigs.getConfig().matchesWls(url)
                    && SettingsHolder.getPreferences().getScriptStore().isEnabledFor(url);
            toggleDesktopItem.setChecked(checked);
            int stateResId = toggleDesktopItem.isChecked() ? R.string.str01c3 : R.string.str01c2;
            toggleDesktopItem.setSubtitle(getString(stateResId, getString(R.string.str02dd)));
        }

        MenuInfo selectionItem = findItemById(29);
        if (selectionItem != null) {
            // Checked whenever the stored selection end is anything other than 100.
            selectionItem.setChecked(dataSource.getSelectionEnd() != 100);
            selectionItem.setVisible(!UrlHelper.instance.isFileUri(url));
            selectionItem.setSubtitle(getString(R.string.str01c5, getString(R.string.str02f0)));
        }

        MenuInfo columnWidthMenuItem = findItemById(30);
        if (columnWidthMenuItem != null) {
            // A stored column width of 1 gives value 0, the default title and no check; e.g. 3
            // gives value 2, which picks index 2 of the string array as the title and checks the
            // entry.
            int value = dataSource.getColumnWidth() - 1;
            if (value == 0) {
                columnWidthMenuItem.setTitle(getString(R.string.str0255));
                columnWidthMenuItem.setChecked(false);
            } else {
                columnWidthMenuItem.setTitle(ThemeUtils.getStringArrayItem(requireContext(),
                        R.array.array0007, value));
                columnWidthMenuItem.setChecked(true);
            }
        }

        MenuInfo isPrimaryItem = findItemById(28);
        if (isPrimaryItem != null) {
            isPrimaryItem.setChecked(dataSource.getReadingFlags().isPrimary());
            int stateResId = isPrimaryItem.isChecked() ? R.string.str01c3 : R.string.str01c2;
            isPrimaryItem.setSubtitle(getString(stateResId, getString(R.string.str007b)));
        }

        MenuInfo clearOtherDataItem = findItemById(32);

        if (clearOtherDataItem != null) {
            boolean visible = !PackageUtils.isInternalUrl(requireContext(), url);
            clearOtherDataItem.setVisible(visible);
        }

        MenuInfo redditItem = findItemById(23);
        if (redditItem != null) {
            // All three must hold: both reading flags set and a web url.
            boolean visible = dataSource.getReadingFlags().isPrimary()
                    && dataSource.getReadingFlags().isUnderlineText()
                    && UrlHelper.instance.isWebUrl(url);
            redditItem.setVisible(visible);
        }

        MenuInfo isImmersiveItem = findItemById(33);
        if (isImmersiveItem != null) {
            // Needs KitKat or later, and is hidden for urls that PackageUtils counts as internal.
            boolean visible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && !PackageUtils.isInternalUrl(requireContext(), url);
            isImmersiveItem.setVisible(visible);
        }

        MenuInfo adaptiveItem = findItemById(36);
        if (adaptiveItem != null) {
            boolean visible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && !PackageUtils.isInternalUrl(requireContext(), url);
            adaptiveItem.setVisible(visible);
        }

        MenuInfo shareItem = findItemById(37);
        if (shareItem != null) {
            boolean visible = !PackageUtils.isInternalUrl(requireContext(), url);
            shareItem.setVisible(visible);
        }

        MenuInfo isTwoPageItem = findItemById(38);
        if (isTwoPageItem != null) {
            isTwoPageItem.setVisible(!PackageUtils.isInternalUrl(requireContext(), url));
            isTwoPageItem.setChecked(dataSource.isTwoPage());
        }

        MenuInfo openInReaderItem = findItemById(41);
        if (openInReaderItem != null) {
            openInReaderItem.setVisible(UrlHelper.instance.isWebUrl(url));
        }
    }

    @Override
    public void onDestroy() {
        // Skips the result while the activity is being recreated for a configuration change, so
        // only a real close reports a choice; with no activity the result is still sent.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            sendResult();
        }
        super.onDestroy();
    }

    public final void sendResult() {
        Bundle result = new Bundle();
        result.putInt("id", selectedId);
        result.putInt("flags", selectedFlags);
        // Posted to the parent fragment manager under "menu_result", whose listener reads the "id"
        // and "flags" keys.
        getParentFragmentManager().setFragmentResult("menu_result", result);
    }

    /**
     * Finds the entry with id 36 and checks it only when value is 3. It does nothing when that
     * entry is missing or disabled, and refreshes just that adapter position.
     */
    public void updateCheckedState(int value) {
        int index = indexOfItemById(36);
        if (index < 0) {
            return;
        }
        MenuInfo item = items.get(index);
        if (!item.isEnabled()) {
            return;
        }
        item.setChecked(value == 3);
        adapter.notifyItemChanged(index);
    }

    /**
     * Replaces the contents in place rather than assigning a new list, so the final items field
     * and any holder of it see the new order.
     */
    public final void regroupItems(int itemsPerPage, int span) {
        List<MenuInfo> grouped = paginate(items, itemsPerPage, span);
        items.clear();
        items.addAll(grouped);
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams params = window.getAttributes();

        params.width = width;
        // The height always wraps the content, while the width comes from the arguments.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = gravity;
        params.dimAmount = 0.2f;
        // The window animation follows the same TOP bit test as the layout order.
        params.windowAnimations = (params.gravity & Gravity.TOP) == Gravity.TOP
                ? R.style.style0013
                : R.style.style0012;

        window.setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButton.setOnClickListener(this::onNextClick);
        prevButton.setOnClickListener(this::onPrevClick);

        // Must come before refreshMenuItems, which reads dataSource throughout.
        dataSource = AppComponent2.getReaderSettings();
        refreshMenuItems();

        int itemsPerPage = 5;
        // More than five entries need two rows, e.g. 7 entries give span 2 and a 10-cell page.
        int span = items.size() > itemsPerPage ? 2 : 1;
        spanCount = span;

        regroupItems(itemsPerPage, span);

        // Orientation 0 is horizontal, so spanCount counts rows and the grid scrolls sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), spanCount, 0, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        ViewStyles.styleEdgeEffect(recyclerView);

        adapter = new BrowserMenuAdapter(items);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this::onItemClick);
        adapter.setLongClickListener(this::onItemLongClick);

        int pageSize = spanCount * 5;
        // Items are already padded to whole pages, so this divides exactly, e.g. 13 entries with
        // span 2 become 20 cells and 2 pages.
        int pageCount = (int) Math.ceil(items.size() / (double) pageSize);
        indicator.setIndicatorItemCount(pageCount);
        indicator.setCurrentIndex(0);

        // A single page needs no page snapping or indicator updates.
        if (pageCount <= 1) {
            return;
        }

        PageWriter pageWriter = new PageWriter(1);
        pageWriter.attachTo(recyclerView);
        pageWriter.setOnPageChangeListener(new PageWriter.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any position inside a page counts as that page.
                int page = position / (spanCount * 5);
                indicator.setCurrentIndex(page);
            }

            @Override
            public void onPageScrolled(int position) {
                int page = position / (spanCount * 5);
                indicator.setCurrentIndex(page);
            }
        });
    }

    // Reorders items so that, in the horizontal grid, each page is filled row by row
    public final List<MenuInfo> paginate(List<MenuInfo> items, int itemsPerPage, int verticalSpan) {
        // Returns an empty list for null or empty input, which later gives a page count of 0.
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }

        int totalItems = items.size();
        int horizontalSpan = itemsPerPage;
        int pageSize = horizontalSpan * verticalSpan;
        // Example: 7 entries with 5 columns and 2 rows give pageSize 10 and 1 page.
        int totalPages = (int) Math.ceil(totalItems / (double) pageSize);

        List<MenuInfo> ordered = new ArrayList<>();
        for (int p = 0; p < totalPages; p++) {
            for (int x = 0; x < horizontalSpan; x++) {
                for (int y = 0; y < verticalSpan; y++) {
                    // A horizontal grid fills each column top to bottom, so column x, row y must
                    // receive source entry x + y * 5. For 7 entries the output is 0, 5, 1, 6, 2,
                    // P, 3, P, 4, P, which shows 0 to 4 on the top row and 5, 6 on the bottom.
                    int srcIndex = p * pageSize + x + y * horizontalSpan;
                    // Cells past the last entry get placeholders, so the result always holds
                    // totalPages * pageSize entries.
                    MenuInfo item = srcIndex >= totalItems ? MenuInfo.placeholder() : items.get(srcIndex);
                    ordered.add(item);
                }
            }
        }

        return ordered;
    }

    /**
     * Linear search returning the first entry with that id, or null when none matches.
     */
    public final MenuInfo findItemById(int id) {
        for (MenuInfo item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Index within the current form of items, so after regrouping it is also the adapter position;
     * -1 when absent.
     */
    public final int indexOfItemById(int id) {
        for (int i = 0; i < items.size(); i++) {
            MenuInfo item = items.get(i);
            if (item.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value falls back to the field's default when its key is missing.
        if (getArguments() != null) {
            width = getArguments().getInt("width", width);
            gravity = getArguments().getInt("gravity", gravity);
            url = getArguments().getString("url", url);
            title = getArguments().getString("title", title);
        }
    }
}
