/*
 * Edits one template or suggestion through a title field, a body field and a list of placeholder
 * variables that copy on tap. onViewCreated either creates a blank object of the type given in the
 * arguments, or loads an existing one by id on the IO scheduler and fills the fields. save
 * compares a hash of the cleaned title and body against savedSignature to find out whether
 * anything changed, validates, stores the extracted variables and flags, writes on the IO
 * scheduler, and reports the id back through a "sug_result" fragment result. System back goes
 * through backCallback to save(true), which asks first. closeScreen turns that callback off before
 * sending back again.
 */
package app.apiconfig;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.DefaultItemAnimator;

import java.util.Optional;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder2;
import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.progress.TopBar;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import app.ui.cell.KeyValue;
import app.ui.cell.KeyValueCell;
import app.copilot.CopilotRepository;
import app.copilot.CopilotSuggestion;
import app.copilot.CopilotUtils;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.rx.bind.Observables;
import app.ui.theme.ThemeDrawables;
import app.ui.theme.TextStyles;
import app.util2.KeyboardUtils;
import app.util2.MenuItemHelper;
import app.util2.StringCodec;
import app.core.ui.util.TextNormalizer;
import app.util2.ViewStyles;
import app.tabs5.ScrollableEditTextContainer;
import app.ui.fragment.BaseListFragment;
import inject.AppComponent2;
import mark.viz.gp.R;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

public class TemplateEditFragment extends BaseListFragment {

    /**
     * Captured in configureHeader so that applyLoadedTemplate can retitle the bar once an existing
     * item loads.
     */
    public TopBar toolbar;
    public EditText titleInput;
    public EditText bodyInput;
    public RecyclerView variableList;

    public ItemAdapter adapter;
    public CopilotRepository repository;

    /**
     * Working object being edited. Its id stays null until an add succeeds, and persistTemplate
     * uses that null to choose add over update.
     */
    public CopilotSuggestion template;
    /**
     * Hash of name and content as loaded. It stays null for new items and for ids that were not
     * found.
     */
    public String savedSignature;

    /**
     * Enabled from the start, so every system back while this view is alive goes to save(true)
     * instead of popping straight away.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            saveFromCallback(TemplateEditFragment.this, true);
        }
    };

    public static void saveFromCallback(TemplateEditFragment fragment, boolean confirm) {
        fragment.save(confirm);
    }

    /**
     * onViewCreated reads this "type": a missing type or 1 creates a template, and any other value
     * creates a suggestion.
     */
    public static Bundle createTypeArgs(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        return args;
    }

