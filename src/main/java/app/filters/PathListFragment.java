/*
 * Lists the lines of a text file whose path is given in the fragment arguments. Tapping a line
 * shows its full text in a titled message. The file is read on the I/O thread, and the lines
 * replace the list contents on the main thread. A placeholder appears when the file yields no
 * lines.
 */
package app.filters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.recyclerview.widget.DefaultItemAnimator;

import app.progress.TopBar;
import app.rx.bind.Observables;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ItemViewHolder;
import app.ui.list.ViewFactory;
import app.ui.util.UiMessages;
import app.util2.FileUtils2;
import app.util2.MenuItemHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

import timber.log.Timber;

public class PathListFragment extends PlaceholderListFragment {
    /**
     * Assigned from the arguments in configureHeader. Single.just does not accept null, so path
     * must be set before onViewCreated builds its query.
     */
    public String path;
    public SingleLayoutAdapter<String> adapter;
    public List<String> items;

    /**
     * The title is stored only when it is non-empty, and configureHeader otherwise keeps the
     * default string.
     */
    public static Bundle createArguments(String path, String title) {
        Bundle args = new Bundle();
        args.putString("path", path);
        if(!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        return args;
    }

    private void onItemClick(View view, int pos) {
        UiMessages.showMessageWithTitleRes(requireContext(), R.string.str002b, items.get(pos));
    }

    /**
     * items is the same list the adapter was given, so it is modified in place and then the whole
     * adapter is refreshed.
     */
    private void showItems(List<String> names) {
        items.clear();
        items.addAll(names);
        adapter.notifyDataSetChanged();
        Timber.d("count: %d", names.size());
        setShowPlaceholder(names.isEmpty());
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        items = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds the items list that showItems later refills.
        adapter = new SingleLayoutAdapter<String>(ViewFactory.emptyType(), items) {
            @Override public void bindItem(ItemViewHolder holder, String item, int position) {
                holder.setText2(ViewFactory.TITLE_ID, item);
            }
        };
        adapter.setClickListener((view1, pos) -> onItemClick(view1, pos));
        recyclerView.setAdapter(adapter);

        // Reads the file's lines off the main thread and delivers them on the main thread, where
        // the list and adapter are changed. Read errors are only logged.
        Single.just(path)
                .map(p -> FileUtils2.readLines(new java.io.File(p)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::showItems, Timber::w);
    }

    @Override public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);

        String title = getString(R.string.str002b);

        // Missing arguments or keys leave path unchanged and keep the default title.
        final Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey("path")) {
                path = args.getString("path");
            }
            if(args.containsKey("title")) {
                title = args.getString("title");
            }
        }
        MenuItemHelper.setupItem(toolbar, title);
    }
}
