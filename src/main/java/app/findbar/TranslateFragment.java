/*
 * Provides a translation panel: text typed into an input box is translated from a source language
 * to a target language, and the result is shown below it with copy, swap and language-picker
 * controls. onViewCreated builds a CachedTranslator for the device locale, starts with automatic
 * source detection and a target matched to the locale, and restores the last query and languages
 * from BundleCache. If the fragment is given a non-empty text argument, it translates it right
 * away. translate runs the lookup on an io thread through RxJava, and showResult applies the
 * outcome on the main thread. currentEntry, the last result, decides together with mode which
 * layout applyMode shows. onDestroyView saves the query and languages for 180 seconds and disposes
 * any pending translation.
 */
package app.findbar;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.BundleCache;
import app.cache.PerViewClickListener;
import app.dialog.DialogBuilder;
import app.progress.ProgressAnimator;
import app.result.Result;
import app.ui.theme.ThemeDrawables;
import app.ui.util.LocaleUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.util2.DateUtils2;
import app.util2.KeyboardUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import timber.log.Timber;

import translate.CachedTranslator;
import translate.Translation;
import translate.TranslateLanguage;
import app.translate.TranslatorImpl;

import mark.viz.gp.R;

public class TranslateFragment extends app.findbar.GravityFragment {

    public EditText inputText;
    public TextView resultText;
    public ImageView clearButton;
    public ImageView copyButton;
    public ImageView searchButton;

    public TextView sourceLabel;
    public TextView targetLabel;

    /**
     * Created in onViewCreated; every language lookup and translation goes through it.
     */
    public CachedTranslator translator;

    public TranslateLanguage sourceLang;
    public TranslateLanguage targetLang;

    /**
     * Disposed before each new request and when the view is destroyed, so an older result cannot
     * arrive after a newer request.
     */
    public Disposable translationTask;

    public ProgressAnimator loader;
    /**
     * Starts at 0, which matches neither mode, so the first applyMode call always lays out the
     * view.
     */
    public int mode;

    /**
     * Null after an empty query or a failure; applyMode and onFocusChanged show the result area
     * only while it is set.
     */
    public Translation currentEntry = null;
    /**
     * Chooses the random starting point of the progress bar in translate.
     */
    public final Random random = new Random();

