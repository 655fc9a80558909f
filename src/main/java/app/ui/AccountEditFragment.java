/*
 * Provides a screen for creating or editing one stored account (site name, username, password and
 * note) and saving it back to the password repository. onViewCreated starts from an empty
 * PasswordEntry and, when the arguments carry an id, loads that record off the main thread and
 * fills the form via showAccount, which also records a digest of the loaded values. saveChanges
 * compares a digest of the current input against that stored digest to decide whether to leave,
 * confirm, validate or save. The save runs on an io thread, and notifyResult posts the record id
 * to the parent fragment manager before closing. The window is marked secure while resumed, and
 * after the screen has been paused its content stays hidden until authentication succeeds.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.anchor.ViewAnchor;
import app.auth.BiometricAuthenticator;
import app.auth.FingerprintAuthenticator;
import app.auth.ToastAuthCallback;
import app.browser.url.HtmlEntities;
import app.browser.url.UrlHelper;
import app.cache.PerViewClickListener;
import app.dialog.DialogBuilder;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.StringCodec;
import app.util2.ViewStyles;
import app.tabs5.ScrollableEditTextContainer;

import inject.AppComponent2;

import java.util.Locale;
import java.util.UUID;

import mark.viz.gp.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import androidx.activity.OnBackPressedCallback;

public class AccountEditFragment extends BaseListFragment {

    public EditText titleInput;
    public EditText primaryInput;
    public EditText secondaryInput;
    public EditText notesInput;
    public LinearLayout contentLayout;

    public PasswordEntry account;
    /**
     * Digest of the values last shown by showAccount; it stays null for a new record, and
     * saveChanges treats that case specially.
     */
    public String originalDigest;
    public PasswordRepository accountStore;
    public TopBar actionBar;

    /**
     * Set in onPause and never cleared here, so after the first pause every later onResume hides
     * the content and asks for authentication.
     */
    public boolean needsLock = false;
    public final BiometricAuthenticator dirtyGuard = new FingerprintAuthenticator(this);

    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back is routed through the confirming path: an unchanged form just closes, while a
            // changed one asks the user before anything is saved.
            saveChanges(true);
        }
    };

    /**
     * Builds fragment arguments for editing an existing record by its UUID.
     *
     * @param uuid the identifier of the account to edit, or {@code null} for a new one
     * @return the argument bundle, or {@code null} when creating a new record
     */
    public static Bundle newArgs(String uuid) {
        // Returning null for a blank id leaves the fragment without arguments, and onViewCreated
        // then keeps the empty new entry.
        if (uuid == null || uuid.isEmpty()) return null;
        Bundle bundle = new Bundle();
        bundle.putString("id", uuid);
        return bundle;
    }

    private PasswordEntry loadAccount(String uuid) {
        PasswordEntry entry = accountStore.getEntry(uuid);
        // A missing record falls back to a fresh entry whose id is null, so showAccount keeps the
        // default title and a later save takes the insert branch.
        return entry != null ? entry : new PasswordEntry();
    }

    private void showAccount(PasswordEntry entry) {
        // Replacing account here means every later save acts on this record, including one loaded
        // from the conflict dialog.
        this.account = entry;

        if (entry.getId() != null) {
            // actionBar is assigned in configureHeader, so this line relies on the header already
            // being configured when the load completes.
            actionBar.setTitle(getString(R.string.str0018));
        }

        titleInput.setText(entry.getName());
        primaryInput.setText(entry.getUsername());
        secondaryInput.setText(entry.getPassword());
        notesInput.setText(entry.getNote());

        // A null note is hashed as empty so that it matches the trimmed, never-null note text that
        // saveChanges hashes.
        originalDigest = StringCodec.hashKey(
                entry.getName(),
                entry.getUsername(),
                entry.getPassword(),
                StringUtils.emptyIfNull(entry.getNote())
        );
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        accountStore = AppComponent2.getPasswordRepository();

        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), backCallback);

        TextStyles.applyTypefaceRecursive(view);

        // An empty entry is set up first so saveChanges works even before, or without, an
        // asynchronous load.
        account = new PasswordEntry();

        String uuid = getArguments() == null
                ? null
                : getArguments().getString("id");

        if (uuid != null && !uuid.isEmpty()) {
            loadAccountAsync(uuid);
        }
    }

    public final void loadAccountAsync(String uuid) {
        // The repository read runs on an io thread and the result is delivered on the main thread,
        // scoped to the view lifecycle owner; errors are only logged.
        Single.fromCallable(() -> loadAccount(uuid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::showAccount, Timber::w);
    }

    private Boolean saveAccount() {
        // A null id means the record was never stored, so it is inserted with a fresh lowercase
        // random UUID and matching created and updated timestamps.
        if (account.getId() == null) {
            long timestamp = System.currentTimeMillis();
            account.setId(UUID.randomUUID().toString().toLowerCase(Locale.ROOT));
            account.setUpdatedAt(timestamp);
            account.setCreatedAt(timestamp);

            if (!accountStore.upsertEntry(account)) {
                // The id is reset on failure so the next attempt takes the insert branch again
                // instead of updating a record that does not exist.
                account.setId(null);
                return false;
            }
            return true;
        }

        account.setUpdatedAt(System.currentTimeMillis());
        return accountStore.updateEntry(account.getId(), account);
    }

    private void notifyResult(Boolean success) {
        // A failed save does nothing visible here: the form stays open with the user's input
        // intact.
        if (!success) return;

        Bundle result = new Bundle();
        result.putString("result", account.getId());
        // The new or existing id is sent under the request key "result", so a listener can select
        // the saved record.
        getParentFragmentManager().setFragmentResult("result", result);

        finishScreen();
    }

    public final void saveChanges(boolean autoSave) {
        String name = titleInput.getText().toString().trim();

        // A pasted URL is reduced to its authority before the host is encoded, so the name holds
        // just the host part.
        if (name.contains("://")) {
            name = UrlHelper.instance.getAuthority(name);
        }

        name = HtmlEntities.INSTANCE.encodePunycodeHost(name);

        String login = primaryInput.getText().toString().trim();
        String pass = secondaryInput.getText().toString().trim();
        String notes = notesInput.getText().toString().trim();

        String newDigest = StringCodec.hashKey(name, login, pass, notes);

        // For a new record originalDigest is null, so the form counts as unchanged only when the
        // new digest is empty; otherwise both digests must match.
        boolean unchanged = (originalDigest == null && newDigest.isEmpty()) ||
                newDigest.equals(originalDigest);

        if (unchanged) {
            finishScreen();
            return;
        }

        // The back path never validates or saves directly; its positive button re-enters with
        // autoSave false, and its neutral button discards the changes and closes.
        if (autoSave) {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str00f9)
                    .setMessage(R.string.str020e)
                    .setPositiveButton(R.string.str002e, (dialog, which) -> saveChanges(false))
                    .setNeutralButton(android.R.string.cancel, view -> finishScreen())
                    .show();
            return;
        }

        // Required fields are checked in on-screen order and only the first empty one gets the
        // hint and focus; the note may stay empty.
        if (name.isEmpty()) {
            UiMessages.showHintWithFocus(titleInput, true);
            return;
        }

        if (login.isEmpty()) {
            UiMessages.showHintWithFocus(primaryInput, true);
            return;
        }

        if (pass.isEmpty()) {
            UiMessages.showHintWithFocus(secondaryInput, true);
            return;
        }

        String conflictId = accountStore.findIdByNameAndUsername(name, login);
        // The same name and username on the record already being edited is not a conflict; only a
        // different id blocks the save.
        boolean conflict = conflictId != null && !conflictId.equals(account.getId());

        if (conflict) {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str0265)
                    .setMessage(getString(R.string.str0266, name))
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                // Accepting the conflict loads the existing record into the form
                                // in place of the current input, and the password field blinks
                                // twice over 1200 ms to draw attention.
                                loadAccountAsync(conflictId);
                                ObjectAnimator fade = ObjectAnimator.ofFloat(
                                        secondaryInput, "alpha", 1f, 0f, 1f, 0f, 1f
                                );
                                fade.setDuration(1200);
                                fade.start();
                            })
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
            return;
        }

        // Values are written to the entry only after every check passes, so a rejected attempt
        // leaves the entry as it was.
        account.setName(name);
        account.setUsername(login);
        account.setPassword(pass);
        account.setNote(notes);

        // saveAccount runs off the main thread and notifyResult receives its Boolean on the main
        // thread.
        Single.fromCallable(this::saveAccount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::notifyResult, Timber::w);
    }

    public final void finishScreen() {
        // The callback is disabled first so the back press below goes to the next handler instead
        // of returning to saveChanges and looping.
        backCallback.setEnabled(false);
        requireActivity().onBackPressed();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // A vertical column that fills its parent and has 12 dp of top padding; the four inputs
        // are added to it below in display order.
        contentLayout = (LinearLayout) new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                .setPaddingTop(ViewUtils.dpToPx(requireContext(), 12))
                .apply(l -> l.setOrientation(LinearLayout.VERTICAL))
                .getView();

        // Name and username fields are wrapped in a scrolling container and their inner EditText
        // is captured as the input field afterwards.
        ScrollableEditTextContainer nameLayout = (ScrollableEditTextContainer) new ViewAnchor<>(new ScrollableEditTextContainer(requireContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12))
                .setBackgroundRes(R.drawable.draw0016)
                .apply(this::styleNameInput)
                .getView();
        titleInput = nameLayout.getEditText();

        ScrollableEditTextContainer userLayout = (ScrollableEditTextContainer) new ViewAnchor<>(new ScrollableEditTextContainer(requireContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12))
                .setBackgroundRes(R.drawable.draw0016)
                .apply(this::styleUserInput)
                .getView();
        primaryInput = userLayout.getEditText();

        // Password and note fields are plain EditTexts added directly, with the same padding,
        // margins and background as the other fields.
        secondaryInput = (EditText) new ViewAnchor<>(new EditText(requireContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12))
                .setBackgroundRes(R.drawable.draw0016)
                .apply(this::stylePasswordInput)
                .getView();

        notesInput = (EditText) new ViewAnchor<>(new EditText(requireContext()),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12))
                .setBackgroundDrawable(
                        ResourceUtils.getDrawable(requireContext(), R.drawable.draw0016))
                .apply(this::styleNotesInput)
                .getView();

        contentLayout.addView(nameLayout);
        contentLayout.addView(userLayout);
        contentLayout.addView(secondaryInput);
        contentLayout.addView(notesInput);

        return contentLayout;
    }

    private void styleNameInput(ScrollableEditTextContainer c) {
        final EditText e = c.getEditText();
        TextStyles.disableLocalePreferredLineHeight(e);
        e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        e.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_CLASS_TEXT);
        e.setHint(R.string.str0196);
        e.setGravity(Gravity.CENTER_VERTICAL);
        ViewStyles.styleEditText(e);
        TextStyles.setTextSizePx(e, ThemeDrawables.getSmallSize(requireContext()));
    }

    private void styleUserInput(ScrollableEditTextContainer c) {
        final EditText e = c.getEditText();
        TextStyles.disableLocalePreferredLineHeight(e);
        e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        e.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_CLASS_TEXT);
        e.setHint(R.string.str0197);
        e.setGravity(Gravity.CENTER_VERTICAL);
        ViewStyles.styleEditText(e);
        TextStyles.setTextSizePx(e, ThemeDrawables.getSmallSize(requireContext()));
    }

    /**
     * Keeps the password to one line, masks it, offers an autofill hint on API 26 and later, and
     * adds a visibility toggle.
     */
    private void stylePasswordInput(EditText e) {
        TextStyles.disableLocalePreferredLineHeight(e);
        e.setLines(1);
        e.setMinLines(1);
        e.setMaxLines(1);
        e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            e.setAutofillHints("password");
        }
        e.setHint(R.string.str0193);
        e.setGravity(Gravity.CENTER_VERTICAL);
        ViewStyles.styleEditText(e);
        TextStyles.setTextSizePx(e, ThemeDrawables.getSmallSize(requireContext()));
        ViewUtils.setPasswordToggle(e);
    }

    /**
     * The note is fixed at five wrapping lines, starts at the top and uses theme-resolved colors
     * for text and hint.
     */
    private void styleNotesInput(EditText e) {
        TextStyles.disableLocalePreferredLineHeight(e);
        e.setInputType(
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                        InputType.TYPE_CLASS_TEXT
        );
        e.setLines(5);
        e.setMaxLines(5);
        e.setMinLines(5);
        e.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
        e.setHintTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0028));
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getSmallSize(requireContext()));
        e.setHint(getString(R.string.str0228));
        e.setHorizontallyScrolling(false);
        e.setGravity(Gravity.TOP);
        ViewStyles.setTextDirection(e, false);
        TextStyles.refreshTypeface(e);
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str0022);
        // The toolbar save item uses the validating path directly, with no confirmation dialog.
        toolbar.addMenuItem(
                new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0, null,
                        getString(R.string.str002e)),
                new PerViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        saveChanges(false);
                    }
                }
        );
        // Kept so showAccount can retitle the screen once an existing record is loaded.
        actionBar = toolbar;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before the view is torn down, using a field that still exists at
        // this point.
        KeyboardUtils.hideKeyboard(notesInput);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // FLAG_SECURE is set while resumed and cleared in onPause, so the form content is blocked
        // from screenshots only while this screen is in front.
        requireActivity()
                .getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                );

        // Content stays hidden until the user authenticates again after leaving the screen
        if (!needsLock)
            return;

        // Hidden before the prompt opens, so nothing is visible until onSuccess shows it again;
        // cancelling leaves the screen instead.
        contentLayout.setVisibility(View.GONE);

        dirtyGuard.authenticate2(
                getString(R.string.a0p),
                getString(R.string.str03ce),
                new ToastAuthCallback(requireContext()) {

                    @Override
                    public void onCancelled() {
                        finishScreen();
                    }

                    @Override
                    public void onSuccess() {
                        contentLayout.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    @Override
    public void onPause() {

        requireActivity()
                .getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Any pause, including a brief switch away, makes the next resume require authentication.
        needsLock = true;
        super.onPause();
    }
}
