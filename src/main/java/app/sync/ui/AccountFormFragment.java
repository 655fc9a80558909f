/*
 * First page of the sync dialog: shows the current account's URL and user, leaves the password
 * field blank with a hint that tells whether one is stored, and sends validated input to the
 * shared view model's saveAccount. The view model is taken from the parent fragment in onCreate,
 * so this page must be nested in one. Other buttons switch to the path page, post a null result
 * through clearResult, or, when a password is stored, post the URL and user via postAccount
 * without a password check.
 */
package app.sync.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import ui.snackbar.Snackbar;

import app.sync.storage.WebDavConfig;
import app.ui.fragment.ReloadableFragment;
import app.ui.theme.TextStyles;
import app.ui.util.ViewUtils;
import app.util.ObjectUtils;

import mark.viz.gp.R;

public class AccountFormFragment extends ReloadableFragment {
    public SyncViewModel viewModel;
    public EditText passwordEdit;
    public EditText userEdit;
    public EditText urlEdit;
    private void onPathTabClicked(View view) {
        viewModel.setTab(1);
    }

    private void onClearClicked(View view) {
        viewModel.clearResult();
    }

    private void onConfirmClicked(View view) {
        validateAndSave();
    }

    /**
     * No validation here; postAccount builds the config with a null password.
     */
    private void onSaveClicked(View view) {
        viewModel.postAccount(urlEdit.getText().toString().trim(), userEdit.getText().toString().trim());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.layout000f, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextStyles.applyTypefaceRecursive(view);
        view.findViewById(R.id.id00bf).setOnClickListener(v -> onPathTabClicked(v));
        this.urlEdit = view.findViewById(R.id.id0040);
        this.userEdit = (EditText) view.findViewById(R.id.id0041);
        this.passwordEdit = (EditText) view.findViewById(R.id.id003a);
        TextStyles.disableLocalePreferredLineHeight(this.passwordEdit);
        WebDavConfig account = viewModel.getAccount();
        // True when no password is stored; it picks the hint and hides the postAccount button.
        boolean isEmpty = TextUtils.isEmpty(account.getPassword());
        this.urlEdit.setText(account.getUrl());
        this.userEdit.setText(account.getUser());
        // The stored password is never shown; leaving the field empty keeps it when the URL and
        // user are unchanged.
        this.passwordEdit.setText("");
        this.passwordEdit.setHint(getString(isEmpty ? R.string.str0193 : R.string.str0194));
        view.findViewById(R.id.id00c6).setOnClickListener(v -> onClearClicked(v));
        view.findViewById(R.id.id00cb).setOnClickListener(v -> onConfirmClicked(v));
        view = view.findViewById(R.id.id00d7);
        // 8 is View.GONE and 0 is View.VISIBLE.
        view.setVisibility(isEmpty ? 8 : 0);
        view.setOnClickListener(v -> onSaveClicked(v));
    }

    /**
     * Checks the URL, user and password in that order and stops at the first failure, shaking that
     * field and naming its hint in the message.
     */
    public final void validateAndSave() {
        String url = this.urlEdit.getText().toString().trim();
        if (url.isEmpty()) {
            ViewUtils.shakeHorizontally(this.urlEdit);
            showError(getString(R.string.str01c4, this.urlEdit.getHint()));
            return;
        }
        String user = this.userEdit.getText().toString().trim();
        if (user.isEmpty()) {
            ViewUtils.shakeHorizontally(this.userEdit);
            showError(getString(R.string.str01c4, this.userEdit.getHint()));
            return;
        }
        String password = this.passwordEdit.getText().toString().trim();
        // The secret may stay empty only while the address and user are unchanged
        if (password.isEmpty() && ((true ^ ObjectUtils.areEqual(this.viewModel.getAccount().getUrl(), url)) || true ^ ObjectUtils.areEqual(this.viewModel.getAccount().getUser(), user))) {
            ViewUtils.shakeHorizontally(this.passwordEdit);
            showError(getString(R.string.str01c4, this.passwordEdit.getHint()));
            return;
        }
        this.viewModel.saveAccount(url, user, password);
    }

    public final void showError(String str) {
        // Needs requireContext() to return a context, so only call this while attached.
        new Snackbar.Builder(requireContext()).setText(str).build().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() != null) {
            // Without a parent the field stays null and onViewCreated fails at getAccount.
            this.viewModel = new ViewModelProvider(getParentFragment()).get(SyncViewModel.class);
        }
    }
}
