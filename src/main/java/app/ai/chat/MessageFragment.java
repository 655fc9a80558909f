/*
 * Builds a chat screen entirely in code and keeps it in sync with a ChatViewModel that is shared
 * through the parent fragment. The screen has a top row with two icon buttons and a title, a
 * message list with an empty placeholder, a horizontal attachment strip, and an input row with a
 * send button. onCreate must obtain the view model before onViewCreated wires the adapters, click
 * listeners and LiveData observers, because every callback reads it. LiveData updates flow into
 * updateMessages and updateAttachments, which choose between a full refresh and a DiffUtil update.
 * User actions go back to the view model; menus are built with DialogBuilder, and saving writes
 * the conversation text through DownloadHelper and an Rx chain.
 */
package app.ai.chat;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.progress.SpacingDecoration;
import app.dialog.DialogBuilder;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.StringUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;

import app.ui.cell.CategoryItemBinder;
import app.ui.cell.ItemDiffCallback;
import app.ui.cell.KeyedLabelItem;
import app.ui.cell.LabeledDiffCallback;
import app.ui.cell.LabeledItem;
import app.ui.cell.SelectableItem;
import app.ui.cell.SelectableTextCell;
import app.ui.cell.SelectionActionCallback;
import app.ui.cell.ShareItemCell;
import app.ui.cell.Shareable;
import app.ui.cell.TextItem2;
import app.ui.cell.TextItemCell;
import app.ui.util2.DownloadHelper;
import app.ui.fragment.ReloadableFragment;
import app.rx.bind.Observables;
import app.ui.theme.TextStyles;
import app.util2.DateUtils2;
import app.util2.FileUtils;
import app.util2.KeyboardUtils;
import app.util2.ViewStyles;
import app.copilot.CopilotThread;
import app.theme.ThemeDrawables;
import inject.AppComponent2;
import app.ui.itemlist.ItemBinder;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DefaultItemAnimator;
import timber.log.Timber;
import mark.viz.gp.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageFragment extends ReloadableFragment {

    /**
     * Generated once when the class loads. The root view carries this id, and openDetailFragment
     * adds detail fragments into the container with this id, so they stack over the chat views
     * inside the same root.
     */
    public static final int fieldId = ViewUtils.loadContainerId();

    /**
     * Assigned in onCreate; all listeners and observers read it, so it must be set before
     * onViewCreated runs.
     */
    public ChatViewModel viewModel;

    public RecyclerView messageList;
    public ItemAdapter messageAdapter;
    public RecyclerView attachmentList;
    public ItemAdapter attachmentAdapter;

    public EditText inputField;
    public ImageView sendButton;
    public TextView titleView;
    public TextView emptyView;

    /**
     * Incremented by updateMessages only when the first message key is unchanged, and compared
     * with lastCount in updateAttachments. With the starting values 1 and 0, the first attachment
     * update that keeps the strip's emptiness unchanged uses a diff; a later update with no
     * message change in between finds both equal and does a full refresh.
     */
    public int changeCounter = 1;
    public int lastCount;

    /**
     * Created with this fragment and a text/plain type; saveAsFile passes writeFile as the
     * callback that receives the chosen Uri and mime type.
     */
    public final DownloadHelper fileSaver = new DownloadHelper(this, "text/plain");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout root = new ViewAnchor<>(new RelativeLayout(requireContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .setId(fieldId)
                .getView();

        // The ids are generated before any child is built because the RelativeLayout rules below
        // refer to siblings by id, so every id must exist before the rules that point at it are
        // set.
        int inputRowId = ViewUtils.loadContainerId();
        int topRowId = ViewUtils.loadContainerId();
        int listId = ViewUtils.loadContainerId();

        LinearLayout topRow = new ViewAnchor<>(new LinearLayout(requireContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(topRowId)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 7)
                .apply(row -> row.setOrientation(LinearLayout.HORIZONTAL))
                .getView();

        // A click on this button only sets the view model's pending count to 0 (see scrollToTop).
        ImageView scrollButton = new ViewAnchor<>(new ImageView(requireContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setWidth(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0007))
                .setHeight(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0006))
                .setPaddingVertical(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0004))
                .setStartMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 3)
                .setBackgroundRes(R.drawable.draw000e)
                .setContentDescriptionRes(R.string.str0387)
                .apply(this::setupScrollButton)
                .getView();

        // Width 0 with weight 1 lets the title take whatever width the two fixed-size buttons
        // leave in the horizontal row.
        titleView = new ViewAnchor<>(new TextView(requireContext()), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setGravity(Gravity.CENTER_VERTICAL)
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setWeight(1)
                .apply(this::setupTitle)
                .getView();

        // Despite the resource names, a click hides the keyboard and then opens the message menu
        // (see setupCopyButton).
        ImageView copyButton = new ViewAnchor<>(new ImageView(requireContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setWidth(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0007))
                .setHeight(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0006))
                .setPadding(ResourceUtils.getDimen(requireContext(), R.dimen.dimen0004))
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 3)
                .setBackgroundRes(R.drawable.draw000e)
                .setContentDescriptionRes(R.string.str020f)
                .apply(this::setupCopyButton)
                .getView();

        // rule and center values are the builder's own flags, not RelativeLayout verbs
        messageList = new ViewAnchor<>(new RecyclerView(requireContext()), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                .setRules(32, topRowId)
                .setRules(64, listId)
                .apply(view -> {
                    ViewStyles.applyOverScrollMode(view);
                    ViewStyles.styleEdgeEffect(view);
                })
                .getView();

        // Shown only while the message list is empty; updateMessages toggles it on every update.
        emptyView = new ViewAnchor<>(new TextView(requireContext()), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setCenter(144)
                .setCenter(9)
                .apply(this::styleCounter)
                .getView();

        // Every touch event asks the parent chain not to intercept, so horizontal drags on the
        // strip stay with this list instead of being taken by an intercepting ancestor.
        RecyclerView attachmentView = new RecyclerView(requireContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                getParent().requestDisallowInterceptTouchEvent(true);
                return super.dispatchTouchEvent(ev);
            }
        };

        // A fixed 32dp height. With clipToPadding off, items scroll through the 12dp side padding
        // instead of being cut at its edge.
        attachmentList = new ViewAnchor<>(attachmentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(listId)
                .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 32)
                .setRules(64, inputRowId)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .apply(view -> view.setClipToPadding(false))
                .getView();

        // The border is a 2dp stroke with the theme's default corner radius, drawn as the row's
        // background.
        LinearLayout inputRow = new ViewAnchor<>(new LinearLayout(requireContext()), new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(inputRowId)
                .setHorizontalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setVerticalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .setCenter(128)
                .setBackgroundDrawable(new ShapeBuilder()
                        .setStrokeWidth(ViewUtils.dpToPx(requireContext(), 2.0F))
                        .setStrokeColor(ResourceUtils.getColor(requireContext(), R.color.color0012))
                        .setRadius(app.ui.theme.ThemeDrawables.getDefaultCornerRadius(requireContext()))
                        .build())
                .apply(row -> row.setOrientation(LinearLayout.HORIZONTAL))
                .getView();

        // Width 0 with weight 1 fills the row and leaves room for the send button at the end.
        inputField = new ViewAnchor<>(new EditText(requireContext()), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setBackgroundColor(Color.TRANSPARENT)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .setPaddingTopUnit(TypedValue.COMPLEX_UNIT_DIP, 9)
                .setPaddingBottomUnit(TypedValue.COMPLEX_UNIT_DIP, 9)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setWeight(1)
                .apply(this::setupInputField)
                .getView();

        // Starts GONE. The focus listener and onSendStateChanged later show it while the input has
        // focus or a reply is loading.
        sendButton = new ViewAnchor<>(new ImageView(requireContext()), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 32)
                .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 32)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 6)
                .setGravity(Gravity.BOTTOM)
                .setEndMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .setTopMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .apply(view -> {
                    view.setVisibility(View.GONE);
                    ViewStyles.tintImage(view, 0xFFFFFFFF);
                })
                .getView();

        // In a horizontal LinearLayout, the order of addView calls sets the order on screen:
        // scroll button, title, then copy button.
        topRow.addView(scrollButton);
        topRow.addView(titleView);
        topRow.addView(copyButton);
        inputRow.addView(inputField);
        inputRow.addView(sendButton);

        // In a RelativeLayout, later children draw over earlier ones. The position rules are
        // resolved through the ids, so this order does not change the layout itself.
        root.addView(topRow);
        root.addView(messageList);
        root.addView(emptyView);
        root.addView(attachmentList);
        root.addView(inputRow);

        // Sets the idle icon and background before any loading value arrives from the view model.
        updateSendButton(false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each list starts empty; items only arrive through the LiveData observers registered at
        // the end of this method.
        attachmentAdapter = new ItemAdapter(Collections.emptyList());
        ShareItemCell cell = new ShareItemCell();
        cell.setListener(this::onAttachmentRemove);
        attachmentAdapter.register(Shareable.class, cell);

        ItemBinder<SelectableItem> binder = new CategoryItemBinder();
        binder.setClickListener(this::onAttachmentClick);
        attachmentAdapter.register(SelectableItem.class, binder);

        LinearLayoutManager attachmentLayout = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false);
        attachmentList.setLayoutManager(attachmentLayout);
        attachmentList.setItemAnimator(new DefaultItemAnimator());
        ViewStyles.styleEdgeEffect(attachmentList);
        attachmentList.addItemDecoration(new SpacingDecoration(0, ViewUtils.dpToPx(requireContext(), 4.0F)));
        attachmentList.setAdapter(attachmentAdapter);

        // The message list shows two item types. Both cells send their selection-menu actions to
        // handlers that map them the same way: copy, open detail, or confirm removal.
        messageAdapter = new ItemAdapter(Collections.emptyList());
        SelectableTextCell defaultCell = new SelectableTextCell();
        defaultCell.setListener(this::onMessageAction);
        messageAdapter.register(KeyedLabelItem.class, defaultCell);

        TextItemCell textCell = new TextItemCell();
        textCell.setListener(this::onMessageItemAction);
        textCell.setLongClickListener(this::onMessageLongClick);
        messageAdapter.register(TextItem2.class, textCell);

        // Both overloads return false, so a cell that asks for a rectangle to be shown (for
        // example when focus or a text selection changes inside it) does not scroll the list.
        // Scrolling happens only through scrollToLast.
        LinearLayoutManager messageLayout = new LinearLayoutManager(requireContext()) {
            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
                return false;
            }

            @Override
            public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
                return false;
            }
        };

        // Stacking from the end keeps a short conversation anchored at the bottom, next to the
        // input row.
        messageLayout.setStackFromEnd(true);
        messageList.setLayoutManager(messageLayout);
        messageList.setItemAnimator(new DefaultItemAnimator());
        messageList.setAdapter(messageAdapter);

        // One throttled button does two jobs. While a reply is loading, it cancels the reply.
        // Otherwise it sends the current text, with a weak reference to the context, and clears
        // the field.
        sendButton.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (viewModel.isLoading()) {
                    viewModel.cancelReply();
                } else {
                    String text = inputField.getText().toString();
                    viewModel.sendMessage(text, new WeakReference<>(MessageFragment.this.requireContext()));
                    inputField.setText("");
                }
            }
        });

        // Hiding the button on blur is skipped while loading, so the cancel action stays
        // reachable.
        inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                sendButton.setVisibility(hasFocus || viewModel.isLoading()
                        ? View.VISIBLE
                        : View.GONE);
            }
        });

        // Search is enabled only when no detail fragment is stacked. openDetailFragment turns it
        // off before pushing, and this listener turns it back on when the stack empties.
        this.getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int count = MessageFragment.this.getChildFragmentManager().getBackStackEntryCount();
                viewModel.setSearchEnabled(count == 0);
            }
        });

        // Registered last because the callbacks use the adapters and views set up above.
        observeViewModel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the owner returned by requireParentFragment(), so any fragment using the same
        // owner gets the same instance.
        viewModel = new ViewModelProvider(requireParentFragment(), AppComponent2.getViewModelFactory()).get(ChatViewModel.class);
    }

    /**
     * All observers are tied to the view lifecycle owner, so they are dropped with the view and
     * registered again on each onViewCreated. getViewLifecycleOwner fails if it is called before a
     * view exists.
     */
    public final void observeViewModel() {
        viewModel.getChangedReplyIndex().observe(getViewLifecycleOwner(), this::onReplyChanged);

        viewModel.getCurrentChatData().observe(getViewLifecycleOwner(), this::onTitleChanged);

        viewModel.getMessages().observe(getViewLifecycleOwner(), this::onMessagesChanged);

        viewModel.getLoading().observe(getViewLifecycleOwner(), this::onSendStateChanged);

        viewModel.getPresets().observe(getViewLifecycleOwner(), this::onAttachmentsChanged);

        viewModel.getBackPressedPage().observe(getViewLifecycleOwner(), this::onBackPressedOnPage);
    }

    private void onBackPressedOnPage(Integer page) {
        // Only page 1 is acted on: it pops a stacked detail fragment if one exists, otherwise it
        // clears the conversation. Other pages are ignored.
        switch (page) {
            case 1: {
                int stackCount = getChildFragmentManager().getBackStackEntryCount();
                if (stackCount > 0) {
                    getChildFragmentManager().popBackStackImmediate();
                } else {
                    viewModel.triggerClear();
                }
                break;
            }
        }
    }

    private void onAttachmentsChanged(List<SelectableItem> items) {
        updateAttachments(items);
    }

    /**
     * The button is hidden only when nothing is loading and the input lacks focus. For example,
     * loading=true keeps it visible with the processing look even if the field has lost focus.
     */
    private void onSendStateChanged(Boolean loading) {
        if (loading == null) {
            return;
        }
        updateSendButton(loading);
        sendButton.setVisibility(!loading && !inputField.hasFocus() ?
                View.GONE : View.VISIBLE);
    }

    /**
     * The scroll is posted so that it runs after the adapter update has been applied, and it
     * targets the last item count at that time.
     */
    private void onMessagesChanged(List<LabeledItem> messages) {
        updateMessages(messages);
        messageList.post(this::scrollToLast);
    }

    /**
     * Falls back to the default title both when there is no chat data and when its name is empty.
     */
    private void onTitleChanged(CopilotThread chatData) {
        titleView.setText(chatData == null ? getString(R.string.str021a) :
                StringUtils.defaultIfEmpty(chatData.getName(), getString(R.string.str021a)));
    }

    /**
     * A non-null payload lets the adapter rebind that row in place. DefaultItemAnimator reuses the
     * same holder for payload updates instead of cross-fading.
     */
    private void onReplyChanged(Integer replyIndex) {
        if (replyIndex == null) {
            return;
        }
        messageAdapter.notifyItemChanged(replyIndex, "");
    }

    /**
     * Shows the label cut to 50 characters, with newlines turned into spaces, inside a
     * confirmation dialog. The positive button removes the message by key through
     * onDeleteConfirmed; cancel does nothing.
     */
    public final void showMessageText(LabeledItem item) {
        CharSequence chatMessage = StringUtils.truncateChars(item.getLabel(), 50);
        String message = chatMessage == null ? "" : chatMessage.toString().replace("\n", " ");
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str0013)
                .setMessage(getString(R.string.str00e4, message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onDeleteConfirmed(item, dialog, which))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A failed write returns silently, since writeTextToUri has already logged it. A non-null mime
     * type gets a titled message; null falls back to a view-model toast.
     */
    private void onSaveResult(String mimeType, Boolean success) {
        if (!success) {
            return;
        }
        if (mimeType != null) {
            UiMessages.showMessageWithTitleRes(requireContext(), R.string.str00f9,
                    requireContext().getString(R.string.str014f, mimeType));
        } else {
            viewModel.setToastMessage(getString(R.string.str00d4));
        }
    }

    /**
     * The four animators are, in order, enter, exit, pop-enter and pop-exit. The fragment is added
     * rather than replaced, so the chat stays underneath, and the back stack entry lets
     * onBackPressedOnPage pop it.
     */
    public final void openDetailFragment(LabeledItem item) {
        viewModel.setSearchEnabled(false);
        this.getChildFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.animator.anim0006,
                        R.animator.anim000c,
                        R.animator.anim000c,
                        R.animator.anim000b)
                .add(fieldId, DefinitionFragment.class, DefinitionFragment.newInstance(
                        item.getKey()), null)
                .addToBackStack(null)
                .commit();
    }

    /**
     * For example, a title "Notes" gives "Notes_<timestamp>.txt". An empty title falls back to a
     * string resource.
     */
    public final void saveAsFile() {
        String title = StringUtils.defaultIfEmpty(titleView.getText().toString(),
                getString(R.string.str03d0));
        String fileName = title + "_" + DateUtils2.timestamp() + ".txt";
        fileSaver.download(fileName, this::writeFile);
    }

    /**
     * A null Uri means no destination was chosen, so nothing is written. subscribeOn puts the text
     * fetch and the write on the io scheduler, and the result is handled on the main thread.
     */
    public final void writeFile(Uri uri, String mimeType) {
        if (uri == null) {
            return;
        }
        viewModel.getContextTextAsync()
                .map(text -> writeTextToUri(uri, text))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveDataEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(success -> onSaveResult(mimeType, success), Timber::e);
    }

    /**
     * try-with-resources closes the writer and the stream even when writing fails. Any exception
     * is logged and turned into false instead of reaching the Rx chain. OutputStreamWriter without
     * a charset uses the platform default, which is UTF-8 on Android.
     */
    private Boolean writeTextToUri(Uri uri, String text) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(requireContext(), uri)))) {
            writer.write(text);
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Bound to the single entry of showOptionsMenu; the row arguments are ignored.
     */
    private void clearMessages(AdapterView<?> parent, View view, int position, long id) {
        viewModel.clearCurrentMessages();
    }

    /**
     * These ids match the ListItem ids built in showMessageMenu: 3 opens the model picker, 2
     * saves, 1 opens options. Any other id is ignored.
     */
    private void onMessageMenuSelected(View anchor, AdapterView<?> parent, View view, int position, long id) {
        if (id == 1) {
            showOptionsMenu(anchor);
        } else if (id == 3) {
            showModelPicker(anchor);
        } else if (id == 2) {
            saveAsFile();
        }
    }

    /**
     * Removing any attachment clears the page context and reloads the presets; the view, item and
     * position are not used.
     */
    private void onAttachmentRemove(View view, Shareable item, int position) {
        viewModel.setPageContext(null);
        viewModel.reloadPresets();
    }

    /**
     * Tapping the preset that is already selected does nothing.
     */
    private void onAttachmentClick(View view, int position, SelectableItem item) {
        if (item.getSelected()) {
            return;
        }
        viewModel.selectPreset(item.getItem().getId());
    }

    /**
     * Returning true consumes the long click, so no further click handling runs after the menu
     * opens.
     */
    private boolean onMessageLongClick(View v, int position, TextItem2 item) {
        showMessageActions(item, v);
        return true;
    }

    private void onMessageItemAction(View view, SelectionActionCallback.SelectionMenuItem menuItem, CharSequence query, LabeledItem item) {
        int actionId = menuItem.getId();
        if (actionId == TextItemCell.ID_ONE) {
            copyMessage(item);
        } else if (actionId == TextItemCell.ID_TWO) {
            openDetailFragment(item);
        } else if (actionId == TextItemCell.ID_THREE) {
            showMessageText(item);
        }
    }

    private void onMessageAction(View view, SelectionActionCallback.SelectionMenuItem menuItem, CharSequence query, LabeledItem item) {
        int actionId = menuItem.getId();
        if (actionId == SelectableTextCell.ACTION_ID_FIRST) {
            copyMessage(item);
        } else if (actionId == SelectableTextCell.ACTION_ID_SECOND) {
            openDetailFragment(item);
        } else if (actionId == SelectableTextCell.ACTION_ID_THIRD) {
            showMessageText(item);
        }
    }

    /**
     * The click does not scroll directly; it only sets the view model's pending count to 0.
     */
    private void setupScrollButton(ImageView scrollButton) {
        ViewStyles.tintImageAccent(scrollButton);
        scrollButton.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw00a0, R.string.str037b));
        scrollButton.setOnClickListener(this::scrollToTop);
    }

    private void scrollToTop(View view) {
        viewModel.setPendingCount(0);
    }

    private void scrollToLast() {
        messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * The keyboard is hidden first and the menu opens 30ms later, so the drop-down is placed after
     * the layout changes. If the view has been collected by then, the menu is skipped.
     */
    private void setupCopyButton(ImageView copyButton) {
        ViewStyles.tintImageAccent(copyButton);
        copyButton.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw006b, R.string.str0366));
        copyButton.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                KeyboardUtils.hideKeyboard(inputField);
                WeakReference<View> viewRef = new WeakReference<>(view);
                view.postDelayed(() -> openMenu(viewRef), 30L);
            }

            private void openMenu(WeakReference<View> viewRef) {
                View view = viewRef.get();
                if (view == null) {
                    return;
                }
                showMessageMenu(view);
            }
        });
    }

    /**
     * Kept to a single line and ellipsized at the end, so a long chat name cannot push the buttons
     * out of the row.
     */
    private void setupTitle(TextView titleView) {
        TextStyles.setThemeTextColor(titleView);
        TextStyles.setTextSizePx(titleView, app.ui.theme.ThemeDrawables.getLargeSize(requireContext()));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(R.string.str021a);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextStyles.refreshTypeface(titleView);
    }

    /**
     * Styles the empty-list placeholder.
     */
    private void styleCounter(TextView textView) {
        textView.setTextColor(app.ui.theme.ThemeDrawables.getSecondaryColor(requireContext()));
        TextStyles.setTextSizePx(textView, app.ui.theme.ThemeDrawables.getExtraLargeSize(requireContext()));
        ViewStyles.setShrugPlaceholder(textView);
        TextStyles.refreshTypeface(textView);
    }

    /**
     * Multi-line input that starts at one line and grows to at most five, with text aligned to the
     * top as it grows.
     */
    private void setupInputField(EditText inputField) {
        TextStyles.disableLocalePreferredLineHeight(inputField);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputField.setMaxLines(5);
        inputField.setMinLines(1);
        inputField.setGravity(Gravity.TOP);
        inputField.setHint(R.string.str01ed);
        TextStyles.setThemeTextColor(inputField);
        TextStyles.setTextSizePx(inputField, app.ui.theme.ThemeDrawables.getSmallSize(requireContext()));
    }

    private void showToast(String message) {
        UiMessages.copyWithMessageRes(requireContext(), message, R.string.str03a9);
    }

    /**
     * previousSelection is the index that was checked when the dialog opened, or -1. For example,
     * with models [a, b, c] and b current, picking index 1 does nothing, while picking 2 sets c
     * and shows a toast.
     */
    private void onModelSelected(int previousSelection, List<String> models, AdapterView<?> parent, View view, int position, long id) {
        if (position == previousSelection) {
            return;
        }
        String model = models.get(position);
        viewModel.setModelName(model);
        viewModel.setToastMessage(model);
    }

    /**
     * Only the item's key is used; the dialog arguments are ignored.
     */
    private void onDeleteConfirmed(LabeledItem item, View parent, DialogBuilder.DialogResult result) {
        viewModel.removeMessage(item.getKey());
    }

    private void onCopyAction(LabeledItem item, View v) {
        copyMessage(item);
    }

    private void onDetailAction(LabeledItem item, View view) {
        openDetailFragment(item);
    }

    private void onShowTextAction(LabeledItem item, View v) {
        showMessageText(item);
    }

    /**
     * A drop-down with one entry, which clears the current messages through clearMessages.
     */
    public final void showOptionsMenu(View anchor) {
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str00a0)
                .setItems2(new String[]{getString(R.string.str00b3)}, this::clearMessages)
                .showAsDropDown(anchor);
    }

    /**
     * Loads the text by message key and delivers it on the main thread to showToast; errors are
     * logged.
     */
    public final void copyMessage(LabeledItem item) {
        viewModel.loadMessageTextAsync(item.getKey())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::showToast, Timber::e);
    }

    /**
     * With no messages, the menu is skipped and the model picker opens directly. Otherwise each
     * entry carries the id that onMessageMenuSelected switches on, and the first entry shows the
     * current model or a default label.
     */
    public final void showMessageMenu(View anchor) {
        if (messageAdapter.getItemCount() <= 0) {
            showModelPicker(anchor);
            return;
        }
        List<DialogBuilder.ListItem> items = new ArrayList<>();
        String model = viewModel.resolveModel();
        items.add(new DialogBuilder.ListItem(3, StringUtils.defaultIfEmpty(model, getString(R.string.str02cf))));
        items.add(new DialogBuilder.ListItem(2, getString(R.string.str0153)));
        items.add(new DialogBuilder.ListItem(1, getString(R.string.str00a0)));

        DialogBuilder.create(requireContext())
                .setListItems(items, (dialog, v, position, id) -> onMessageMenuSelected(anchor, dialog, v, position, id))
                .showAsDropDown(anchor);
    }

    /**
     * With no models, the view model's progress is set to 1 instead of opening a picker; with
     * exactly one model there is nothing to choose. The checked position is -1 when the resolved
     * model is null or not in the list, for example resolved "x" in [a, b].
     */
    public final void showModelPicker(View anchor) {
        List<String> models = viewModel.getAgentModels();
        if (models == null || models.isEmpty()) {
            viewModel.setProgress(1);
            return;
        }
        if (models.size() == 1) {
            return;
        }
        String model = viewModel.resolveModel();
        int position = model == null ? -1 : models.indexOf(model);
        DialogBuilder.create(requireContext())
                .setTitle2(R.string.str02cf)
                .setSingleChoiceItems(models.toArray(new String[0]), position,
                        (dialog, selectedIndex, checkedId, id) -> onModelSelected(position, models, dialog, selectedIndex, checkedId, id))
                .showAsDropDown(anchor);
    }

    /**
     * The order of the three labels must match the indices in onMessageMenuPicked: copy, detail,
     * then show/remove.
     */
    public final void showMessageActions(LabeledItem item, View v) {
        DialogBuilder.create(requireContext())
                .setItems2(new String[]{getString(R.string.str00bd), getString(R.string.str002b), getString(R.string.str0013)},
                        (parent, anchorView, which, id) -> onMessageMenuPicked(item, anchorView, which))
                .showAsDropDown(v);
    }

    /**
     * Any index other than 0 or 1 falls through to the third action.
     */
    private void onMessageMenuPicked(LabeledItem item, View anchorView, int which) {
        if (which == 0) {
            onCopyAction(item, anchorView);
        } else if (which == 1) {
            onDetailAction(item, anchorView);
        } else {
            onShowTextAction(item, anchorView);
        }
    }

    /**
     * A full refresh happens when exactly one of the old and new lists is empty, or when their
     * first keys differ, meaning a different conversation. Otherwise changeCounter is bumped and a
     * diff is dispatched. For example, old [k1, k2] and new [k1, k2, k3] share k1, so the diff
     * reports one insertion. The diff is computed before the new list is installed and dispatched
     * afterwards, so the adapter already holds the new items when it is notified.
     */
    public final void updateMessages(List<LabeledItem> messages) {
        boolean adapterEmpty = messageAdapter.getItemCount() <= 0;
        boolean messagesEmpty = messages.isEmpty();
        boolean listChanged = messagesEmpty != adapterEmpty;
        if (!listChanged && !messages.isEmpty() && messageAdapter.getItemCount() > 0) {
            LabeledItem newItem = messages.get(0);
            LabeledItem oldItem = (LabeledItem) messageAdapter.getItems().get(0);
            listChanged = !newItem.getKey().equals(oldItem.getKey());
            if (!listChanged) {
                changeCounter++;
            }
        }

        if (listChanged) {
            messageAdapter.setItems(messages);
            messageAdapter.notifyDataSetChanged();
        } else {
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new LabeledDiffCallback(messageAdapter.getItems(), messages));
            messageAdapter.setItems(messages);
            diff.dispatchUpdatesTo(messageAdapter);
        }

        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The page context is shown as the first attachment only while there are no messages, followed
     * by the presets. A change in emptiness forces a full refresh. Otherwise a full refresh
     * happens only if changeCounter has not moved since the last call, and lastCount is updated
     * either way.
     */
    public final void updateAttachments(List<SelectableItem> items) {
        List<Object> attachments = new ArrayList<>();
        if (messageAdapter.getItemCount() <= 0 && viewModel.hasPageContext()) {
            attachments.add(viewModel.getPageContext().getValue());
        }
        attachments.addAll(items);
        boolean adapterEmpty = attachmentAdapter.getItemCount() == 0;
        boolean listChanged = attachments.isEmpty() != adapterEmpty;
        if (!listChanged) {
            // a full refresh unless the message list moved on since the last update
            listChanged = changeCounter == lastCount;
        }
        lastCount = changeCounter;
        if (listChanged) {
            attachmentAdapter.setItems(attachments);
            attachmentAdapter.notifyDataSetChanged();
        } else {
            DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ItemDiffCallback(attachmentAdapter.getItems(), attachments));
            attachmentAdapter.setItems(attachments);
            diff.dispatchUpdatesTo(attachmentAdapter);
        }
        attachmentList.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Two visual states. Processing uses a colored oval with a semi-transparent ripple of the same
     * color (alpha bit 0x80000000 added); idle uses the theme accent color and accent ripple.
     */
    public final void updateSendButton(boolean isProcessing) {
        if (isProcessing) {
            sendButton.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw0098, R.string.str0377));
            sendButton.setContentDescription(getString(R.string.str0308));
            ViewUtils.setBackground(sendButton, new ShapeBuilder().setShape(GradientDrawable.OVAL)
                    .setColor(ResourceUtils.getColor(requireContext(), R.color.color000a))
                    .setRippleColor(ResourceUtils.getColor(requireContext(), R.color.color000a) | 0x80000000)
                    .build());
        } else {
            sendButton.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw008d, R.string.str0374));
            sendButton.setContentDescription(getString(R.string.str02d0));
            ViewUtils.setBackground(sendButton, new ShapeBuilder().setShape(GradientDrawable.OVAL)
                    .setColor(app.ui.theme.ThemeDrawables.getThemeAccentColor(requireContext()))
                    .setRippleColor(app.ui.theme.ThemeDrawables.getAccentRippleColor(requireContext()))
                    .build());
        }
    }
}
