/*
 * Second page of the sync dialog: edits the remote path and one checkbox flag kept in the shared
 * view model, writing each change back as it happens, while a back button returns to page 0. The
 * flag is the value SyncViewModel passes as the fourth WebDavConfig argument and reads back
 * through isDigestAuth.
 */
package app.sync.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import app.ui.fragment.ReloadableFragment;
import app.ui.theme.TextStyles;

import mark.viz.gp.R;

public class RemotePathFragment extends ReloadableFragment {
    public SyncViewModel viewModel;

    /**
     * Lets the anonymous TextWatcher reach the view model field.
     */
    public static SyncViewModel getViewModel(RemotePathFragment remotePathFragment) {
        return remotePathFragment.viewModel;
    }
    private void onBackClicked(View view) {
        viewModel.setTab(0);
    }
    private void onTlsToggled(CompoundButton compoundButton, boolean isChecked) {
        viewModel.setEnabled(isChecked);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.layout000e, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextStyles.applyTypefaceRecursive(view);
        view.findViewById(R.id.id0061).setOnClickListener(v -> onBackClicked(v));
        CheckBox checkBox = view.findViewById(R.id.id0032);
        EditText editText = view.findViewById(R.id.id003b);
        // Both fields are filled before their listeners attach, so loading them doesn't call
        // setEnabled or setRemotePath.
        checkBox.setChecked(viewModel.isEnabled());
        editText.setText(viewModel.getRemotePath());
        // Tapping the row flips the checkbox, which then reaches the view model through the
        // checked-change listener.
        view.findViewById(R.id.id007e).setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onTlsToggled(compoundButton, isChecked));
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is stored trimmed, so nothing needs saving when the page is left;
                // slashes are normalized only when a result is built.
                RemotePathFragment.getViewModel(RemotePathFragment.this).setRemotePath(editable.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to getParentFragment(), so this page shares it with its siblings; with getParentFragment()
        // null the field stays unset and onViewCreated would fail.
        if (getParentFragment() != null) {
            this.viewModel = new ViewModelProvider(getParentFragment()).get(SyncViewModel.class);
        }
    }
}