    /**
     * Returns null for a null or empty id, so the screen gets no arguments and starts a new type-1
     * template.
     */
    public static Bundle createIdArgs(String id) {
        Bundle args = null;
        if (!TextUtils.isEmpty(id)) {
            args = new Bundle();
            args.putString("id", id);
        }
        return args;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The root fills its parent with -1/-1 layout params and stacks the title box, the body
        // field and the variable list vertically.
        LinearLayout root = (LinearLayout) new ViewAnchor<>(
                new LinearLayout(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .setPaddingTop(ViewUtils.dpToPx(requireContext(), 12.0f))
                .apply(v -> {
                    v.setOrientation(LinearLayout.VERTICAL);
                })
                .getView();

        ScrollableEditTextContainer titleBox = (ScrollableEditTextContainer) new ViewAnchor<>(
                new ScrollableEditTextContainer(requireContext()),
                new LinearLayout.LayoutParams(-1, -2))
                .setBottomMargin(ViewUtils.dpToPx(requireContext(), 12.0f))
                .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 8.0f))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16.0f))
                .setBackgroundDrawable(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0016))
                .apply(v -> {
                    styleTitleField(v);
                })
                .getView();
        titleInput = titleBox.getEditText();

        bodyInput = (EditText) new ViewAnchor<>(
                new EditText(requireContext()),
                new LinearLayout.LayoutParams(-1, -2))
                .setPaddingVertical(ViewUtils.dpToPx(requireContext(), 8.0f))
                .setHorizontalMargin(ViewUtils.dpToPx(requireContext(), 16.0f))
                .setBackgroundDrawable(ResourceUtils.getDrawable(requireContext(), R.drawable.draw0016))
                .apply(v -> {
                    styleBodyField(v);
                })
                .getView();

        variableList = (RecyclerView) new ViewAnchor<>(
                new RecyclerView(requireContext()),
                new LinearLayout.LayoutParams(-1, -2))
                .setTopMarginUnit(1, 18)
                .apply(v -> {
                    ViewStyles.styleEdgeEffect(v);
                })
                .getView();

        root.addView(titleBox);
        root.addView(bodyInput);
        root.addView(variableList);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered against the view lifecycle owner, so the callback stays attached only while
        // this view exists.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);

        repository = AppComponent2.getCopilotRepository();
        variableList.setItemAnimator(new DefaultItemAnimator());
        variableList.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new ItemAdapter(Collections.emptyList());

        // KeyValue rows copy their key when tapped, and TextItem2 rows show the heading text.
        ItemBinder varBinder = new KeyValueCell();
        varBinder.setClickListener((ItemClickListener<KeyValue>) this::copyVariable);
        adapter.register(KeyValue.class, varBinder);
        adapter.register(TextItem2.class, new TextItemBinder2());
        variableList.setAdapter(adapter);

        final String templateId;
        if (getArguments() == null) {
            templateId = null;
        } else {
            templateId = getArguments().getString("id");
        }

        // New-item path: with a null id, a later save goes through addSuggestion.
        if (templateId == null) {
            final int templateType;
            if (getArguments() == null) {
                templateType = 1;
            } else {
                templateType = getArguments().getInt("type", 1);
            }
            if (templateType == 1) {
                template = CopilotSuggestion.createTemplate("", "");
            } else {
                template = CopilotSuggestion.createSuggestion("", "");
            }
            template.setId(null);
            populateVariables(template.getType());
        } else {
            // The lookup runs on the IO scheduler. The possibly null result is wrapped in Optional
            // because an RxJava Single cannot emit null.
            Single.fromCallable(() -> {
                return loadTemplate(templateId);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner())).subscribe(
                    result -> {
                        applyLoadedTemplate(result);
                    }, Timber::e);
        }
    }

    private Optional<CopilotSuggestion> loadTemplate(String templateId) {
        return Optional.ofNullable(repository.getSuggestion(templateId));
    }

    /**
     * When nothing is found, a blank template takes its place and savedSignature stays null, so
     * the screen acts like a new item of type 1.
     */
    private void applyLoadedTemplate(Optional<CopilotSuggestion> result) {
        if (result.isPresent()) {
            template = result.get();
            titleInput.setText(template.getName());
            bodyInput.setText(template.getContent());
            savedSignature = StringCodec.hashKey(template.getName(), template.getContent());
            toolbar.setTitle(getString(R.string.str0018));
        } else {
            template = CopilotSuggestion.createTemplate("", "");
            template.setId(null);
        }
        populateVariables(template.getType());
    }

    /**
     * A new item gets one timestamp for both created and updated, plus a random UUID. If
     * addSuggestion fails, the id is set back to null so that the next save tries an add again. An
     * existing item only gets a new updated time and is saved under its id.
     */
    private Boolean persistTemplate() {
        boolean saved;
        if (template.getId() == null) {
            long now = System.currentTimeMillis();
            template.setUpdatedAt(now);
            template.setCreatedAt(now);
            String newId = UUID.randomUUID().toString();
            template.setId(newId);
            saved = repository.addSuggestion(template);
            if (!saved) {
                template.setId(null);
            }
            return Boolean.valueOf(saved);
        }
        template.setUpdatedAt(System.currentTimeMillis());
        return repository.saveSuggestion(template.getId(), template);
    }

    /**
     * Both the request key and the bundle key are "sug_result", and the value is the id as it is
     * after persisting.
     */
    private void onSaved(Boolean success) {
        Bundle result = new Bundle();
        result.putString("sug_result", template.getId());
        getParentFragmentManager().setFragmentResult("sug_result", result);
        closeScreen();
    }

    @Override
    public void configureHeader(TopBar toolbar) {
        super.configureHeader(toolbar);
        MenuItemHelper.setupItemFromResource(toolbar, R.string.str0022);
        // The toolbar item with id 1 saves straight away through save(false), without the confirm
        // dialog.
        toolbar.addMenuItem(
                new TopBar.TopBarItem(1, 1, null, getString(R.string.str002e)),
                this::onSaveClick);
        this.toolbar = toolbar;
    }

    /**
     * Example: after opening an item and changing nothing, the signatures match and the screen
     * closes. After an edit, back calls save(true) and shows a dialog, where the positive button
     * runs save(false) and the neutral button closes without saving.
     */
    public final void save(boolean forcePrompt) {
        // The same cleaned strings are hashed here and stored below, so the signature of a saved
        // item matches what it was compared against.
        String name = StringUtils.stripWhitespace(titleInput.getText().toString()).trim();
        String content = TextNormalizer.normalize(bodyInput.getText().toString());
        String signature = StringCodec.hashKey(name, content);

        // Nothing changed since loading (or a new template is still empty): just close
        boolean unchanged = (savedSignature == null && signature.isEmpty()) || signature.equals(savedSignature);
        if (unchanged) {
            closeScreen();
            return;
        }

        if (forcePrompt) {
            DialogBuilder.create(requireContext())
                    .setTitle2(R.string.str00f9)
                    .setMessage(R.string.str020e)
                    .setPositiveButton(R.string.str002e, (btn, result) -> onConfirmSave(btn, result))
                    .setNeutralButton(android.R.string.cancel, btn -> onCancelDiscard(btn))
                    .show();
            return;
        }

        // Validation runs only on the save(false) path. The title is checked first, so an empty
        // body is flagged only once the title is filled in.
        if (name.isEmpty()) {
            ViewUtils.shakeHorizontally(titleInput);
            UiMessages.showHint(titleInput);
            return;
        }
        if (content.isEmpty()) {
            ViewUtils.shakeHorizontally(bodyInput);
            UiMessages.showHint(bodyInput);
            return;
        }
        template.setName(name);
        template.setContent(content);
        // Required tags are taken from the content according to the item type, and the flags
        // record whether a webpage variable is among them.
        template.setRequiredTags(CopilotUtils.extractVariables(content, template.getType()));
        template.setFlags(CopilotUtils.hasWebpageVariable(template.getRequiredTags()));

        Single.fromCallable(this::persistTemplate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::onSaved, Timber::w);
    }

    /**
     * The callback has to be turned off first, otherwise onBackPressed would go back into
     * backCallback and call save again instead of leaving.
     */
    public final void closeScreen() {
        backCallback.setEnabled(false);
        requireActivity().onBackPressed();
    }

    private void onCancelDiscard(View btn) {
        closeScreen();
    }

    private void onConfirmSave(View btn, DialogBuilder.DialogResult result) {
        save(false);
    }

    private void onSaveClick(View btn) {
        save(false);
    }

    private void styleBodyField(EditText editText) {
        TextStyles.disableLocalePreferredLineHeight(editText);
        editText.setInputType(655361);
        // Setting lines, minimum and maximum to 7 gives the body a fixed height of seven lines.
        editText.setLines(7);
        editText.setMaxLines(7);
        editText.setMinLines(7);
        editText.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
        editText.setHintTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0028));
        editText.setTextSize(0, ThemeDrawables.getSmallSize(requireContext()));
        editText.setHint(R.string.str00b8);
        editText.setHorizontallyScrolling(false);
        editText.setGravity(48);
        ViewStyles.setTextDirection(editText, false);
    }

    private void styleTitleField(ScrollableEditTextContainer container) {
        EditText editText = container.getEditText();
        editText.setInputType(1);
        editText.setImeOptions(5);
        editText.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
        editText.setHintTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0028));
        editText.setTextSize(0, ThemeDrawables.getSmallSize(requireContext()));
        editText.setHint(R.string.str0195);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard of the body field when the screen pauses.
        KeyboardUtils.hideKeyboard(bodyInput);
        super.onPause();
    }

    /**
     * Only the placeholder key, such as "{{time}}", is copied, not its description.
     */
    private void copyVariable(View view, int position, KeyValue item) {
        String key = item.getFirst();
        UiMessages.copyWithMessageRes(requireContext(), key, R.string.str03a9);
    }

    /**
     * A heading comes first. Type 1 adds the three webpage placeholders, any other type adds
     * "{{input}}", and "{{time}}" always comes last, so type 1 shows 5 rows and other types show
     * 3. notifyDataSetChanged rebinds the whole list.
     */
    public final void populateVariables(int templateType) {
        List<Object> items = new ArrayList<Object>();
        items.add(new TextItem2(getString(R.string.str0073)));
        if (templateType == 1) {
            items.add(new KeyValue("{{webpage_url}}", getString(R.string.a0j)));
            items.add(new KeyValue("{{webpage_title}}", getString(R.string.a0i)));
            items.add(new KeyValue("{{webpage_content}}", getString(R.string.a0h)));
        } else {
            items.add(new KeyValue("{{input}}", getString(R.string.a0f)));
        }
        items.add(new KeyValue("{{time}}", getString(R.string.a0g)));
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }
}
