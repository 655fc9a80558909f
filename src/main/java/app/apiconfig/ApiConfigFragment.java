/*
 * Lets the user create or edit one chat provider configuration: a name, a base URL, an API key and
 * a list of model names, with a connection test and a save path. createContentView builds the
 * views and captures the field references, then onViewCreated wires the back-press callback, the
 * repository and the model list. When the arguments carry an id, loadConfigById reads the config
 * off the main thread and bindConfig fills the fields and records a snapshot. saveConfig compares
 * the current fields with that snapshot and the modelsChanged flag, then closes, asks for
 * confirmation, or validates and persists. A successful save publishes the id as a fragment result
 * and closes the screen.
 */
package app.apiconfig;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.OnBackPressedCallback;

import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.copilot.ChatBackend;
import app.copilot.ChatMessage;
import app.copilot.ChatStreamListener;
import app.copilot.ChatStreamResponse;
import app.copilot.CopilotRepository;
import app.copilot.CopilotUtils;
import app.dialog.DialogBuilder;
import app.progress.TopBar;
import app.rx.bind.Observables;
import app.tabs5.ScrollableEditTextContainer;
import app.ui.cell.ClickableTextCell;
import app.ui.fragment.BaseListFragment;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.SizeFormatter;
import app.util2.StringCodec;
import app.util2.UiThreads;
import app.util2.ViewStyles;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import inject.AppComponent2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mark.viz.gp.R;

import timber.log.Timber;
import io.reactivex.rxjava3.schedulers.Schedulers;
import androidx.recyclerview.widget.DefaultItemAnimator;

/** Fragment for editing AI provider configurations (model name, URL, API key, models). */
public class ApiConfigFragment extends BaseListFragment {
    /**
     * Header bar handed over in configureHeader; bindConfig uses it to show the edit title when a
     * loaded config has a name.
     */
    public TopBar actionBar;
    /**
     * Holds the value written to and read from the config's model property; saveConfig requires it
     * to be non-empty.
     */
    public EditText nameField;
    /**
     * Comes from the container styled by styleKeyField and is bound to the config's URL; its text
     * also decides whether learnMoreView is shown and what it copies.
     */
    public EditText urlField;
    /**
     * Single-line password input bound to the config's API key.
     */
    public EditText keyField;
    /**
     * Entry field for a new model name; addModel appends its trimmed text, and saveConfig also
     * folds it into both the change snapshot and the saved tag list.
     */
    public EditText modelField;
    /**
     * Hidden until bindConfig finds a non-empty key page URL for the current URL; tapping it
     * copies that URL.
     */
    public TextView learnMoreView;
    public RecyclerView modelList;
    public ItemAdapter modelAdapter;
    /**
     * Set when a save starts and cleared in onSaved or onSaveError, so repeated save or back taps
     * while a write is pending are ignored.
     */
    public boolean saving = false;
    /**
     * Passed to modelAdapter at creation; every edit in this class is followed by the matching
     * adapter notify call so the RecyclerView stays in step.
     */
    public final List<String> models = new ArrayList<>();
    /**
     * Marks that the model list was edited since the last bind, because the text snapshot does not
     * cover the list.
     */
    public boolean modelsChanged = false;
    /**
     * Stays null until a config is bound, which saveConfig uses to treat an untouched new screen
     * as unchanged.
     */
    public String savedConfigSnapshot;
    /**
     * Null on a new screen; becomes the config being written once a new save starts, and its name
     * is the id used for updates and returned as the result.
     */
    public ChatBackend currentConfig;

    /**
     * Incremented by each connection test so that only the newest test's response is shown.
     */
    public int requestCounter;
    public CopilotRepository configRepository;

    /**
     * Enabled from creation; while enabled, every back press goes through saveConfig with the
     * change check, and closeScreen disables it before leaving.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            saveConfig(true);
        }
    };

    /**
     * Logs the failure and clears saving so the user can try again; currentConfig is left as
     * saveConfig set it.
     */
    private void onSaveError(Throwable t) {
        Timber.w(t);
        saving = false;
    }

