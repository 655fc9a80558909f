/*
 * Edits or creates one stored name/value entry. The caller passes an id through newArgs, onCreate
 * reads it, and onViewCreated loads that entry off the main thread and fills both fields. A save
 * can start from the toolbar item, from Enter in the value field or from the back button. save
 * compares a hash of the current fields with the one taken at load, validates them and persists
 * the entry on the io scheduler. On success the id is posted as a fragment result under resultKey
 * before the editor closes, so a caller listening on that key receives it.
 */
package app.ui.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.anchor.ViewAnchor;
import app.storage.sync.SearchEngine;
import app.dialog.DialogBuilder;
import app.history.HistoryStore;
import app.history.TitleLookupImpl;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.tabs5.ScrollableEditTextContainer;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.EntryHelper;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.StringCodec;
import app.util2.ViewStyles;
import inject.AppComponent2;

import mark.viz.gp.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class ConfigEditFragment extends BaseListFragment {
	/**
	 * Enabled from creation, so a back press goes through save(true), which asks before discarding
	 * changes. closeEditor disables it before leaving.
	 */
	public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			closeFromCallback(ConfigEditFragment.this, true);
		}
	};
	/**
	 * Zero means a new entry; onCreate sets it from the "id" argument.
	 */
	public int entryId = 0;
	public SearchEngine entry;
	public HistoryStore repository;
	public EditText nameInput;
	public EditText valueInput;
	/**
	 * Hash of the name and value as loaded. It stays null for a new entry, and save compares
	 * against it.
	 */
	public String originalKey;
	/**
	 * The kv entry type new entries are stored with (1 user agents), and the fragment-result key
	 * the saved id is sent back under.
	 */
	public int entryType = 1;
	public String resultKey = "ua_result";

	/**
	 * Enter is consumed on both key down and key up, so the field never receives a newline. save
	 * runs only on ACTION_UP, so it runs once per press.
	 */
	private boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				save(false);
			}
			return true;
		}
		return false;
	}

	private SearchEngine findEntry(Integer id) {
		return repository.getSyncStore().getById(id);
	}

	private void bindEntry(SearchEngine entry) {
		this.entry = entry;
		nameInput.setText(entry.getName());
		valueInput.setText(entry.getValue());
		originalKey = StringCodec.hashKey(entry.getName(), entry.getValue());
	}

	/**
	 * Runs on the io scheduler from save. An id of zero or below is treated as new: both
	 * timestamps get the same value, status 1 and entryType are set, and the id returned by insert
	 * is written back, with success meaning that id is above zero. An existing entry has its
	 * cached title dropped and its modified time refreshed, and the update result is returned.
	 */
	private Boolean persistEntry() {
		if (entry.getId() <= 0) {
			long ts = System.currentTimeMillis();
			entry.setModifiedAt(ts);
			entry.setCreatedAt(ts);
			entry.setStatus(1);
			entry.setType(entryType);
			Timber.d("add settings data: %s", entry.toJson().toString());
			entry.setId(repository.getSyncStore().insert(entry));
			return entry.getId() > 0;
		}
		TitleLookupImpl.getInstance().removeTitle(entry.getId());
		entry.setModifiedAt(System.currentTimeMillis());
		Timber.d("update settings data: %s", entry.toJson().toString());
		return repository.getSyncStore().update(entry.getId(), entry);
	}

	/**
	 * A false or null result leaves the editor open with the fields intact. On success the id goes
	 * out in a Bundle whose data key and request key are both resultKey.
	 */
	private void onSaved(Boolean ok) {
		if (!Boolean.TRUE.equals(ok)) {
			Timber.w("save settings data failed: %d", entry.getId());
			return;
		}
		Timber.d("set result: %d", entry.getId());
		Bundle data = new Bundle();
		data.putInt(resultKey, entry.getId());
		getParentFragmentManager().setFragmentResult(resultKey, data);
		closeEditor();
	}

	/**
	 * Positive button of the discard dialog. It retries the save without force, so the same
	 * validation as the toolbar save applies.
	 */
	private void onDiscardConfirmed(View parent, DialogBuilder.DialogResult result) {
		save(false);
	}

	/**
	 * Neutral button: leaves without writing anything.
	 */
	private void onDiscardCancelled(View parent) {
		closeEditor();
	}

	private void styleNameField(ScrollableEditTextContainer container) {
		EditText edit = container.getEditText();
		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		// IME_ACTION_NEXT lets the keyboard move focus on to the next field.
		edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		edit.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
		edit.setHintTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0028));
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the size is taken as raw pixels.
		edit.setTextSize(0, ThemeDrawables.getSmallSize(requireContext()));
		edit.setHint(R.string.str0195);
		TextStyles.refreshTypeface(edit);
	}

	private void styleValueField(EditText view) {
		TextStyles.disableLocalePreferredLineHeight(view);
		view.setImeOptions(EditorInfo.IME_ACTION_DONE);
		view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Setting lines, max lines and min lines all to 5 fixes the field at five lines tall. With
		// horizontal scrolling off, long values wrap inside that height.
		view.setLines(5);
		view.setMaxLines(5);
		view.setMinLines(5);
		view.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
		view.setHintTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0028));
		view.setTextSize(0, ThemeDrawables.getSmallSize(requireContext()));
		view.setHint(R.string.str004b);
		view.setHorizontallyScrolling(false);
		view.setGravity(Gravity.TOP);
		ViewStyles.setTextDirection(view, false);
		TextStyles.refreshTypeface(view);
	}

	private void onSaveClick(View v) {
		save(false);
	}

	public static Bundle newArgs(int id) {
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		return bundle;
	}

	@Override
	public void onPause() {
		KeyboardUtils.hideKeyboard(valueInput);
		super.onPause();
	}

	/**
	 * The back callback is registered against the view lifecycle owner, so it goes away with the
	 * view. A fresh SearchEngine is set first so save has an object to fill for a new entry. For
	 * entryId 0 the filter leaves the Maybe empty, bindEntry never runs and originalKey stays
	 * null. For a positive id the lookup runs on io and the result is bound on the main thread. A
	 * failing or null lookup goes to Timber instead of being bound.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
		repository = AppComponent2.getHistoryStore();
		entry = new SearchEngine();
		valueInput.setOnKeyListener((v, keyCode, event) -> onKey(v, keyCode, event));
		// an id above zero means an existing entry is edited
		Maybe.just(entryId)
						.filter(id -> id > 0)
						.map(id -> findEntry(id))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.to(Observables.fromLiveData(getViewLifecycleOwner()))
						.subscribe(found -> bindEntry(found),
										Timber::e);
	}

	/**
	 * Builds the layout in code as a vertical column, with the name container above the five-line
	 * value field. nameInput and valueInput are assigned here because onViewCreated, onPause and
	 * save all dereference them.
	 */
	@Override
	public View createContentView(@NonNull LayoutInflater inflater,
	                              @Nullable ViewGroup container) {
		LinearLayout parent = new ViewAnchor<>(
						new LinearLayout(requireContext()),
						new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT
						)
		)
						.setPaddingTop(ViewUtils.dpToPx(requireContext(), 12.0F))
						.setPaddingHorizontal(ViewUtils.dpToPx(requireContext(), 16.0F))
						.apply(p -> {
							p.setOrientation(LinearLayout.VERTICAL);
						}).getView();

		ScrollableEditTextContainer textInput = new ViewAnchor<>(
						new ScrollableEditTextContainer(requireContext()),
						new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT
						)).setBottomMargin(ViewUtils.dpToPx(requireContext(), 12.0F))
						.setPaddingVertical(ViewUtils.dpToPx(requireContext(), 8.0F))
						.setBackgroundDrawable(
										ResourceUtils.getDrawable(requireContext(), R.drawable.draw0016))
						.apply(v -> styleNameField(v)).getView();
		nameInput = textInput.getEditText();
		valueInput = new ViewAnchor<>(
						new EditText(requireContext()),
						new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT
						)).setPaddingVertical(ViewUtils.dpToPx(requireContext(), 8.0F))
						.setPaddingHorizontal(0)
						.setBackgroundDrawable(
										ResourceUtils.getDrawable(requireContext(), R.drawable.draw0016))
						.apply(v -> styleValueField(v)).getView();

		parent.addView(textInput);
		parent.addView(valueInput);
		return parent;
	}

	/**
	 * The title resource depends on entryId, where a positive id means an existing entry is being
	 * edited. The menu item saves without force.
	 */
	@Override
	public void configureHeader(TopBar bar) {
		super.configureHeader(bar);
		MenuItemHelper.setupItemFromResource(
						bar, entryId > 0 ? R.string.str0018 : R.string.str0022
		);
		bar.addMenuItem(new TopBar.TopBarItem(1, 1, null,
						getString(R.string.str002e)),
						this::onSaveClick);
	}

	public final void closeEditor() {
		// Disabling the callback first lets the re-dispatched back press leave the fragment
		// instead of looping back into save(true).
		backCallback.setEnabled(false);
		requireActivity().onBackPressed();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, entryId stays 0 and the editor opens for a new entry.
		if (getArguments() == null) {
			return;
		}
		entryId = getArguments().getInt("id", 0);
	}

	/**
	 * Shared by every save path. force is true only from the back callback. When the fields differ
	 * from what was loaded, force shows a confirmation dialog without validating anything.
	 */
	public final void save(boolean force) {
		// The name goes through stripWhitespace and trim, and the value through normalizeKey. The
		// change check and the stored entry therefore both use the cleaned text.
		String name = StringUtils.stripWhitespace(nameInput.getText().toString()).trim();
		String key = EntryHelper.normalizeKey(valueInput.getText().toString());
		// Because && binds tighter than ||, the editor closes unsaved in two cases: no entry was
		// loaded and the hash is empty, or the hash equals the loaded one. For example, opening
		// entry 7 and pressing back without edits closes at once.
		String hash = StringCodec.hashKey(name, key);
		// nothing changed since the entry was loaded
		if (originalKey == null && hash.isEmpty() || hash.equals(originalKey)) {
			closeEditor();
			return;
		}
		if (force) {
			DialogBuilder.create(requireContext())
							.setTitle(R.string.str00f9)
							.setMessage(R.string.str020e)
							.setPositiveButton(R.string.str002e, this::onDiscardConfirmed)
							.setNeutralButton(android.R.string.cancel, this::onDiscardCancelled)
							.show();
			return;
		}
		// The name is checked before the value, so with both empty only the name message appears.
		if (name.isEmpty()) {
			UiMessages.showPopupRes(requireContext(), R.string.str038b);
			return;
		}
		if (key.isEmpty()) {
			UiMessages.showPopupRes(requireContext(), R.string.a07);
			return;
		}
		// The fields are copied into entry only after validation passes, and persistEntry then
		// writes this same object off the main thread.
		entry.setName(name);
		entry.setValue(key);
		Single.fromCallable(() -> persistEntry())
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.to(Observables.fromLiveData(getViewLifecycleOwner()))
						.subscribe(saved -> onSaved(saved),
										Timber::e);
	}


	/**
	 * Static entry point used by backCallback.
	 */
	public static void closeFromCallback(ConfigEditFragment fragment, boolean force) {
		fragment.save(force);
	}

}
