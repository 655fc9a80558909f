/*
 * Lists the font files of a FontDirectory, draws each entry in its own typeface, and lets the user
 * pick the current font, import a file, or rename and delete an entry from a long-press menu.
 * fontItems is the single source: buildFontItems maps it in order to rows, refreshAdapter diffs
 * those rows into the adapter, and the binder indexes fontItems by adapter position, so both must
 * stay in the same order. Listing and importing run on an io thread and report back on the main
 * thread. Loaded typefaces are cached, and paths that failed to load are remembered so their rows
 * are dimmed and cannot be selected.
 */
package app.ui.settings;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DiffUtil;

import app.ui.fragment.PlaceholderListFragment;
import app.ui.util2.FileChooser;
import app.rx.bind.Observables;
import app.util2.FileUtils;
import app.util2.FileUtils2;
import app.util2.MenuItemHelper;
import app.font.FontDirectory;
import app.font.FontFile;
import app.flags.ReaderSettings;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.ui.itemlist.ItemAdapter;
import app.progress.TopBar;
import app.dialog.DialogBuilder;
import app.ui.itemlist.CheckItemBinder;
import app.ui.itemlist.CheckItemView;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.SimpleItem;
import app.ui.list.ItemViewHolder;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mark.viz.gp.R;

import timber.log.Timber;

/**
 * 字体
 */
public class FontManagerFragment extends PlaceholderListFragment {
    /**
     * Looked up in onViewCreated, so this and fontRepository are null until the view exists.
     */
    public ReaderSettings settings;
    public FontDirectory fontRepository;

    /**
     * Key of the selected font; replaced by settings.getSource() on every list load and compared
     * with each entry's key to mark the checked row.
     */
    public String currentFontName = "";
    public ItemAdapter adapter;
    public final List<FontFile> fontItems = new ArrayList<>();
    public final FileChooser filePicker = new FileChooser(this);
    /**
     * Holds at most 12 Typefaces keyed by file path; evicted ones are simply created again on the
     * next bind.
     */
    public final LruCache<String, Typeface> typefaceCache = new LruCache<>(12);
    /**
     * Paths whose Typeface could not be created; loadTypeface returns the default for them without
     * retrying, and only a successful import at the same path clears the mark.
     */
    public final Set<String> failedFonts = new HashSet<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = AppComponent2.getReaderSettings();
        fontRepository = AppComponent2.getFontDirectory();

        // 初始化适配器
        adapter = new ItemAdapter(Collections.emptyList());

