/*
 * Shows one stored chat message, found by an id in the fragment arguments, in a selectable,
 * scrolling text view that can switch between rendered Markdown and the raw source. onCreateView
 * builds the whole view tree in code: a vertical layout with a top bar and a scrolling text view,
 * wrapped in a gesture host that closes the screen once a swipe reaches full progress.
 * onViewCreated reads the id, takes the repository and Markwon from AppComponent2, and calls
 * loadWord, which builds the text on an IO thread and hands it to the main thread. showText
 * depends on richText and rawText having been filled by onDefinitionLoaded.
 */
package app.ai.chat;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.cache.DebouncedClickListener;
import app.anchor.ViewAnchor;
import app.progress.GestureHost;
import app.progress.TopBar;
import app.ui.util.FragmentUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import app.copilot.CopilotMessage;
import app.copilot.CopilotRepository;
import app.rx.bind.Observables;
import app.theme.ThemeDrawables;
import app.ui.fragment.ReloadableFragment;
import app.ui.theme.TextStyles;
import app.util2.ViewStyles;
import inject.AppComponent2;

import androidx.core.util.Pair;
import io.noties.markwon.Markwon;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mark.viz.gp.R;
import timber.log.Timber;

public class DefinitionFragment extends ReloadableFragment {
    /**
     * Ids are taken from ViewUtils.loadContainerId when the class loads and are used both to add
     * the two menu items and, in showText, to toggle their visibility.
     */
    public static final int richItemId = ViewUtils.loadContainerId();
    public static final int rawItemId = ViewUtils.loadContainerId();

    public CopilotRepository dictionary;
    public Markwon markdown;
    public TopBar actionPanel;
    public TextView contentView;
    /**
     * Both text fields stay null until a message loads; a not-found result leaves them unchanged.
     */
    public CharSequence richText;
    public String rawText;

    /**
     * Runs on an IO thread and returns a (raw, rendered) pair; both halves are null when the
     * message is missing or its content is null or empty, even if reasoning text exists.
     */
    private Pair buildDefinition(String wordId) {
        Spanned resultCharSeq = null;
        final CopilotMessage message = dictionary.getMessageById(wordId);
        String resultRawText = null;
        if (message != null && message.getContent() != null && !message.getContent().isEmpty()) {
            // For example, reasoning "a\nb" with content "c" gives the raw text "> a\n> b\n\nc";
            // the reasoning is trimmed before each newline gets its "> " prefix.
            if (message.getReasoningContent() != null && !message.getReasoningContent().isEmpty()) {
                // Reasoning is shown as a quote block above the content
                resultRawText = "> " + message.getReasoningContent().trim().replace("\n", "\n> ") + "\n\n" + message.getContent().trim();
            }
            else {
                resultRawText = message.getContent().trim();
            }
            resultCharSeq = markdown.toMarkdown(resultRawText);
        }

        return Pair.create(resultRawText, resultCharSeq);
    }

    private void onDefinitionLoaded(Pair args) {
        // A null raw text is the not-found signal from buildDefinition.
        if (args.first == null) {
            contentView.setText(getString(R.string.message_not_found));
        }
        else {
            rawText = (String)args.first;
            richText = (CharSequence)args.second;
            // A freshly loaded message always opens in formatted mode, which hides the formatted
            // item and shows the raw one.
            showText(true);
        }
    }

    private void onCloseClicked(View v) {
        getParentFragmentManager().popBackStack();
    }

    private void onRichClicked(View v) {
        showText(true);
    }

    private void onRawClicked(View v) {
        showText(false);
    }