    @Override
    public View createContentView(
            LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.layout0014, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Locale locale = LocaleUtils.getLocale(requireContext());
        // Must exist before the language fields and restoreState below, which look up languages
        // through it.
        translator = new CachedTranslator(new TranslatorImpl(locale));
        sourceLang = translator.findLanguageByName("auto");
        sourceLang.setName(getString(R.string.str00f6));

        // The target defaults to the device language, and Chinese with the country TW is mapped to
        // the zh_HANT code before lookup: for example, a zh-TW locale gives zh and then zh_HANT.
        String languageCode = DateUtils2.toLanguageCode(locale);
        String currentCode = DateUtils2.mapLanguageCode(languageCode);
        if ("zh".equals(currentCode) && locale.getCountry().equals("TW")) {
            currentCode = "zh_HANT";
        }

        targetLang = translator.findLanguage(currentCode);
        Timber.d("source: %s, target: %s", sourceLang, targetLang);

        inputText = view.findViewById(R.id.id003c);
        resultText = view.findViewById(R.id.id00e5);

        clearButton = view.findViewById(R.id.id0071);
        copyButton = view.findViewById(R.id.id0062);

        searchButton = view.findViewById(R.id.id007b);
        Drawable icon = app.theme.ThemeDrawables.getIcon(requireContext(),
                R.drawable.draw00a3, R.string.str037d);
        if (icon != null) {
            // mutate gives this drawable its own state, so the color filter does not carry over to
            // other uses of the same icon.
            Drawable tinted = icon.mutate();
            tinted.setColorFilter(ThemeDrawables.getDisabledColor(requireContext()),
                    PorterDuff.Mode.SRC_IN);

            searchButton.setImageDrawable(tinted);
        }

        Drawable background = new ShapeBuilder()
                .setColor(ThemeDrawables.getBorderColor(requireContext()))
                .setRippleColor(ThemeDrawables.getSecondaryColor(requireContext()))
                .setShape(1).build();

        ViewUtils.setBackground(searchButton, background);

        sourceLabel = view.findViewById(R.id.id00de);
        targetLabel = view.findViewById(R.id.id00e3);

        ProgressBar progressBar = view.findViewById(R.id.id008b);
        Drawable progressDrawable = ThemeDrawables.createTrackDrawable(requireContext());
        progressBar.setProgressDrawable(progressDrawable);
        loader = new ProgressAnimator(progressBar);

        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Timber.d("query text: %s", editable);
                if (editable.length() > 0) {
                    clearButton.setImageDrawable(
                            app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw002a,
                                    R.string.str032b));
                    clearButton.setContentDescription(getString(R.string.str00e9));
                } else {
                    clearButton.setImageDrawable(
                            app.theme.ThemeDrawables.getIcon(requireContext(), R.drawable.draw0037,
                                    R.string.str032e));
                    clearButton.setContentDescription(getString(R.string.str0145));
                }
            }
        });

        inputText.setOnFocusChangeListener(this::onFocusChanged);

        // With text, a click empties the box and returns to input mode; on an empty box it acts as
        // Back.
        clearButton.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                EditText input = inputText;
                if (input.length() > 0) {
                    input.setText("");
                    applyMode(MODE_INPUT);
                    return;
                }
                TranslateFragment.this.requireActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.id0079).setOnClickListener(this::onSwapClick);
        resultText.setOnClickListener(this::onResultClick);
        copyButton.setOnClickListener(this::onCopyClick);

        sourceLabel.setText(sourceLang.getDisplayName());
        sourceLabel.setOnClickListener(this::onSourceLangClick);

        targetLabel.setText(targetLang.getDisplayName());
        targetLabel.setOnClickListener(this::onTargetLangClick);

        searchButton.setOnClickListener(this::onSearchClick);

        // Cached state is applied before the first layout and before the text argument is read, so
        // a non-empty argument replaces a restored query.
        restoreState();
        applyMode(app.findbar.TranslateFragment.MODE_INPUT);

        String text;
        Bundle args = getArguments();
        if (args == null) {
            text = null;
        } else {
            text = args.getString("text");
        }

        // Only an argument starts a translation; a restored query is shown but not translated.
        if (text != null && !text.isEmpty()) {
            inputText.setText(text);
            translate();
        }
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        // Losing focus switches to result mode only when there is a result to show.
        if (hasFocus) {
            applyMode(MODE_INPUT);
        } else {
            if (currentEntry == null) {
                return;
            }
            applyMode(MODE_SUCCESS);
        }
    }

    private void onSwapClick(View v) {
        // Under auto detection, the language detected by the last result takes the source's place.
        // Example: source auto, detected French, target English gives source English and target
        // French. The swap is refused while the source is still auto or equals the target.
        TranslateLanguage sl = sourceLang;
        if ("auto".equals(sl.getCode()) && currentEntry != null) {
            sl = translator.findLanguageByName(currentEntry.getDetectedLanguage());
        }

        if ("auto".equals(sl.getCode()) || sl.getCode().equals(targetLang.getCode())) {
            // can not swap
            return;
        }

        TranslateLanguage temp = targetLang;
        sourceLang = temp;
        targetLang = sl;

        sourceLabel.setText(temp.getDisplayName());
        targetLabel.setText(targetLang.getDisplayName());

        // The input and result texts are swapped as well, without a new translation request.
        String text = inputText.getText().toString();
        inputText.setText(resultText.getText().toString());
        resultText.setText(text);
    }

    private void onSearchClick(View v) {
        translate();
    }

    private void onResultClick(View v) {
        applyMode(MODE_SUCCESS);
    }

    private void onCopyClick(View v) {
        if (resultText.length() > 0) {
            UiMessages.copyWithMessageRes(
                    requireContext(), resultText.getText().toString(),
                    R.string.str03a9);
        }
    }

    private void onSourceLangClick(View v) {
        pickSourceLanguage();
    }

    private void onTargetLangClick(View v) {
        pickTargetLanguage();
    }

    /**
     * Runs on the io thread. A throw from translator.translate reaches the error handler in
     * translate, and a returned entry is wrapped as a success.
     */
    private Result<Translation> translateText(String text) {
        Translation entry = translator.translate(text,
                sourceLang.getCode(), targetLang.getCode());
        return Result.success(entry);
    }

    private void showResult(Result<Translation> result) {
        // The progress bar is completed whatever the outcome. A failed Result clears currentEntry
        // and returns to input mode.
        loader.setProgress2(100);
        int mode;
        if (result.isSuccess()) {
            currentEntry = result.getValue();
            resultText.setText(currentEntry.getText());
            KeyboardUtils.hideKeyboard(inputText);
            mode = app.findbar.TranslateFragment.MODE_SUCCESS;
        } else {
            currentEntry = null;
            mode = app.findbar.TranslateFragment.MODE_INPUT;
        }
        applyMode(mode);
    }

    /**
     * Does nothing unless a cached bundle exists with both language codes non-empty. The query
     * goes into the input box without being translated, and the TextWatcher updates the clear
     * button.
     */
    public final void restoreState() {
        Bundle cached = BundleCache.getInstance().get("TRANSLATE_CACHE");
        if (cached == null) {
            return;
        }
        final String sourceCode = cached.getString("SOURCE", "");
        if (sourceCode.isEmpty()) {
            return;
        }
        final String targetCode = cached.getString("TARGET", "");
        if (targetCode.isEmpty()) {
            return;
        }
        final String query = cached.getString("QUERY", "");
        // The source code is looked up with findLanguageByName and the target with findLanguage,
        // the same lookups onViewCreated uses for each.
        sourceLang = translator.findLanguageByName(sourceCode);
        sourceLabel.setText(sourceLang.getDisplayName());
        targetLang = translator.findLanguage(targetCode);
        targetLabel.setText(targetLang.getDisplayName());

        inputText.setText(query);
    }

    /**
     * Stores the query and both language codes under one key for 180 seconds. It reads the views,
     * so it must run while they still exist.
     */
    public final void saveState() {
        BundleCache
                .newBuilder()
                .setKey("TRANSLATE_CACHE")
                .setExpirySeconds(180)
                .putString("QUERY", inputText.getText().toString())
                .putString("SOURCE", sourceLang.getCode())
                .putString("TARGET", targetLang.getCode())
                .commit();
    }

    /**
     * Preselects the entry whose code matches. If none matches, the first entry is preselected,
     * and with duplicate codes the last match wins. Example: codes [auto, en, fr] with code fr
     * select index 2.
     */
    public final void showLanguagePicker(String title, List<TranslateLanguage> languages, String code,
            AdapterView.OnItemClickListener listener) {
        int selectedIndex = 0;
        int i = 0;
        String[] items = new String[languages.size()];
        for (TranslateLanguage lang : languages) {
            if (code.equals(lang.getCode())) {
                selectedIndex = i;
            }
            items[i++] = lang.getDisplayName();
        }

        DialogBuilder.create(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(items, selectedIndex, listener)
                .show();
    }

    public final void pickSourceLanguage() {
        List<TranslateLanguage> languages = translator.getSourceLanguages();
        showLanguagePicker(getString(R.string.str03a3), languages,
                sourceLang.getCode(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        TranslateLanguage lang = languages.get(position);
                        // Picking the current language does nothing; a new choice updates the
                        // label but does not translate again.
                        if (lang.getCode().equals(sourceLang.getCode())) {
                            return;
                        }
                        sourceLang = lang;
                        sourceLabel.setText(sourceLang.getDisplayName());
                    }
                });
    }

    public final void pickTargetLanguage() {
        List<TranslateLanguage> languages = translator.getTargetLanguages();
        showLanguagePicker(getString(R.string.str03a4), languages,
                targetLang.getCode(), new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        TranslateLanguage lang = languages.get(position);
                        // Same rule as the source picker: no change for the current language and
                        // no new translation.
                        if (lang.getCode().equals(targetLang.getCode())) {
                            return;
                        }
                        targetLang = lang;
                        targetLabel.setText(targetLang.getDisplayName());
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // State is saved before super, while the views it reads still exist; disposing stops a
        // pending result from reaching views that are being torn down.
        saveState();
        if (translationTask != null) {
            translationTask.dispose();
        }
        super.onDestroyView();
    }

    @SuppressLint("AutoDispose")
    public final void translate() {
        // A running request is disposed, so only the result for the latest text reaches
        // showResult.
        if (translationTask != null) {
            translationTask.dispose();
        }

        // Whitespace-only input counts as empty: it resets to input mode without calling the
        // translator.
        String text = inputText.getText().toString().trim();
        if (text.isEmpty()) {
            loader.setProgress2(100);
            currentEntry = null;
            applyMode(MODE_INPUT);
            return;
        }

        // nextInt(35) gives 0 to 34, so the bar starts at a random value from 10 to 44 while the
        // request runs.
        loader.setProgressWithAnimation(random.nextInt(35) + 10, true);
        // Runs on a background scheduler and delivers the result on another scheduler. Errors are
        // logged, complete the progress bar and return the view to input mode.
        translationTask = Single.fromCallable(() -> translateText(text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResult, e -> {
                    // Resets the same way as an empty query, so a failure leaves no stale result
                    // on screen.
                    Timber.d(e);
                    loader.setProgress2(100);
                    currentEntry = null;
                    applyMode(MODE_INPUT);
                });
    }

    /**
     * The two values only need to differ from each other and from the initial 0 in mode.
     */
    private static final int MODE_SUCCESS = 2;
    private static final int MODE_INPUT = 1;

    /**
     * A call with the current mode is ignored, so the layout changes only on a real switch. Input
     * mode gives the input 7 lines with no result, or 5 lines plus a one-line result once a
     * translation exists. Result mode shrinks the input to one line, gives the result 5 lines,
     * moves focus to it and hides the keyboard. The scroll resets make collapsed single lines show
     * their start.
     */
    public final void applyMode(int mode) {
        if (this.mode == mode) {
            return;
        }
        Timber.d("enter mode: %d", mode);

        this.mode = mode;
        if (mode == MODE_INPUT) {
            if (currentEntry == null) {
                inputText.setLines(7);
                resultText.setVisibility(View.GONE);
                copyButton.setVisibility(View.GONE);
            } else {
                inputText.setLines(5);
                resultText.setScrollX(0);
                resultText.setLines(1);
                resultText.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
            }
        } else if (mode == MODE_SUCCESS) {
            inputText.setLines(1);
            inputText.setScrollX(0);
            resultText.setLines(5);
            resultText.setScrollX(0);
            resultText.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);

            resultText.requestFocus();
            KeyboardUtils.hideKeyboard(inputText);
        }
    }
}
