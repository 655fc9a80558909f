/*
 * Dialog that collects a username and password behind an agreement checkbox. The agreement text
 * holds two clickable spans that open the terms and privacy documents in a child
 * WebDialogFragment. A tap elsewhere on the text toggles the checkbox. onLoginClick checks the
 * box, then the username, then the password, and hands both strings to the listener set through
 * setListener before dismissing.
 */
package app.ui.settings;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.core.view.ViewCompat;

import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.ui2.WidthLimitedDialogFragment;
import app.server.endpoints.ServerUrls;
import app.util2.KeyboardUtils;
import app.util2.LinkAccessibilityHelper;
import inject.AppComponent2;
import mark.viz.gp.R;

public class LoginFragment extends WidthLimitedDialogFragment {
	public EditText usernameField;
	public EditText passwordField;
	public CheckBox agreeBox;
	public TextView agreementText;
	/**
	 * Optional. When it is null, a successful login still dismisses the dialog without passing the
	 * credentials on.
	 */
	public CredentialsListener listener;

	public static LoginFragment newInstance() {
		LoginFragment args = new LoginFragment();
		return args;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout000d, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		TextStyles.applyTypefaceRecursive(view);
		usernameField = view.findViewById(R.id.id0041);
		passwordField = view.findViewById(R.id.id003a);
		agreeBox = view.findViewById(R.id.id0030);
		agreementText = view.findViewById(R.id.id00c1);

		// The username is prefilled from settings, and the keyboard is requested on the password
		// field.
		String lastUsername = AppComponent2.getReaderSettings().getAuthor();
		usernameField.setText(lastUsername);

		KeyboardUtils.showKeyboard(passwordField);

		ServerUrls endpoints = AppComponent2.getReaderSettings().getServerUrls();
		String termsText = getString(R.string.str037f);
		String privacyText = getString(R.string.str027b);
		String message = getString(R.string.str0285, termsText, privacyText);
		SpannableString span = new SpannableString(message);

		// Each span range is found by searching the formatted message for that link's text, so the
		// link covers exactly the inserted words. Example: terms text of 5 characters found at
		// index 10 gives the range 10 to 15, end exclusive.
		int termsIndex = message.indexOf(termsText);
		int termsEnd = termsIndex + termsText.length();
		span.setSpan(new ClickableSpan() {

			@Override
			public void onClick(@NonNull View widget) {
				openDocument(LoginFragment.this, endpoints.getTermsUrl(), getString(R.string.str037f));
			}
		}, termsIndex, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The colour, underline and click spans share one range, so the styled text and the
		// tappable area coincide.
		int color = ThemeDrawables.getBorderColor(requireContext());
		span.setSpan(new ForegroundColorSpan(color), termsIndex, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new UnderlineSpan(), termsIndex, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int privacyIndex = message.indexOf(privacyText);
		int privacyEnd = privacyIndex + privacyText.length();
		span.setSpan(new ClickableSpan() {
			@Override
			public void onClick(@NonNull View widget) {
				openDocument(LoginFragment.this, endpoints.getPrivacyUrl(), getString(R.string.str027b));
			}
		}, privacyIndex, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(color), privacyIndex, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new UnderlineSpan(), privacyIndex, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		agreementText.setText(span);
		// LinkMovementMethod is what makes the ClickableSpans respond to taps.
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		// Gives accessibility services a way to reach the links inside the text.
		ViewCompat.setAccessibilityDelegate(agreementText, new LinkAccessibilityHelper(agreementText, getContext(), "loginAgree"));
		agreementText.setOnClickListener(this::onAgreementClick);

		View cancelButton = view.findViewById(R.id.id00c6);
		cancelButton.setOnClickListener(this::onCancelClick);
		View loginButton = view.findViewById(R.id.id00cb);
		loginButton.setOnClickListener(this::onLoginClick);
	}

	@Override
	public int getSoftInputMode() {
		return WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
	}

	public void setListener(@Nullable CredentialsListener listener) {
		this.listener = listener;
	}

	/**
	 * Shown on the child fragment manager, so the document dialog belongs to this dialog.
	 */
	public final void showDocument(String url, String title) {
		WebDialogFragment fragment = WebDialogFragment.newInstance(url, title);
		fragment.show(getChildFragmentManager(), null);
	}

	private void onAgreementClick(View v) {
		// a plain tap toggles the box; tapping a link leaves a selection
		if (agreementText.getSelectionStart() ==
		    agreementText.getSelectionEnd()) {
			agreeBox.setChecked(!agreeBox.isChecked());
		}
	}

	private void onCancelClick(View v) {
		dismissSafely();
	}

	/**
	 * Each failed check shakes the offending view, shows a message and returns, so only the first
	 * problem is reported. The fields are not trimmed, so a username of only spaces passes.
	 */
	private void onLoginClick(View v) {
		if (!agreeBox.isChecked()) {
			ViewUtils.shakeHorizontally(agreeBox);
			ViewUtils.shakeHorizontally(agreementText);
			UiMessages.showPopup(requireContext(), agreementText.getText().toString());
			return;
		}
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		if (username.isEmpty()) {
			ViewUtils.shakeHorizontally(usernameField);
			UiMessages.showHint(usernameField);
			return;
		}
		if (password.isEmpty()) {
			ViewUtils.shakeHorizontally(passwordField);
			UiMessages.showHint(passwordField);
			return;
		}
		if (listener != null) {
			listener.onCredentials(username, password);
		}
		dismissSafely();
	}

	public interface CredentialsListener {
		void onCredentials(String username, String password);
	}

	/**
	 * Static bridge used by the span click handlers.
	 */
	public static void openDocument(LoginFragment dialogFragment, String url, String title) {
		dialogFragment.showDocument(url, title);
	}


}
