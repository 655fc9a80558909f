/*
 * A dialog that collects a username and password for a page url and returns them to the parent
 * fragment manager under the result key "url" when it closes. Once its view is created it reads
 * the url argument and loads saved entries for that domain on an io thread, showing their
 * usernames in a horizontal list. Tapping a list item, or choosing an entry in the account picker
 * (returned as "passresult"), requires biometric confirmation before the entry is reloaded and
 * both fields are filled. The submit button copies the fields into username and password, while
 * the close button clears them, so onDismiss sends a bundle without credentials.
 */
package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.PerViewClickListener;
import app.auth.BiometricAuthenticator;
import app.auth.FingerprintAuthenticator;
import app.auth.ToastAuthCallback;
import app.password.PasswordEntry;
import app.password.PasswordRepository;
import app.rx.bind.Observables;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.AccountListFragment;
import app.ui.itemlist.ItemAdapter;
import app.anchor.ViewAnchor;
import app.progress.SpacingDecoration;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;
import app.ui2.WidthLimitedDialogFragment;
import app.result.Result;
import app.util2.ViewStyles;
import app.browser.url.UrlHelper;
import inject.AppComponent2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

import androidx.recyclerview.widget.DefaultItemAnimator;
import timber.log.Timber;

import mark.viz.gp.R;

public class CredentialDialog extends WidthLimitedDialogFragment {
    /**
     * Only the submit and close buttons set these; onDismiss puts a non-null value into the result
     * bundle.
     */
    public String username;
    public String password;
    public String url;
    public EditText usernameInput;
    public EditText passwordInput;
    public RecyclerView entryList;
    public ImageView pickerButton;
    public ItemAdapter adapter;
    /**
     * Built at construction with this fragment, so it is ready before any entry is shown.
     */
    public final BiometricAuthenticator authenticator = new FingerprintAuthenticator(this);

    /**
     * The url goes into the arguments bundle so it survives recreation; onViewCreated reads it
     * back before loading entries.
     */
    public static CredentialDialog newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        CredentialDialog dialog = new CredentialDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * An absent result means the repository was empty or findByDomain returned null, so both the
     * list and the picker button are hidden (GONE). A present but null or empty list hides only
     * the list and leaves the picker usable.
     */
    private void showResults(Result result) {
        if (!result.isPresent()) {
            this.entryList.setVisibility(8);
            this.pickerButton.setVisibility(8);
            return;
        }
        List<PasswordEntry> entries = (List) result.get();
        if (entries == null || entries.isEmpty()) {
            this.entryList.setVisibility(8);
            return;
        }
        // Replaces the whole item list and redraws it with a full data-set change.
        this.adapter.setItems(entries);
        this.adapter.notifyDataSetChanged();
        this.entryList.setVisibility(0);
    }

    /**
     * Runs on the io scheduler from loadResults and reads this.url, which is null until
     * onViewCreated sets it.
     */
    private Result queryEntries() {
        PasswordRepository repository = AppComponent2.getPasswordRepository();
        return Result.ofNullable(!repository.isEmpty() ? repository.findByDomain(this.url) : null);
    }

