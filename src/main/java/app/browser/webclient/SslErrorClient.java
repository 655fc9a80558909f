/*
 * Decides how a WebView SSL error is handled. Errors whose flag bits all fall within a mask from
 * the settings proceed at once, and a decision remembered for the host is reused. Errors from a
 * host other than the page's are cancelled unless the primary error is untrusted; otherwise a
 * modal dialog asks the user. SslHandlerRegistry holds remembered decisions and queues further
 * handlers for a host while a dialog is pending, so one answer resolves them together. Tapping the
 * dialog's error list swaps in the certificate details.
 */
package app.browser.webclient;

import android.content.Context;
import android.net.http.SslError;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.ScrollView;
import android.widget.TextView;

import app.browser.SslHandlerRegistry;
import app.browser.url.UrlHelper;
import app.dialog.DialogBuilder;
import app.flags.ReaderSettings;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ViewUtils;
import app.util2.SizeFormatter;
import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mark.viz.gp.R;

public class SslErrorClient extends ChromeClientDelegate {
    public final ReaderSettings mSettings;
    public final SslHandlerRegistry mSslRegistry;

    public SslErrorClient(ReaderSettings appSettings) {
        mSettings = appSettings;
        mSslRegistry = SslHandlerRegistry.getInstance();
    }

    // Remembered decisions: 1 = proceed, 2 = cancel
    private void proceedSsl(final String sslRuleContext, final SslError sslError, final SslErrorHandler sslResult, View view, DialogBuilder.DialogResult dr) {
        // When the dialog's checkbox is checked, the choice is stored for the host, so later
        // errors there are settled by the switch in onSslErrorReceived without a dialog.
        if (dr.checked) {
            mSslRegistry.rememberDecision(sslRuleContext, 1);
        }
        // When the registry returns handlers queued for this host and error, each is resolved;
        // sslResult itself is resolved directly only when the list is null.
        List<SslErrorHandler> otherSslResults = mSslRegistry.takePendingHandlers(sslRuleContext, sslError);
        if (otherSslResults != null) {
            for (SslErrorHandler otherSslResult : otherSslResults) {
                otherSslResult.proceed();
            }
        } else {
            sslResult.proceed();
        }
    }

    private void cancelSsl(final String sslRuleContext, final SslError sslError, final SslErrorHandler sslResult, View view, DialogBuilder.DialogResult dr) {
        if (dr.checked) {
            mSslRegistry.rememberDecision(sslRuleContext, 2);
        }
        // Same resolution as proceedSsl, but with cancel.
        List<SslErrorHandler> otherSslResults = mSslRegistry.takePendingHandlers(sslRuleContext, sslError);
        if (otherSslResults != null) {
            for (SslErrorHandler otherSslResult : otherSslResults) {
                otherSslResult.cancel();
            }
        } else {
            sslResult.cancel();
        }
    }

    /**
     * Packs the six checked error kinds into bits 0x1 to 0x20 in a fixed order; an untrusted and
     * expired certificate gives 0x1 | 0x4 = 0x5.
     */
    public final int sslErrorFlags(SslError ssle) {
        int flags = 0;
        if (ssle.hasError(SslError.SSL_UNTRUSTED)) {
            flags |= 0x1;
        }
        if (ssle.hasError(SslError.SSL_DATE_INVALID)) {
            flags |= 0x2;
        }
        if (ssle.hasError(SslError.SSL_EXPIRED)) {
            flags |= 0x4;
        }
        if (ssle.hasError(SslError.SSL_IDMISMATCH)) {
            flags |= 0x8;
        }
        if (ssle.hasError(SslError.SSL_NOTYETVALID)) {
            flags |= 0x10;
        }
        if (ssle.hasError(SslError.SSL_INVALID)) {
            flags |= 0x20;
        }
        return flags;
    }

    /**
     * Returns one localized line per error present, in the same order as sslErrorFlags; the list
     * is empty if none of the six kinds is set.
     */
    public final List<String> describeSslErrors(Context context, SslError ssle) {
        List<String> errors = new ArrayList<>();
        if (ssle.hasError(SslError.SSL_UNTRUSTED)) {
            errors.add(context.getString(R.string.str0301));
        }
        if (ssle.hasError(SslError.SSL_DATE_INVALID)) {
            errors.add(context.getString(R.string.str02fc));
        }
        if (ssle.hasError(SslError.SSL_EXPIRED)) {
            errors.add(context.getString(R.string.str02fe));
        }
        if (ssle.hasError(SslError.SSL_IDMISMATCH)) {
            errors.add(context.getString(R.string.str02fd));
        }
        if (ssle.hasError(SslError.SSL_NOTYETVALID)) {
            errors.add(context.getString(R.string.str0300));
        }
        if (ssle.hasError(SslError.SSL_INVALID)) {
            errors.add(context.getString(R.string.str02ff));
        }
        return errors;
    }