        // 注册列表项绑定器
        ItemBinder<SimpleItem> binder = new CheckItemBinder() {
            @Override
            public void bind(ItemViewHolder holder, SimpleItem item) {
                super.bind(holder, item);
                // Adapter position doubles as the fontItems index, which holds because
                // buildFontItems emits one row per font in list order.
                int index = holder.getPosition();
                FontFile font = fontItems.get(index);
                TextView textView = (TextView) holder.findView(CheckItemView.titleId);
                // An entry with an empty key is drawn in Typeface.DEFAULT and never dimmed.
                if (!font.getKey().isEmpty()) {
                    Typeface typeface = loadTypeface(font);
                    textView.setTypeface(typeface);
                    // loadTypeface runs first, so a file that fails during this very bind is
                    // already recorded and the row dims to half opacity at once.
                    textView.setAlpha(isFontBroken(font) ? 0.5f : 1.0f);
                } else {
                    textView.setTypeface(Typeface.DEFAULT);
                }
            }
        };
        binder.setClickListener(this::onItemClick);
        binder.setLongClickListener(this::showItemMenu);
        adapter.register(SimpleItem.class, binder);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // 加载字体列表
        reloadFonts();
    }

    @Override
    public void configureHeader(TopBar topbar) {
        super.configureHeader(topbar);
        MenuItemHelper.setupItemFromResource(topbar, R.string.str0176);

        // 添加菜单项
        topbar.addMenuItem(new TopBar.TopBarItem(1, 1, ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e,R.string.str0328),getString(R.string.str0022)), this::onAddFontClicked);
    }

    private void onAddFontClicked(View view) {
        pickFontFile();
    }

    /**
     * 重新加载字体列表
     */
    public final void reloadFonts() {
        // 更新列表项
        Single.fromCallable(this::loadFontList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onFontListLoaded, Timber::w);
    }

    /**
     * 字体列表加载完成回调
     *
     * @param list 字体列表
     */
    private void onFontListLoaded(List<FontFile> list) {
        // 更新数据
        currentFontName = settings.getSource();
        // The list is replaced wholesale, so removed files disappear and the order follows what
        // listFonts returned.
        fontItems.clear();
        fontItems.addAll(list);
        // 刷新列表项
        refreshAdapter(buildFontItems());
    }

    /**
     * Runs on the io thread and returns a status code with the FontFile: 0 success, 1 missing or
     * unsupported extension, 2 larger than 50 MiB (52,428,800 bytes), 3 an existing file of that
     * name could not be deleted, 4 copying failed, 5 the directory did not return a FontFile. Only
     * code 0 carries a FontFile.
     */
    private Pair importFont(Uri uri) {
        // 获取文件名和扩展名
        String fileName = FileUtils.getDisplayName(requireContext(), uri);
        // The check ignores case, so "Serif.TTF" passes while "Serif.ttc" returns code 1.
        String extension = FileUtils2.getFileExtension(fileName);
        if (extension == null || (!extension.equalsIgnoreCase("ttf") && !extension.equalsIgnoreCase("otf") && !extension.equalsIgnoreCase("woff") && !extension.equalsIgnoreCase("woff2"))) {
            // 非法文件
            return Pair.create(1, null);
        } else if (FileUtils.getSize(requireContext(), uri) > 50 * 1024 * 1024) {
            // 文件过大
            return Pair.create(2, null);
        } else {
            // 字体目录中的目标文件
            File output = new File(fontRepository.getFontDirectory(), new File(fileName).getName());
            // A file with the same name is deleted first so the import replaces it; only the last
            // path component of the display name is used as the target name.
            if (output.exists() && !output.delete()) {
                // 无法删除文件
                return Pair.create(3, null);
            } else {
                // 复制到字体目录
                String name = FileUtils2.copyUriToFile(requireContext(), uri, output);
                // The name returned by the copy, not the display name, is what gets registered
                // with the directory.
                if (name != null) {
                    FontFile fontFile = fontRepository.importFont(name);
                    if (fontFile != null) {
                        // 导入完成
                        return Pair.create(0, fontFile);
                    } else {
                        // 无法导入
                        return Pair.create(5, null);
                    }
                } else {
                    // 无法复制文件
                    return Pair.create(4, null);
                }
            }
        }
    }

    /**
     * On success the path's failure mark and cached Typeface are dropped so a replaced file is
     * read fresh; if it is the current font and still loads only as the default, selection falls
     * back to the first entry. The list is then reloaded; on failure a toast shows the status code
     * instead.
     */
    private void onFontImported(Pair result) {
        FontFile fontFile = (FontFile) result.second;
        if (fontFile != null) {
            failedFonts.remove(fontFile.getPath());
            typefaceCache.remove(fontFile.getPath());
            if (currentFontName != null && currentFontName.equals(fontFile.getKey())) {
                if (loadTypeface(fontFile) == Typeface.DEFAULT && !fontItems.isEmpty()) {
                    selectFont(fontItems.get(0));
                }
            }
            reloadFonts();
        } else {
            UiMessages.showToast(requireContext(), getString(R.string.str03c5, result.first));
        }
    }

    /**
     * Called through fromCallable on the io scheduler, so the directory listing stays off the main
     * thread.
     */
    private List loadFontList() {
        return fontRepository.listFonts();
    }

    /**
     * 文件选择回调
     *
     * @param filePath 路径
     */
    public final void onFileSelected(Uri filePath) {
        if (filePath == null) {
            return;
        }
        Single.fromCallable(() -> importFont(filePath))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onFontImported, Timber::w);
    }

    private boolean showItemMenu(View view, int pos, SimpleItem item) {
        // Row 0 gets no menu; returning true still marks the long press as consumed.
        if (pos == 0) {
            // 默认字体
            return true;
        } else {
            // 文件选项
            List<DialogBuilder.ListItem> list = new ArrayList<>();
            FontFile fontFile = fontItems.get(pos);
            // Rename (id 1) is offered only for fonts that loaded; delete (id 2) is always
            // offered.
            if (!isFontBroken(fontFile)) {
                list.add(new DialogBuilder.ListItem(1, getString(R.string.str0018)));
            }
            list.add(new DialogBuilder.ListItem(2, getString(R.string.str0013)));
            // The chosen menu id decides the action, and pos is the row captured from the long
            // press.
            DialogBuilder.create(requireContext()).setListItems(list, (parent, view1, position, id) -> onItemMenuSelected(pos, parent, view1, position, id)).showAsDropDown(view);
            return true;
        }
    }

    public final void pickFontFile() {
        // The MIME filter matches the extensions importFont accepts; importFont still checks the
        // extension itself.
        filePicker.pick(new String[]{"font/ttf", "font/otf",
                "font/woff", "font/woff2"}, this::onFileSelected);
    }

    private void onItemClick(View view, int pos, SimpleItem item) {
        if (selectFont(fontItems.get(pos))) {
            refreshAdapter(buildFontItems());
        }
    }

    public final boolean selectFont(FontFile fontFile) {
        // Rejects null, the already-selected font and fonts that failed to load; otherwise the key
        // is stored both in the field and in settings.
        if (fontFile != null && !fontFile.getKey().equals(currentFontName) && !isFontBroken(fontFile)) {
            currentFontName = fontFile.getKey();
            settings.setSource(currentFontName);
            return true;
        } else {
            return false;
        }
    }

    private void onItemMenuSelected(int position, AdapterView parent, View view, int pos, long id) {
        // Menu id 1 renames; any other id, here only 2, deletes.
        if (id == 1) {
            showRenameDialog(position);
        } else {
            removeFont(position);
        }
    }

    /**
     * 显示重命名对话框
     *
     * @param index 索引
     */
    public final void showRenameDialog(int index) {
        if (index < 0 || index >= fontItems.size()) {
            return;
        }
        FontFile fontFile = fontItems.get(index);
        if (fontFile == null) {
            return;
        }
        String fileName = fontFile.getKey();
        // 拆分文件名和扩展名
        String nameWithoutExt;
        String extension;
        int lastDotIndex = fileName.lastIndexOf('.');
        // Splits at the last dot only when it is past index 0: "Serif.Bold.ttf" gives "Serif.Bold"
        // and "ttf", while ".hidden" or "Serif" keep the whole name with an empty extension.
        if (lastDotIndex > 0) {
            nameWithoutExt = fileName.substring(0, lastDotIndex);
        } else {
            nameWithoutExt = fileName;
        }
        if (lastDotIndex > 0) {
            extension = fileName.substring(lastDotIndex + 1);
        } else {
            extension = "";
        }
        // 显示对话框
        DialogBuilder.create(requireContext()).
                setTitle(getString(R.string.str0291)).
                addEditText(1, nameWithoutExt, nameWithoutExt, InputType.TYPE_CLASS_TEXT).
                setPositiveButton(android.R.string.ok, (dialogView, result) -> renameFontItem(nameWithoutExt, extension, fileName, index, dialogView, result)).
                setNeutralButton(android.R.string.cancel, null).
                show();
    }

    public final void removeFont(int index) {
        if (index < 0 || index >= fontItems.size()) {
            return;
        }
        // The entry leaves the list before the fallback below, so when the removed font was
        // selected the entry now at index 0 becomes current; the file itself is deleted only after
        // the list is refreshed.
        FontFile font = fontItems.remove(index);
        if (font == null) {
            return;
        }
        if (font.getKey().equals(currentFontName)) {
            selectFont(fontItems.get(0));
        }
        refreshAdapter(buildFontItems());
        // 删除文件
        fontRepository.deleteFont(font.getKey());
    }

    private void renameFontItem(String originalName, String extension, String selectedFont, int index, View parent, DialogBuilder.DialogResult id) {
        // Returns without renaming when ThemeUtils.hasEmptyEntry flags the edit result.
        if (ThemeUtils.hasEmptyEntry(id.edit, 1)) {
            return;
        }
        String newName = id.edit[0];
        // The comparison ignores case, so changing only "serif" to "Serif" does nothing.
        if (originalName.equalsIgnoreCase(newName)) {
            return;
        }
        // The original extension is reattached, e.g. "Mono" with "ttf" becomes "Mono.ttf"; with no
        // extension the new name stands alone.
        String newFileName = newName + (extension.isEmpty() ? "" : "." + extension);
        // Checked before renaming because the key changes; selectFont then sees a key different
        // from currentFontName and stores the new one.
        boolean needsReselect = selectedFont.equals(currentFontName);
        FontFile renamedFont = fontRepository.renameFont(selectedFont, newFileName);
        if (renamedFont == null) {
            return;
        }
        // Replaced at the same index so fontItems and the rows stay in step.
        fontItems.set(index, renamedFont);
        if (needsReselect) {
            selectFont(renamedFont);
        }
        refreshAdapter(buildFontItems());
    }

    public final boolean isFontBroken(FontFile fontFile) {
        // False for null and for an empty key; otherwise true only after loadTypeface has recorded
        // the path as failed.
        return !(fontFile == null || StringUtils.isEmpty(fontFile.getKey())) && failedFonts.contains(fontFile.getPath());
    }

    /**
     * 加载字体路径为Typeface
     *
     * @param fontFile 文件
     * @return 字体Typeface
     */
    public final Typeface loadTypeface(FontFile fontFile) {
        if (fontFile == null || StringUtils.isEmpty(fontFile.getKey())) {
            return Typeface.DEFAULT;
        } else {
            final String path = fontFile.getPath();
            if (failedFonts.contains(path)) {
                return Typeface.DEFAULT;
            } else {
                Typeface typeface = typefaceCache.get(path);
                if (typeface == null) {
                    try {
                        // Both a thrown exception and a null result count as a failure and mark
                        // the path; only a successful Typeface is cached.
                        typeface = Typeface.createFromFile(fontFile.getPath());
                    } catch (Exception exception) {
                        Timber.d(exception.getMessage());
                    }
                    if (typeface == null) {
                        failedFonts.add(path);
                        return Typeface.DEFAULT;
                    }
                    typefaceCache.put(path, typeface);
                }
                return typeface;
            }
        }
    }

    public final void refreshAdapter(List<Object> newItems) {
        ItemAdapter sAdapter = adapter;
        // Called before onViewCreated has built the adapter, this does nothing.
        if (sAdapter == null) {
            return;
        }
        // 比较差异
        DiffCallback diffCallback = new DiffCallback(sAdapter.getItems(), newItems);
        // The old rows are diffed against the new ones, and the items are swapped in before the
        // updates are dispatched so the notifications refer to the new list.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(diffCallback);
        // 更新适配器
        adapter.setItems(newItems);
        result.dispatchUpdatesTo(adapter);
    }

    public final List<Object> buildFontItems() {
        List<Object> items = new ArrayList<>();
        for (FontFile font : fontItems) {
            // The id is the font's hashCode, the title falls back to str00dc for an empty key, and
            // the row is checked when its key equals currentFontName.
            items.add(new SimpleItem(
                            font.hashCode(),
                            StringUtils.defaultIfEmpty(font.getKey(), getString(R.string.str00dc)),
                            font.getKey().equals(currentFontName)
                    )
            );
        }
        return items;
    }
}