    /**
     * Styles the first text field: one text line without suggestions, the Next action to move on,
     * and the themed small text size.
     */
    private void styleNameField(ScrollableEditTextContainer container) {
        EditText editText = container.getEditText();
        TextStyles.disableLocalePreferredLineHeight(editText);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHint(R.string.str0195);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        ViewStyles.styleEditText(editText);
        TextStyles.setTextSizePx(editText, ThemeDrawables.getSmallSize(requireContext()));
    }

    /**
     * Styles the field captured as urlField, using the URI input variation so the keyboard offers
     * URL-friendly keys.
     */
    private void styleKeyField(ScrollableEditTextContainer container) {
        EditText editText = container.getEditText();
        TextStyles.disableLocalePreferredLineHeight(editText);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setHint(R.string.str0196);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        ViewStyles.styleEditText(editText);
        TextStyles.setTextSizePx(editText, ThemeDrawables.getSmallSize(requireContext()));
    }

    /**
     * Forces exactly one line and the password variation so the key stays masked, then adds the
     * show/hide toggle.
     */
    private void stylePasswordField(EditText editText) {
        TextStyles.disableLocalePreferredLineHeight(editText);
        editText.setLines(1);
        editText.setMinLines(1);
        editText.setMaxLines(1);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // setAutofillHints exists only from API 26, so older devices skip the password autofill
        // hint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
        editText.setHint(R.string.str0069);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        ViewStyles.styleEditText(editText);
        TextStyles.setTextSizePx(editText, ThemeDrawables.getSmallSize(requireContext()));
        ViewUtils.setPasswordToggle(editText);
    }