    private void setupActionPanel(final LinearLayout root, TopBar action) {
        // Tapping the bar itself scrolls the content back to the top; the debounced listener
        // handles the tap.
        action.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                ViewUtils.scrollToTop(root);
            }
        });
        action.setTitle(getString(R.string.message_title));
        action.setNavigation(ThemeDrawables.getIcon(requireContext(), R.drawable.ic_close, R.string.close_description), requireContext().getString(R.string.close), (v) -> DefinitionFragment.this.onCloseClicked(v));
        // Both items are added without a fixed visibility here; showText sets it once text has
        // loaded.
        action.addMenuItem(new TopBar.TopBarItem(richItemId, 0, null, getString(R.string.formatted), false), (v) -> DefinitionFragment.this.onRichClicked(v));
        action.addMenuItem(new TopBar.TopBarItem(rawItemId, 0, null, getString(R.string.raw_text), false), (v) -> DefinitionFragment.this.onRawClicked(v));
    }

    private void setupTextView(TextView view) {
        TextStyles.setThemeTextColor(view);

        TextStyles.refreshTypeface(view);
        view.setTextIsSelectable(true);
        // Lets taps on links inside rendered Markdown tables work while the text stays selectable.
        view.setMovementMethod(TableAwareMovementMethod.create());
        TextStyles.refreshTypeface(view);
    }

    private void setupScrollPanel(LinearLayout root, GestureHost scrollPanel) {
        scrollPanel.setContent(root);
        scrollPanel.setEdgeSize(-2);
        // The swipe threshold is 200 dp converted to pixels for the current screen density.
        scrollPanel.setScrollThresHoldSize(ViewUtils.dpToPx(requireContext(), 200.0F));
        scrollPanel.setListener(new GestureHost.Listener() {
            @Override
            public boolean isEnabled(int direction) {
                // Gestures are turned off whenever FragmentUtils reports the fragment as
                // unavailable.
                return !FragmentUtils.isUnavailable(DefinitionFragment.this);
            }

            @Override
            public void onProgress(int direction, float percent) {
                // A full swipe closes the screen
                if (percent >= 1.0f && !isStateSaved()) {
                    getParentFragmentManager().popBackStackImmediate();
                }
            }

            @Override
            public void onEnd(int direction) {

            }
        });
    }

    /**
     * Returns only the argument bundle, not a fragment; the "id" key must match the one read in
     * onViewCreated.
     */
    public static Bundle newInstance(String wordId) {
        Bundle args = new Bundle();
        args.putString("id", wordId);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In the layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        final LinearLayout root = (LinearLayout)new ViewAnchor<>(new LinearLayout(requireContext()),
                new LinearLayout.LayoutParams(-1, -1))
                .setBackgroundColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.pageBackground))
                .apply((v) -> v.setOrientation(LinearLayout.VERTICAL))
                .getView();

        // Header panel
        actionPanel = (TopBar)new ViewAnchor<>(new TopBar(requireContext()),
                new LinearLayout.LayoutParams(-1, -2))
                .apply((v) -> setupActionPanel(root, v))
                .getView();
        root.addView(actionPanel);

        // Content view
        final ScrollView scrollView = (ScrollView)new ViewAnchor<>(new ScrollView(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .apply((v) -> {
                    ViewStyles.applyOverScrollMode(v);
                    // fillViewport stretches short text to the full height of the scroll view.
                    v.setFillViewport(true);
                })
                .getView();

        contentView = (TextView)new ViewAnchor<>(new TextView(requireContext()), new FrameLayout.LayoutParams(-1, -2))
                .setPaddingHorizontalUnit(1, 16)
                .setPaddingVerticalUnit(1, 16)
                .apply((v) -> setupTextView(v))
                .getView();

        scrollView.addView(contentView);

        // Wrap linear layout with gesture panel
        root.addView(scrollView);
        final GestureHost scrollPanel = (GestureHost)new ViewAnchor<>(new GestureHost(requireContext()),
                new FrameLayout.LayoutParams(-1, -1))
                .apply((v) -> setupScrollPanel(root, v))
                .getView();

        // The gesture host is returned as the fragment's view, with the vertical layout set as its
        // content.
        return scrollPanel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no id, the not-found message is shown and no lookup starts.
        final String wordId = getArguments() == null ? null : getArguments().getString("id");
        if (wordId == null) {
            contentView.setText(getString(R.string.message_not_found));
            return;
        }

        dictionary = AppComponent2.getCopilotRepository();
        markdown = AppComponent2.getMarkwon();
        // The repository and Markwon must be assigned first, because buildDefinition reads both.
        loadWord(wordId);
    }

    public final void loadWord(final String wordId) {
        // The result is bound to the view lifecycle owner, and errors from lookup or rendering are
        // only logged through Timber.
        Single.fromCallable(() -> buildDefinition(wordId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe((args) -> onDefinitionLoaded(args),
                        Timber::e);
    }

    public final void showText(boolean rich) {
        // The formatted view passes the Markwon-rendered spans to the TextView, and the raw view
        // passes the plain Markdown string.
        contentView.setText(rich ? richText : rawText);
        // Only the button for the other mode stays visible
        actionPanel.setItemVisible(richItemId, !rich);
        actionPanel.setItemVisible(rawItemId, rich);
    }
}
