/*
 * Shows the app's own dialogs for a page's JavaScript alert, confirm, prompt and beforeunload
 * calls and for form resubmission, and settles each pending JsResult or Message from the dialog's
 * buttons or cancel listener. Alert and confirm first read a per-site mode from DialogPreferences,
 * keyed by hostname or "default". Mode 2 cancels without a dialog, and mode 1 adds a checkbox
 * whose ticked state the three private helpers pass on to saveMode. Every handler settles the
 * request itself when the WebView is not shown, and each path returns true.
 */
package app.browser.webclient;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import app.webchrome.ChromeClientDelegate;
import app.webview.ui.FastScrollWebView;
import app.dialog.DialogBuilder;
import app.dialog.DialogBuilder.DialogResult;
import app.browser.url.UrlHelper;
import app.browser.web.page.DialogPreferences;

import mark.viz.gp.R;

public class DialogClient extends ChromeClientDelegate {
    /**
     * Obtained from DialogPreferences.getInstance() when the client is built; every mode lookup
     * and save below goes through it.
     */
    public final DialogPreferences dialogPreferences = DialogPreferences.getInstance();

    /**
     * Settles an alert with confirm() and saves the site's mode with false as the second argument.
     * The third argument is true only when the checkbox was offered (shouldSave) and the user
     * ticked it, so an unticked box or no box at all passes false.
     */
    private void confirmDialog(JsResult result, String siteKey, boolean shouldSave, final View view, DialogResult dialogResult) {
        result.confirm();
        dialogPreferences.saveMode(siteKey, false, shouldSave && dialogResult.checked);
    }

    /**
     * Same as confirmDialog, but passes true as the second argument, the value the confirm handler
     * also uses with getMode.
     */
    private void confirmDialogAndBlock(JsResult result, String siteKey, boolean shouldSave, final View view, DialogResult dialogResult) {
        result.confirm();
        dialogPreferences.saveMode(siteKey, true, shouldSave && dialogResult.checked);
    }

    /**
     * Counterpart for the confirm dialog's negative button: the JavaScript confirm gets cancel(),
     * and the mode is saved exactly as on the positive path.
     */
    private void cancelDialogAndBlock(JsResult result, String siteKey, boolean shouldSave, final View view, DialogResult dialogResult) {
        result.cancel();
        dialogPreferences.saveMode(siteKey, true, shouldSave && dialogResult.checked);
    }

    @Override
    public boolean onFormPostRequested(FastScrollWebView webView, Message cancelMessage, Message message) {
        // A hidden WebView gets no dialog; sending cancelMessage declines the resubmission at
        // once.
        if (!webView.isShown()) {
            cancelMessage.sendToTarget();
            return true;
        }

        // OK sends message, while Cancel and a back-press send cancelMessage. Touching outside is
        // disabled, so the dialog cannot close without sending one of the two.
        DialogBuilder.create(webView.getContext())
                .setTitle(R.string.str0396)
                .setMessage(R.string.str01f9)
                .setCancelable2(true)
                .setCanceledOnTouchOutside(false)
                .setOnCancelListener(dialog -> cancelMessage.sendToTarget())
                .setPositiveButton(android.R.string.ok, (view, dialogResult) -> message.sendToTarget())
                .setNegativeButton(android.R.string.cancel, view -> cancelMessage.sendToTarget())
                .show();
        return true;
    }