    @Override
    public boolean onSslErrorReceived(FastScrollWebView view, final SslErrorHandler sslResult, final SslError sslError) {
        // The value from mSettings.getFontHeight() is read as a mask of error bits to let through;
        // 0 turns the shortcut off.
        int excludedSslErrors = mSettings.getFontHeight();
        if (excludedSslErrors != 0) {
            int sslErrorFlags = sslErrorFlags(sslError);
            // Proceeds only if every error bit is in the mask: mask 0x7 with flags 0x5 gives 0x5
            // and proceeds, while flags 0x8 gives 0 and falls through. An error with no known bits
            // gives flags 0, which any non-zero mask lets through.
            if ((excludedSslErrors & sslErrorFlags) == sslErrorFlags) {
                sslResult.proceed();
                return true;
            }
        }
        final Context context = view.getContext();
        final String sslError1Url = sslError.getUrl();
        String sslError2Url = view.getUrl();

        String sslRuleError1Context = UrlHelper.instance.getHostname(sslError1Url);
        String sslRuleError2Context = UrlHelper.instance.getHostname(sslError2Url);

        // The host of the failing resource is preferred; the page host is used when that is empty.
        final String domain = TextUtils.isEmpty(sslRuleError1Context) ? sslRuleError2Context : sslRuleError1Context;

        // reuse a decision remembered for this host
        switch (mSslRegistry.getRememberedDecision(domain)) {
            case 1:
                sslResult.proceed();
                return true;
            case 2:
                sslResult.cancel();
                return true;
        }

        // error from another host than the page: cancel unless the certificate is only untrusted
        if (!sslRuleError1Context.isEmpty() && !sslRuleError2Context.isEmpty() && !sslRuleError1Context.equals(sslRuleError2Context) && (sslError.getPrimaryError() != SslError.SSL_UNTRUSTED)) {
            sslResult.cancel();
            return true;
        }

        // a dialog for this host is already pending
        if (mSslRegistry.addPendingHandler(domain, sslError, sslResult)) {
            return true;
        }
        List<String> errorList = describeSslErrors(context, sslError);
        StringBuilder displayErrorList = new StringBuilder();
        for (String currentError : errorList) {
            displayErrorList.append("- ").append(currentError).append('\n');
        }
        String resolvedErrorList = displayErrorList.toString();

        // When no host is known, R.string.str0383 is shown instead, lowercased with Locale.ROOT so
        // the result does not depend on the device locale's case rules.
        String message = context.getString(R.string.str0303, TextUtils.isEmpty(domain) ? context.getString(R.string.str0383).toLowerCase(Locale.ROOT) : domain, resolvedErrorList);

        DialogBuilder builder = DialogBuilder.create(context)
                .setTitle2(R.string.str03a6)
                .setCheckbox(R.string.str0302, false)
                .setCancelable2(false)
                .setCanceledOnTouchOutside(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> proceedSsl(domain, sslError, sslResult, dialog, which))
                .setNegativeButtonWithResult(android.R.string.cancel, (dialog, which) -> cancelSsl(domain, sslError, sslResult, dialog, which));
        if (sslError.getCertificate() != null) {
            CharSequence certificateInfo = SizeFormatter.describeCertificate(context, sslError.getCertificate());
            SpannableString message3 = new SpannableString(message);
            // tapping the error list replaces it with the certificate details
            ClickableSpan certificateClicker = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ViewGroup messageViewParent = (ViewGroup) widget.getParent();
                    if (messageViewParent instanceof ScrollView) {
                        ViewGroup.LayoutParams layoutParamsWidth = messageViewParent.getLayoutParams();
                        // The ScrollView grows to at least two fifths of
                        // ViewUtils.getScreenMinSize (1080 gives 432), or to the text's measured
                        // height if that is larger, to make room for the certificate text.
                        layoutParamsWidth.height = Math.max(widget.getMeasuredHeight(), 2 * ViewUtils.getScreenMinSize(context) / 5);
                        messageViewParent.setLayoutParams(layoutParamsWidth);
                    }
                    if (widget instanceof TextView) {
                        ((TextView) widget).setText(certificateInfo);
                    }
                }
            };
            // Locates the error list inside the formatted message, so only that text becomes
            // clickable and recolored.
            int certClickerPosStart = message.indexOf(resolvedErrorList);
            int certClickerPosEnd = certClickerPosStart + resolvedErrorList.length();
            message3.setSpan(certificateClicker, certClickerPosStart, certClickerPosEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            message3.setSpan(new ForegroundColorSpan(ThemeDrawables.getBorderColor(context)), certClickerPosStart, certClickerPosEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(message3);
        } else {
            builder.setMessage(message);
        }
        builder.show();
        return true;
    }
}