    /**
     * Starts hidden and only bindConfig reveals it. The underline spans the whole string, from 0
     * to its length.
     */
    private void styleLearnMore(TextView label) {
        label.setVisibility(View.GONE);
        SpannableString spannable = new SpannableString(
                getString(R.string.str023f));
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        label.setText(spannable);
        label.setTextColor(ThemeDrawables.getIconColor(requireContext()));
        TextStyles.setTextSizePx(label, ThemeDrawables.getIconSize(requireContext()));
        label.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                copyConfig();
            }
        });
    }


    /**
     * Uses the Go action plus an Enter key listener so pressing Enter adds the typed model instead
     * of inserting a line.
     */
    private void styleModelField(ScrollableEditTextContainer container) {
        EditText editText = container.getEditText();
        TextStyles.disableLocalePreferredLineHeight(editText);
        editText.setImeOptions(EditorInfo.IME_ACTION_GO);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHint(R.string.str020d);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        ViewStyles.styleEditText(editText);
        TextStyles.setTextSizePx(editText, ThemeDrawables.getSmallSize(requireContext()));
        editText.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));
    }

    /**
     * Tinted add icon; the throttled listener limits rapid taps before they reach addModel.
     */
    private void styleAddButton(ImageView button) {
        ViewStyles.tintImageAccent(button);
        button.setImageDrawable(app.theme.ThemeDrawables.getIcon(button.getContext(),
                R.drawable.draw001e, R.string.str0328));
        button.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                addModel();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the fragment arguments bundle containing the provider ID under key {@code "id"}.
     * Returns null when {@code id} is null or empty so the fragment opens in new-configuration mode.
     *
     * @param id the provider config ID to edit, or null / empty for a new configuration
     * @return a Bundle with the {@code "id"} key set, or null for new configuration
     */
    public static Bundle buildArguments(String id) {
        if(id == null || id.isEmpty()) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString("id", id);
        return args;
    }

    /**
     * Tries CopilotUtils.createProvider first and queries the repository only when that returns
     * null, so configRepository must already be assigned; if both return null, the Single in
     * loadConfigById signals an error, which is logged.
     */
    private ChatBackend loadConfig(String id) {
        ChatBackend config = CopilotUtils.createProvider(id);
        if(config == null) {
            config = configRepository.getProvider(id);
        }
        return config;
    }

    /**
     * Runs on the main thread after loading. Replaces the shared model list with the config's tags
     * and records a snapshot of model, URL and key with an empty fourth part, so text later left
     * in the model entry field counts as a change. modelsChanged is reset because the list now
     * matches storage.
     */
    private void bindConfig(ChatBackend config) {
        currentConfig = config;
        if(config.getName() != null) {
            actionBar.setTitle(getString(R.string.str0018));
        }
        nameField.setText(config.getModel());
        urlField.setText(config.getUrl());
        String url = CopilotUtils.getApiKeyPageUrl(urlField.getText().toString());
        learnMoreView.setVisibility(url != null && !url.isEmpty() ? View.VISIBLE : View.GONE);
        keyField.setText(config.getApiKey());
        models.clear();
        models.addAll(config.getTags());
        modelAdapter.notifyDataSetChanged();
        // emptyIfNull keeps a missing key comparable with the trimmed empty text that saveConfig
        // reads back.
        savedConfigSnapshot =
                StringCodec.hashKey(config.getModel(), config.getUrl(),
                        StringUtils.emptyIfNull(config.getApiKey()), "");
        modelsChanged = false;
    }

    /**
     * Consumes both key-down and key-up of Enter but adds only on ACTION_UP, so one press adds one
     * model; other keys return false and reach the field normally.
     */
    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_ENTER) {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                addModel();
            }
            return true;
        }
        return false;
    }

    /**
     * Trims the entry text and returns on empty; the field is cleared even when the text is a
     * duplicate, so duplicates are dropped without notice. Example: with models ["a", "b"], typing
     * " c " inserts "c" at position 2 and notifies that one slot.
     */
    public final void addModel() {
        String text = modelField.getText().toString().trim();
        if(text.isEmpty()) {
            return;
        }
        modelField.setText("");
        if(models.contains(text)) {
            return;
        }
        modelsChanged = true;
        int position = models.size();
        models.add(position, text);
        modelAdapter.notifyItemInserted(position);
    }

    /**
     * Disables the back callback first; otherwise onBackPressed would be routed back into
     * saveConfig(true) instead of leaving the screen.
     */
    public final void closeScreen() {
        backCallback.setEnabled(false);
        requireActivity().onBackPressed();
    }

    /**
     * Confirmation accepted: run the save again without the change check so validation and
     * persistence happen.
     */
    private void onOverwriteConfirm(View v, DialogBuilder.DialogResult result) {
        saveConfig(false);
    }

    /**
     * The neutral button discards the edits and leaves.
     */
    private void onOverwriteCancel(View v) {
        closeScreen();
    }

    /**
     * Runs on an io thread. New configs are added; existing ones are saved under currentConfig's
     * name, which saveConfig leaves as the loaded id.
     */
    private Boolean persistConfig(boolean createNew, ChatBackend config) {
        return createNew ? configRepository.addProvider(config)
                : configRepository.saveProvider(currentConfig.getName(), config);
    }

    /**
     * On success returns the saved id to the parent under the "result" key and closes. When a new
     * config fails, currentConfig is cleared so the next attempt is again treated as new with a
     * fresh UUID. saving is cleared in both cases.
     */
    private void onSaved(boolean createNew, Boolean saved) {
        if(saved) {
            Bundle result = new Bundle();
            result.putString("id", currentConfig.getName());
            getParentFragmentManager().setFragmentResult("result", result);
            closeScreen();
        } else if(createNew) {
            currentConfig = null;
        }
        saving = false;
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before pausing so it does not stay open over the next screen.
        KeyboardUtils.hideKeyboard(nameField);
        super.onPause();
    }

    @SuppressWarnings("CheckResult")
    public final void loadConfigById(String id) {
        // Loading runs off the main thread, and the result is bound on the thread given by AndroidSchedulers,
        // tied to the lifecycle of the fragment's view.
        Single.fromCallable(() -> loadConfig(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::bindConfig, Timber::w);
    }

    /**
     * Copies the key page URL derived from the current URL text; nothing happens when no URL is
     * derived.
     */
    public final void copyConfig() {
        String url = CopilotUtils.getApiKeyPageUrl(urlField.getText().toString());
        if(url != null && !url.isEmpty()) {
            UiMessages.copyToClipboard(requireContext(), url, false, null);
        }
    }

    /**
     * Ignores the call while a save runs, closes when nothing changed, asks first when
     * checkForChanges is set, and otherwise validates, builds a fresh config and persists it off
     * the main thread.
     */
    @SuppressWarnings("CheckResult")
    public final void saveConfig(boolean checkForChanges) {
        if(saving) {
            return;
        }
        EditText[] fields = { nameField, urlField, keyField, modelField };
        String[] values = new String[fields.length];
        for(int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString().trim();
        }
        // The snapshot includes the model entry text, so pending text there alone makes the screen
        // count as changed.
        String currentSnapshot = StringCodec.hashKey(values[0], values[1], values[2], values[3]);
        // Unchanged means either nothing was bound and hashKey gives an empty string for the
        // current values, or the snapshot equals the bound one; in both cases the model list must
        // also be untouched.
        if(((savedConfigSnapshot == null && currentSnapshot.isEmpty()) ||
                currentSnapshot.equals(savedConfigSnapshot)) && !modelsChanged) {
            closeScreen();
            return;
        }
        // Back-press path: show a dialog whose positive button saves and whose neutral button
        // discards.
        if(checkForChanges) {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str00f9)
                    .setMessage(R.string.str020e)
                    .setPositiveButton(R.string.str002e, this::onOverwriteConfirm)
                    .setNeutralButton(android.R.string.cancel, this::onOverwriteCancel)
                    .show();
            return;
        }
        // The first three fields must be non-empty; the model entry field, last in the array, may
        // be empty only when the list already holds a model. The first failing field is shaken and
        // hinted and the save stops there.
        for(int i = 0; i < fields.length; i++) {
            if(i == fields.length - 1) {
                if(values[i].isEmpty() && modelAdapter.getItemCount() == 0) {
                    ViewUtils.shakeHorizontally(fields[i]);
                    UiMessages.showHint(modelField);
                    return;
                }
            } else if(values[i].isEmpty()) {
                ViewUtils.shakeHorizontally(fields[i]);
                UiMessages.showHint(fields[i]);
                return;
            }
        }
        // Set only after validation, so a rejected save does not block later ones.
        saving = true;
        // A config without a name has never been stored, so it also takes the add path.
        boolean createNew = currentConfig == null || currentConfig.getName() == null;
        ChatBackend config = new ChatBackend();
        if(createNew) {
            // A new config gets a random UUID as its id and is made current at once, so onSaved
            // can read the id from currentConfig.
            config.setName(UUID.randomUUID().toString());
            config.setTimeoutSeconds(System.currentTimeMillis());
            currentConfig = config;
        } else {
            // For an update, priority and the stored time value are copied from the loaded config
            // so editing does not reset them; the id stays on currentConfig and is passed to
            // saveProvider.
            config.setPriority(currentConfig.getPriority());
            config.setTimeoutSeconds(currentConfig.getTimeoutSeconds());
        }
        config.setModel(values[0]);
        String url = values[1];
        // store only the base URL, without the completions endpoint
        if(url.endsWith("/chat/completions")) {
            url = url.substring(0, url.length() - 17);
        }
        config.setUrl(url);
        config.setApiKey(values[2]);
        // Pending text in the model entry field is appended when not already listed, so a model
        // typed but never added is still saved.
        List<String> tags = modelAdapter.getItems();
        String tag = modelField.getText().toString().trim();
        if(!tag.isEmpty() && !tags.contains(tag)) {
            tags.add(tag);
        }
        config.setTags(tags);
        config.setLastUsed(System.currentTimeMillis());
        boolean finalCreateNew = createNew;
        // Persistence runs on an io thread; the outcome is handled on the main thread while the
        // view lifecycle is active.
        Single.fromCallable(() -> persistConfig(finalCreateNew, config))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(saved -> onSaved(finalCreateNew, saved), this::onSaveError);
    }

    /**
     * Returns early when FragmentUtils reports the fragment unavailable, since the dialog needs a
     * live context. A failed response shows its error text, otherwise a fixed success message;
     * both dialogs have one OK button.
     */
    public final void showTestResult(ChatStreamResponse response) {
        if(FragmentUtils.isUnavailable(this)) {
            return;
        }
        (response.isFailure()
                ? DialogBuilder.create(requireContext())
                        .setTitle2(R.string.a0d)
                        .setMessage(CopilotUtils.getErrorMessage(requireContext(), response))
                : DialogBuilder.create(requireContext())
                        .setTitle2(R.string.a0c)
                        .setMessage(R.string.a0e))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Checks the three text fields like saveConfig, but requires a model already in the list; text
     * only typed in the entry field does not count here.
     */
    public final void runConnectionTest() {
        EditText[] fields = { nameField, urlField, keyField };
        String[] values = new String[fields.length];
        for(int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString().trim();
            if(values[i].isEmpty()) {
                ViewUtils.shakeHorizontally(fields[i]);
                UiMessages.showHint(fields[i]);
                return;
            }
        }
        if(modelAdapter.getItemCount() == 0) {
            UiMessages.showHint(modelField);
            return;
        }
        // Built with a throwaway UUID and never stored; it only carries the current values to
        // streamChat. Unlike saveConfig, the URL is sent as typed, without stripping the
        // completions path.
        ChatBackend config = new ChatBackend();
        config.setName(UUID.randomUUID().toString());
        config.setModel(values[0]);
        config.setUrl(values[1]);
        config.setApiKey(values[2]);
        config.setTags(models);
        config.setTimeoutSeconds(System.currentTimeMillis());
        config.setLastUsed(System.currentTimeMillis());
        // The first listed model is used, or null if the list is empty.
        String model = models.isEmpty() ? null : models.get(0);
        UiMessages.showPopupRes(requireContext(), R.string.a0s);
        List<ChatMessage> messages = new ArrayList<>();
        // One short user message is enough to exercise the URL, key and model together.
        messages.add(ChatMessage.createUserMessage("Say 'test'"));
        // Each test takes a new id; if a newer test starts before an older one answers, the older
        // response is ignored.
        int requestId = ++requestCounter;
        configRepository.streamChat(messages, config, model, new ChatStreamListener() {
            // Keeps only the first response delivered to this listener and cancels the stream
            // right after it.
            public boolean completed = false;

            @Override
            public void onResponse(ChatStreamResponse response) {
                if(completed) {
                    return;
                }
                completed = true;
                configRepository.cancelStream();
                // only the latest test request shows its result
                if (requestId == requestCounter) {
                    // The dialog goes through UiThreads.runOnFragment, and showTestResult checks
                    // again that the fragment is still usable.
                    UiThreads.runOnFragment(ApiConfigFragment.this,
                            () -> showTestResult(response));
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered against the view lifecycle so the callback goes away with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        // Assigned before loadConfigById below, since loadConfig reads it.
        configRepository = AppComponent2.getCopilotRepository();
        // Starts in new-configuration mode; bindConfig replaces it when an id loads.
        currentConfig = null;
        TextStyles.applyTypefaceRecursive(view);
        modelList.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        modelList.setLayoutManager(manager);
        // The adapter is built on the models list; the removal below edits that list and notifies
        // by position.
        modelAdapter = new ItemAdapter(models);
        ClickableTextCell prototype = new ClickableTextCell();
        prototype.setClickListener(new ClickableTextCell.StringClickListener() {
            @Override
            public void onItemClick(View v, String text, int position) {
                // Tapping a model row removes it by index and marks the list as changed.
                modelsChanged = true;
                models.remove(position);
                modelAdapter.notifyItemRemoved(position);
            }
        });
        modelAdapter.register(String.class, prototype);
        modelList.setAdapter(modelAdapter);
        // Arguments come from buildArguments; without a non-empty id the screen stays empty for a
        // new config.
        String configId = getArguments() != null ? getArguments().getString("id") : null;
        if(configId != null && !configId.isEmpty()) {
            loadConfigById(configId);
        }
    }

    /**
     * Builds the layout in code: name field, URL field, key field, copy link, a label, a row with
     * the model entry and add button, and the model list filling the rest.
     */
    @Override
    public View createContentView(LayoutInflater inflater,
                             ViewGroup container) {
        LinearLayout view = (LinearLayout) new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                .setPaddingTop(ViewUtils.dpToPx(requireContext(), 12f))
                .apply(linearLayout -> linearLayout.setOrientation(LinearLayout.VERTICAL))
                .getView();
        ScrollableEditTextContainer nameInputContainer =
                (ScrollableEditTextContainer) new ViewAnchor<>(
                        new ScrollableEditTextContainer(requireContext()),
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                        .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10f))
                        .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16f))
                        .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12f))
                        .setBackgroundRes(R.drawable.draw0016)
                        .apply(this::styleNameField)
                        .getView();
        // The container styled by styleNameField supplies nameField.
        nameField = nameInputContainer.getEditText();
        ScrollableEditTextContainer keyInputContainer =
                (ScrollableEditTextContainer) new ViewAnchor<>(
                        new ScrollableEditTextContainer(requireContext()),
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                        .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10f))
                        .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16f))
                        .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12f))
                        .setBackgroundRes(R.drawable.draw0016)
                        .apply(this::styleKeyField)
                        .getView();
        // The container styled by styleKeyField supplies urlField, matching the URI input type set
        // there.
        urlField = keyInputContainer.getEditText();
        keyField = (EditText) new ViewAnchor<>(new EditText(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10f))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16f))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12f))
                .setBackgroundRes(R.drawable.draw0016)
                .apply(this::stylePasswordField)
                .getView();
        learnMoreView = (TextView) new ViewAnchor<>(new TextView(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16f))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12f))
                .apply(this::styleLearnMore)
                .getView();

        // Section label above the model row, reusing the model entry hint text, drawn bold in the
        // border color.
        TextView addLabelView = (TextView) new ViewAnchor<>(new TextView(requireContext()),
                 new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingHorizontal(ViewUtils.dpToPx(requireContext(), 16f))
                .setPaddingTop(ViewUtils.dpToPx(requireContext(), 12f))
                .setPaddingBottom(ViewUtils.dpToPx(requireContext(), 4f))
                .apply(new ViewAnchor.ViewAction<TextView>() {
                    @Override
                    public void apply(TextView addLabelText) {
                        addLabelText.setTextColor(ThemeDrawables.getBorderColor(requireContext()));
                        addLabelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                ResourceUtils.getDimen(requireContext(),
                                        R.dimen.dimen0025));
                        addLabelText.setTypeface(Typeface.DEFAULT_BOLD);
                        ViewStyles.setTextDirectionRtl(addLabelText);
                        addLabelText.setText(R.string.str020d);
                    }
                }).getView();
        LinearLayout modelsRow = (LinearLayout) new ViewAnchor<>(new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .apply(linearLayout -> linearLayout.setOrientation(LinearLayout.HORIZONTAL))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 6f))
                .getView();
        // Zero width with weight 1 lets the entry field take the row space left beside the fixed
        // 48 dp add button.
        ScrollableEditTextContainer modelInputContainer =
                (ScrollableEditTextContainer) new ViewAnchor<>(
                        new ScrollableEditTextContainer(requireContext()),
                        new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT))
                        .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 10f))
                        .setStartMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                        .setBackgroundRes(R.drawable.draw0016)
                        .setWeight(1f)
                        .apply(this::styleModelField)
                        .getView();
        ImageView addButtonView = (ImageView) new ViewAnchor<>(new ImageView(requireContext()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
                .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 40)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 13)
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 6)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setContentDescriptionRes(R.string.str0043)
                .setBackgroundRes(R.drawable.draw000e)
                .apply(this::styleAddButton)
                .getView();
        // Takes the remaining height of the vertical layout to show the model names.
        modelList =
                (RecyclerView) new ViewAnchor<>(new RecyclerView(requireContext()),
                 new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT))
                .apply(recyclerView -> ViewStyles.styleEdgeEffect(recyclerView))
                .getView();
        // The references to the fields are taken before onViewCreated runs, because bindConfig and saveConfig
        // use them.
        modelField = modelInputContainer.getEditText();
        // Children are added in display order; keyInputContainer holds urlField, and keyField is
        // the password input.
        view.addView(nameInputContainer);
        view.addView(keyInputContainer);
        view.addView(keyField);
        view.addView(learnMoreView);
        modelsRow.addView(modelInputContainer);
        modelsRow.addView(addButtonView);
        view.addView(addLabelView);
        view.addView(modelsRow);
        view.addView(modelList);
        return view;
    }

    /**
     * Adds two text actions to the header, the connection test and an explicit save; the save
     * passes false, so it skips the confirmation dialog the back press shows.
     */
    @Override
    public void configureHeader(TopBar actionBar) {
        MenuItemHelper.setupItemFromResource(actionBar, R.string.str0022);
        actionBar.addMenuItem(new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0,
                        null, getString(R.string.a0c)),
                new PerViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        runConnectionTest();
                    }
                });
        actionBar.addMenuItem(new TopBar.TopBarItem(ViewUtils.loadContainerId(), 0,
                        null, getString(R.string.str002e)),
                new PerViewClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        saveConfig(false);
                    }
                });
        // Kept so bindConfig can change the title later.
        this.actionBar = actionBar;
    }
}