    @Override
    public boolean onJsAlertShown(FastScrollWebView webView, String url, String message, JsResult result) {
        if (!webView.isShown()) {
            result.cancel();
            return true;
        }

        String hostname = UrlHelper.instance.getHostname(url);
        // Pages with a null or empty hostname share the single "default" key, so one saved choice
        // applies to all of them.
        String siteKey = TextUtils.isEmpty(hostname) ? "default" : hostname;

        int preference = dialogPreferences.getMode(siteKey, false);
        // Mode 2 silences the alert entirely: it is cancelled and no dialog is shown.
        if (preference == 2) {
            result.cancel();
            return true;
        }

        // Only mode 1 offers the checkbox; any other mode besides 2 shows a plain dialog, and the
        // helpers then save with false as the last argument.
        boolean shouldSave = preference == 1;
        Context context = webView.getContext();
        // Uses the hostname-formatted title when a hostname exists, otherwise a generic string.
        String title = TextUtils.isEmpty(hostname) ? context.getString(R.string.str00f9) : context.getString(R.string.str00fa, hostname);

        // The alert has only an OK button; a back-press cancels the result without touching the
        // saved mode.
        DialogBuilder builder = DialogBuilder.create(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable2(true)
                .setCanceledOnTouchOutside(false)
                .setOnCancelListener(dialog -> result.cancel())
                .setPositiveButton(android.R.string.ok, (view, dialogResult) -> confirmDialog(result, siteKey, shouldSave, view, dialogResult));

        if (shouldSave) {
            builder.setCheckbox(R.string.str019d, false);
        }

        builder.show();
        return true;
    }

    @Override
    public boolean onJsBeforeUnloadShown(FastScrollWebView webView, String url, String message, JsResult result) {
        if (!webView.isShown()) {
            result.confirm();
            return true;
        }

        // No per-site mode applies here: the positive button confirms, the negative button and a
        // back-press cancel, and nothing is saved.
        DialogBuilder.create(webView.getContext())
                .setTitle(R.string.str00b5)
                .setMessage(message)
                .setCancelable2(true)
                .setCanceledOnTouchOutside(false)
                .setOnCancelListener(dialog -> result.cancel())
                .setPositiveButton(R.string.str01d6, (view, dialogResult) -> result.confirm())
                .setNegativeButton(R.string.str0307, view -> result.cancel())
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirmShown(FastScrollWebView webView, String url, String message, final JsResult result) {
        if (!webView.isShown()) {
            result.cancel();
            return true;
        }

        String hostname = UrlHelper.instance.getHostname(url);
        String siteKey = TextUtils.isEmpty(hostname) ? "default" : hostname;
        // Reads with true as the second argument, the same value the two blocking helpers save
        // with; alerts use false.
        int preference = dialogPreferences.getMode(siteKey, true);

        if (preference == 2) {
            result.cancel();
            return true;
        }

        boolean shouldSave = preference == 1;
        Context context = webView.getContext();
        String title = TextUtils.isEmpty(hostname) ? context.getString(R.string.str00f9) : context.getString(R.string.str00fa, hostname);

        // Both buttons go through helpers that save the mode; a back-press only cancels the result
        // and saves nothing.
        DialogBuilder builder = DialogBuilder.create(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable2(true)
                .setCanceledOnTouchOutside(false)
                .setOnCancelListener(dialog -> result.cancel())
                .setPositiveButton(android.R.string.ok, (view, dialogResult) -> confirmDialogAndBlock(result, siteKey, shouldSave, view, dialogResult))
                .setNegativeButtonWithResult(android.R.string.cancel, (view, dialogResult) -> cancelDialogAndBlock(result, siteKey, shouldSave, view, dialogResult));

        if (shouldSave) {
            builder.setCheckbox(R.string.str019d, false);
        }

        builder.show();
        return true;
    }

    @Override
    public boolean onJsPromptShown(FastScrollWebView webView, String url, String message, String defaultValue, final JsPromptResult result) {
        if (!webView.isShown()) {
            result.cancel();
            return true;
        }

        // Prompts whose message starts with this exact prefix are confirmed with an empty string
        // and never shown.
        if (message != null && message.startsWith("BdboxApp:{\"obj\":\"")) {
            result.confirm("");
            return true;
        }

        String hostname = UrlHelper.instance.getHostname(url);
        Context context = webView.getContext();
        String title = TextUtils.isEmpty(hostname) ? context.getString(R.string.str00f9) : context.getString(R.string.str00fa, hostname);

        // The single edit field is prefilled with defaultValue; prompts use no per-site mode or
        // checkbox.
        DialogBuilder builder = DialogBuilder.create(context)
                .setTitle(title)
                .addEditText(defaultValue, defaultValue, 1)
                .setCancelable2(true)
                .setCanceledOnTouchOutside(false)
                .setOnCancelListener(dialog -> result.cancel())
                .setPositiveButton(android.R.string.ok, (view, dialogResult) -> {
                    // Takes the first entry of dialogResult.edit and falls back to "" when the
                    // array is null or empty or the entry is null, so confirm never receives null.
                    String text = dialogResult.edit != null && dialogResult.edit.length >= 1 ? dialogResult.edit[0] : null;
                    result.confirm(text == null ? "" : text);
                })
                .setNegativeButton(android.R.string.cancel, view -> result.cancel());

        // The message is set only when non-empty, so a prompt with an empty message shows just the
        // title and the field.
        if (message != null && !message.isEmpty()) {
            builder.setMessage(message);
        }

        builder.show();
        return true;
    }
}
