/*
 * Shows an agreement screen: a formatted text in which two names become coloured, underlined links
 * that open WebFragment pages, plus agree and disagree buttons. Agreeing records state 1 in the
 * reader settings and asks a Shell host to open its main fragment. Disagreeing shows a dialog
 * whose negative button ends the task. A key listener on the text forwards keys to the TextView so
 * DPAD keys step through the links, then hands focus onward when no link is left below.
 */
package app.pages;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.cache.PerViewClickListener;
import app.dialog.DialogBuilder;
import app.server.endpoints.ServerUrls;
import app.ui.fragment.ReloadableFragment;
import app.ui.theme.ThemeDrawables;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ViewUtils;
import app.util2.LinkAccessibilityHelper;
import app.util2.SystemBarUtils;
import inject.AppComponent2;

import mark.via.Shell;
import mark.viz.gp.R;

public class AgreementFragment extends ReloadableFragment {

    /**
     * The dialog view argument is ignored; finishAndRemoveTask ends the activity and also drops
     * its task from the recent-apps list.
     */
    private void exitApp(View dialogView) {
        requireActivity().finishAndRemoveTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout0010, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SystemBarUtils.applyStatusBarPadding(view);
        // The URL holder is read once here, and both click spans ask it for their URL only when
        // tapped.
        ServerUrls urls = AppComponent2.getReaderSettings().getServerUrls();
        TextView text = view.findViewById(R.id.id00c2);
        String privacyName = getString(R.string.str037f);
        String serviceName = getString(R.string.str027b);
        String fullText = getString(R.string.str0204, privacyName, serviceName);
        SpannableString spannable = new SpannableString(fullText);

        // The formatted string must contain the name, or indexOf returns -1 and setSpan throws;
        // e.g. the name "Privacy" inside "Read Privacy and Terms" gives the range 5 to 12.
        int firstStart = fullText.indexOf(privacyName);
        int firstEnd = firstStart + privacyName.length();

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openLinkPage(urls.getPrivacyUrl(), getString(R.string.str037f));
            }
        }, firstStart, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The same border colour is used for both links and for the agree button's background.
        int color = ThemeDrawables.getBorderColor(requireContext());
        spannable.setSpan(new ForegroundColorSpan(color), firstStart, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), firstStart, firstEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Only the first occurrence is linked, so each name should appear once in the formatted
        // text.
        int secondStart = fullText.indexOf(serviceName);
        int secondEnd = secondStart + serviceName.length();

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openLinkPage(urls.getTermsUrl(), getString(R.string.str027b));
            }
        }, secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(new ForegroundColorSpan(color), secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), secondStart, secondEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setText(spannable);
        // LinkMovementMethod is what lets taps and key presses reach the ClickableSpans; without
        // it the spans only draw.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // The accessibility delegate exposes the embedded links to accessibility services, which
        // otherwise see only plain text.
        ViewCompat.setAccessibilityDelegate(text, new LinkAccessibilityHelper(text, getContext(), "homeAgree"));
        text.setOnKeyListener((v, keyCode, event) -> handleLinkKey(v, keyCode, event));

        TextView agree = view.findViewById(R.id.id00c0);
        ViewUtils.setBackground(agree, new ShapeBuilder()
                .setRadius(ResourceUtils.getDimen(requireContext(), R.dimen.dimen002b))
                .setColor(ThemeDrawables.getBorderColor(requireContext()))
                .setRippleColor(ThemeDrawables.getSecondaryColor(requireContext()))
                .build());
        agree.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                onAgreeClicked();
            }
        });

        View disagree = view.findViewById(R.id.id00ca);
        disagree.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                showDisagreeDialog();
            }
        });
    }

    public final void onAgreeClicked() {
        // The agreement is saved before navigating, so it stays recorded even when the host is not
        // a Shell and no screen change happens.
        AppComponent2.getReaderSettings().setAgreementState(1);
        FragmentActivity activity = requireActivity();
        if (activity instanceof Shell) {
            ((Shell) activity).openMainFragment();
        }
    }

    /**
     * Forwards each key to the TextView itself so the movement method can move the link selection,
     * then compares the selection end with its earlier value. It always returns true, so every key
     * this listener receives is consumed.
     */
    private boolean handleLinkKey(View view, int keyCode, KeyEvent event) {
        TextView textView = (TextView) view;
        int beforeSelection = textView.getSelectionEnd();
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            view.onKeyDown(keyCode, event);
        }
        if (action == KeyEvent.ACTION_UP) {
            view.onKeyUp(keyCode, event);
        }
        // When the key did not move the link selection, pass DPAD down focus on to the next view
        boolean seAgreement = (beforeSelection == textView.getSelectionEnd());
        // Example: a selection end of 10 both before and after a DPAD_DOWN press means no further
        // link below, so focus jumps to the view named by nextFocusDown.
        if ((seAgreement) && (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            int nextId = view.getNextFocusDownId();
            if (nextId != View.NO_ID) {
                // getView() is null once the fragment's view is gone, so the lookup is skipped
                // then.
                View nextView = (getView() != null) ? getView().findViewById(nextId) : null;
                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        }
        return true;
    }

    public final void showDisagreeDialog() {
        // Only the negative button exits the app; the OK button has no listener of its own.
        DialogBuilder.create(requireContext()).setTitle2(R.string.str00f9).
                setMessage(R.string.str0059).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.str0145, view -> exitApp(view)).show();
    }

    /**
     * A null or empty URL does nothing, so a tap on a link with no configured address has no
     * effect.
     */
    public final void openLinkPage(String url, String title) {
        if (url != null && !url.isEmpty()) {
            FragmentUtils.replaceWithArgs(this, WebFragment.class, WebFragment.buildArguments(url, title));
        }
    }
}