    public final void showEntry(final PasswordEntry entry) {
        if (entry == null) {
            return;
        }
        // The entry is loaded only in onSuccess, so if authentication does not succeed the fields
        // stay unchanged.
        authenticator.authenticate2(
            getString(R.string.str0169),
            getString(R.string.str03cd),
            new ToastAuthCallback(requireContext()) {
                @Override
                public void onSuccess() {
                    // Reloads the entry by id instead of using the passed object. A missing entry,
                    // or one with neither username nor password, gives an empty Maybe, so
                    // fillFields is not called.
                    Maybe.fromCallable(() -> {
                        PasswordEntry loaded = AppComponent2.getPasswordRepository().getEntry(entry.getId());
                        return (loaded == null || (loaded.getUsername() == null && loaded.getPassword() == null)) ? null : loaded;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(CredentialDialog.this.getViewLifecycleOwner()))
                            .subscribe(CredentialDialog.this::fillFields, Timber::w);
                }
            }
        );
    }

    /**
     * A null username or password is set as it is; the loader guarantees that at least one of them
     * is non-null.
     */
    private void fillFields(PasswordEntry entry) {
        this.usernameInput.setText(entry.getUsername());
        this.passwordInput.setText(entry.getPassword());
    }

    /**
     * Queries on the io scheduler and delivers the result to showResults on the main thread;
     * errors are only logged.
     */
    public final void loadResults() {
        Single.fromCallable(this::queryEntries).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).to(Observables.fromLiveData(getViewLifecycleOwner()))
                .subscribe(this::showResults, Timber::w);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0009, container, false);
    }

    /**
     * The listener is registered before the picker is shown, so the picker's "passresult" reaches
     * onPassResult. The picker is limited to the url's authority.
     */
    public final void openPicker() {
        getParentFragmentManager().setFragmentResultListener("passresult", this, this::onPassResult);
        AccountListFragment.newInstance(UrlHelper.instance.getAuthority(this.url)).show(getParentFragmentManager(), AccountListFragment.class.getSimpleName());
    }

    /**
     * The returned id is resolved and sent through showEntry, so authentication still applies, and
     * a null entry is ignored there. The listener is cleared whether or not an id came back, so
     * each openPicker call handles one result.
     */
    private void onPassResult(String requestKey, Bundle result) {
        String entryId = result.getString("id");
        if (entryId != null) {
            showEntry(AppComponent2.getPasswordRepository().getRawEntry(entryId));
        }
        getParentFragmentManager().clearFragmentResultListener("passresult");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.usernameInput = (EditText) view.findViewById(R.id.id0041);
        // Autofill hints are only available from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            this.usernameInput.setAutofillHints(new String[]{"username"});
        }
        this.passwordInput = (EditText) view.findViewById(R.id.id003a);
        if (Build.VERSION.SDK_INT >= 26) {
            this.passwordInput.setAutofillHints(new String[]{"password"});
        }
        // text | textPassword | textNoSuggestions
        this.passwordInput.setInputType(524417);
        ViewStyles.styleEditText(this.passwordInput);
        this.pickerButton = (ImageView) view.findViewById(R.id.id006e);
        this.pickerButton.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                CredentialDialog.this.openPicker();
            }
        });
        this.entryList = (RecyclerView) view.findViewById(R.id.id0097);
        this.entryList.setItemAnimator(new DefaultItemAnimator());
        // Horizontal orientation, not reversed.
        this.entryList.setLayoutManager(new LinearLayoutManager(getContext(), 0, false));
        this.entryList.addItemDecoration(new SpacingDecoration(ViewUtils.dpToPx(getContext(), 6.0f), ViewUtils.dpToPx(getContext(), 4.0f)));
        ViewStyles.styleEdgeEffect(this.entryList);
        // Starts empty until showResults supplies entries.
        this.adapter = new ItemAdapter(Collections.emptyList());
        ItemBinder<PasswordEntry> itemBinder = new ItemBinder<PasswordEntry>() {
            @Override
            public void bind(ItemViewHolder itemViewHolder, PasswordEntry passwordEntry) {
                super.bindBase(itemViewHolder, passwordEntry);
                ((TextView) itemViewHolder.itemView).setText(passwordEntry.getUsername());
            }

            @Override
            public ItemViewHolder createViewHolder(Context context, ViewGroup viewGroup) {
                // Each item is a single-line centred text view, wrap-content wide and match-parent
                // tall, at most 120 dp wide, showing the entry's username.
                return new ItemViewHolder((TextView) new ViewAnchor<>(
                    new TextView(context),
                    new FrameLayout.LayoutParams(-2, -1))
                    .setBackgroundDrawable(ThemeDrawables.createOutlineDrawable(context)).setPaddingHorizontalUnit(1, 8)
                    .apply(textView -> {
                        ViewStyles.setFadingEdge(textView);
                        TextStyles.setTextSizePx(textView, ThemeDrawables.getIconSize(textView.getContext()));
                        textView.setGravity(17);
                        textView.setLines(1);
                        textView.setMaxLines(1);
                        textView.setTypeface(Typeface.DEFAULT);
                        textView.setTextColor(ThemeDrawables.getTextColor(context));
                        textView.setMaxWidth(ViewUtils.dpToPx(CredentialDialog.this.requireContext(), 120.0f));
                        TextStyles.refreshTypeface(textView);
                    }).getView());
            }
        };
        // Taps go through showEntry, so filling the fields always requires authentication.
        itemBinder.setClickListener(this::onItemClick);
        this.adapter.register(PasswordEntry.class, itemBinder);
        this.entryList.setAdapter(this.adapter);
        view.findViewById(R.id.id00c6).setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // With both values null, onDismiss sends a bundle with no credential keys.
                CredentialDialog.this.username = null;
                CredentialDialog.this.password = null;
                CredentialDialog.this.dismiss();
            }
        });
        view.findViewById(R.id.id00cb).setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                CredentialDialog.this.submitForm();
            }
        });
        TextStyles.applyTypefaceRecursive(view);
        // Read after the views are set up and just before loadResults, which needs it for the
        // domain query.
        this.url = getArguments() != null ? getArguments().getString("url", null) : null;
        loadResults();
    }

    private void onItemClick(View view, int position, PasswordEntry entry) {
        showEntry(entry);
    }

    public final void submitForm() {
        // toString never gives null, so after submit both values are non-null and both keys reach
        // the result, even when a field is empty.
        this.username = StringUtils.nullToEmpty(this.usernameInput.getText().toString());
        this.password = StringUtils.nullToEmpty(this.passwordInput.getText().toString());
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back can cancel the dialog but touches outside it cannot. A cancel still reaches
        // onDismiss with whatever values were set.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The bundle is sent under "url" on every dismissal. Callers tell submit from close or
        // cancel by whether the username and password keys are present.
        Bundle bundle = new Bundle();
        if (this.username != null) {
            bundle.putString("username", this.username);
        }
        if (this.password != null) {
            bundle.putString("password", this.password);
        }
        getParentFragmentManager().setFragmentResult("url", bundle);
        super.onDismiss(dialog);
    }
}
