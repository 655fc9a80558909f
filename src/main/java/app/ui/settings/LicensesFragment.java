/*
 * Shows a fixed list of open-source libraries with their licenses and opens a library's project
 * URL through IntentUtils when its row is tapped. Each entry starts as a HistoryItem holding a
 * URL, a name and a license name, and is turned into a FlagItem whose id is the entry's index. The
 * click handler uses that id to find the HistoryItem again, because FlagItem keeps only the id and
 * two display strings. The header shows a fixed title.
 */
package app.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.ui.fragment.PlaceholderListFragment;
import app.util2.MenuItemHelper;
import app.util2.IntentUtils;
import app.data.model.HistoryItem;
import app.progress.TopBar;
import app.ui.itemlist.FlagItem;
import app.ui.itemlist.FlagItemListAdapter;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

/**
 * 开源协议
 */
public class LicensesFragment extends PlaceholderListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt in this fixed order on every view creation; nothing is loaded or persisted.
        List<HistoryItem> itemData = new ArrayList<>();
        // Each entry is given a project URL, a name with its author, and a license name; the URL
        // is read back later with getUrl.
        itemData.add(new HistoryItem("https://github.com/androidx/androidx", "AndroidX - AndroidX", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/google/dagger", "Dagger - Google", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/ReactiveX/RxJava", "RxJava - ReactiveX", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/ReactiveX/RxAndroid", "RxAndroid - ReactiveX", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/uber/AutoDispose", "AutoDispose - Uber", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/square/okhttp", "OkHttp - Square", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/square/leakcanary/", "LeakCanary - Square", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/sample-author-a/AndResGuard", "AndResGuard - sample-author-a", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/Tencent/VasDolly", "VasDolly - Tencent", "BSD 3-Clause License"));
        itemData.add(new HistoryItem("https://github.com/sample-author-b/timber", "Timber - Sample Author B", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/sample-author-c/TinyPinyin", "TinyPinyin - sample-author-c", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/zxing/zxing", "ZXing - ZXing", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/sample-author-d/okhttp-digest", "okhttp-digest - sample-author-d", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/thegrizzlylabs/sardine-android", "sardine-android - The Grizzly Labs", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/sample-author-e/UserScript", "AutoUnfold - sample-author-e", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/mozilla/readability", "readability - mozilla", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/sample-author-f/drag-select-recyclerview", "drag-select-recyclerview - sample-author-f", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/sample-author-g/viewerjs", "Viewer.js - Sample Author G", "MIT License"));
        itemData.add(new HistoryItem("https://github.com/sample-author-h/translate", "translate - sample-author-h", "MIT License"));
        itemData.add(new HistoryItem("https://github.com/launchdarkly/okhttp-eventsource", "okhttp-eventsource - LaunchDarkly", "Apache License 2.0"));
        itemData.add(new HistoryItem("https://github.com/sample-author-i/Markwon", "Markwon - Sample Author I", "Apache License 2.0"));

        // 转换为列表项，id 为原列表中的索引
        List<FlagItem> itemList = new ArrayList<>();
        // FlagItem receives only the index and the getTitle and getFolder strings, so the URL
        // stays in itemData and is found again through the id.
        for (int i = 0, n = itemData.size(); i < n; i++) {
            HistoryItem file = itemData.get(i);
            itemList.add(new FlagItem(i, file.getTitle(), file.getFolder()));
        }
        FlagItemListAdapter adapter = new FlagItemListAdapter(itemList);
        // The lambda captures itemData, keeping that list alive for as long as the adapter holds
        // the listener.
        adapter.setItemClickListener((view1, position, item) -> openProjectUrl(itemData, view1, position, item));
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void configureHeader(TopBar topbar) {
        super.configureHeader(topbar);
        MenuItemHelper.setupItemFromResource(topbar, R.string.str0240);
    }

    private void openProjectUrl(List<HistoryItem> itemData, View view, int pos, FlagItem item) {
        // 根据列表项的 id 取出对应的项目
        HistoryItem file = itemData.get(item.getId());
        // requireContext throws if the fragment is no longer attached when the click arrives.
        IntentUtils.openUrl(requireContext(), file.getUrl());
    }
}
