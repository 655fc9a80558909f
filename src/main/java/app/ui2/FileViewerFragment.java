/*
 * A fragment that shows a text file, named by the "file_path" argument, as selectable monospace
 * text in a fast-scroll scroll view. Views are built in code. 200 ms after onViewCreated,
 * reloadContent shows the progress bar and reads the file on an io thread, then passes the file
 * name and text to showContent on the main thread, which sets the toolbar title and the text.
 * toolbar is stored by configureHeader and must be set before showContent runs.
 */
package app.ui2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.fastscroll.FastScrollScrollView;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;
import app.net.util.UrlResourceLoader;
import app.util2.MenuItemHelper;
import app.util2.ViewStyles;

import androidx.core.util.Pair;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import mark.viz.gp.R;
import timber.log.Timber;

public class FileViewerFragment extends BaseListFragment {
	public ScrollView scrollView;
	public TextView contentView;
	public ProgressBar progressBar;
	public String filePath = null;
	public TopBar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// This is the same key newArguments writes; without arguments filePath stays null.
			filePath = getArguments().getString("file_path");
		}
	}
	
	private Pair<String, String> loadFileContent() {
		File file = null;
		// A null or empty path leaves file null, so the title is null and showContent keeps the
		// existing toolbar title.
		if (filePath != null && !filePath.isEmpty()) {
			file = new File(filePath);
		}
		String name = file != null ? file.getName() : null;
		String text = UrlResourceLoader.readFileText(file);
		return Pair.create(name, text);
	}

	private void showContent(Pair<String, String> data) {
		progressBar.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		String title = data.first;
		if (!StringUtils.isEmpty(title)) {
			toolbar.setTitle(title);
		}

		String content = data.second;
		// When the loader returns null text, an error line with the path is shown instead.
		if (content != null) {
			contentView.setText(content);
		} else {
			contentView.setText("Cannot read file at: " + filePath);
		}
	}

	private void styleContentView(TextView tv) {
		tv.setTextIsSelectable(true);
		tv.setTypeface(Typeface.MONOSPACE);
		TextStyles.setTextSizePx(tv, ThemeDrawables.getIconSize(requireContext()));
		TextStyles.setThemeTextColor(tv);
		ViewStyles.setTextDirection(tv, false);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		// scroll view
		scrollView = new ViewAnchor<>(new FastScrollScrollView(requireContext()), new FrameLayout.LayoutParams(-2, -2)).apply(sv -> {
			sv.setFillViewport(true);
			ViewStyles.applyOverScrollMode(sv);
			ViewStyles.applyFastScroll(sv);
		}).getView();

		// text view
		contentView = new ViewAnchor<>(new TextView(requireContext()), new ViewGroup.LayoutParams(-1, -2))
				.setPadding(ViewUtils.dpToPx(requireContext(), 16))
				.apply(this::styleContentView)
				.getView();
		scrollView.addView(contentView);

		// progress bar
		progressBar = new ViewAnchor<>(new ProgressBar(requireContext()), new FrameLayout.LayoutParams(-2, -2))
				.setGravity(Gravity.CENTER)
				.apply(pb -> pb.setIndeterminate(false))
				.getView();

		// root view
		FrameLayout root = new ViewAnchor<>(new FrameLayout(requireContext()), new FrameLayout.LayoutParams(-1, -1)).getView();
		// The progress bar is added first, so the scroll view draws above it; the visibility
		// switches in reloadContent and showContent decide which one shows.
		root.addView(progressBar);
		root.addView(scrollView);
		return root;
	}

	@Override
	public void configureHeader(TopBar t) {
		super.configureHeader(t);
		MenuItemHelper.setupItemFromResource(t, R.string.a0o);
		toolbar = t;
	}

	public final void reloadContent() {
		// This also covers the delayed call from onViewCreated firing after the fragment is no
		// longer visible.
		if (!isVisible()) return;

		progressBar.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);

		// The result is tied to the view lifecycle owner through Observables.fromLiveData. Load
		// errors are logged at warn level and leave the progress bar showing.
		Single.fromCallable(this::loadFileContent)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.to(Observables.fromLiveData(getViewLifecycleOwner()))
				.subscribe(this::showContent, Timber::w);
	}

	@Override
	public void onViewCreated(View v, Bundle b) {
		super.onViewCreated(v, b);
		// load after a short delay
		v.postDelayed(this::reloadContent, 200L);
	}

	/**
	 * Builds the bundle that onCreate reads the path from.
	 */
	public static Bundle newArguments(String filePath) {
		Bundle b = new Bundle();
		b.putString("file_path", filePath);
		return b;
	}
}
