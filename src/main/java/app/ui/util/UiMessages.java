/*
 * Wraps the platform clipboard and the app's dialog, toast and snackbar builders behind static
 * calls. The overloads resolve string resources and fill defaults before handing off to a few core
 * methods: copyToClipboard, showDialogWithCancel, showMessageWithListener, showToast and
 * showPopupOnUiThread. copyToClipboard and showHintWithFocus also route their feedback through
 * showPopupOnUiThread. Each call builds and shows its popup at once, and nothing is kept between
 * calls.
 */
package app.ui.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.dialog.DialogBuilder;
import ui.snackbar.Snackbar;
import mark.viz.gp.R;

/**
 * Static helpers for clipboard access, dialogs, toasts and snackbars. Popups need a context that
 * ViewUtils.findActivity can turn into an activity.
 */
public class UiMessages {
    /**
     * Resolves the resource and copies as non-sensitive, showing the resolved text as a snackbar.
     */
    public static void copyWithMessageRes(Context context, String content, int messageRes) {
        copyWithMessage(context, content, context.getString(messageRes));
    }

    public static void copyWithMessage(Context context, String content, String message) {
        copyToClipboard(context, content, false, message);
    }

    public static void copyToClipboard(Context context, String content, boolean isSensitive, String message) {
        // A null content returns before touching the clipboard, and no message is shown either.
        if (content == null) {
            return;
        }

        // From API 11 the content clipboard service is used; older releases only have the
        // text-only manager in android.text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, content);
            // On API 33 and later, a sensitive copy is flagged through the IS_SENSITIVE extra on
            // the clip description, which asks the system to hide the content in its clipboard
            // preview.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isSensitive) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                clip.getDescription().setExtras(bundle);
            }
            // A missing clipboard service skips the copy silently, but the message below is still
            // shown.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(content);
            }
        }

        // The message is shown only when it is non-empty, so passing null or "" copies without
        // feedback.
        if (message != null && !message.isEmpty()) {
            showPopup(context, message);
        }
    }

    public static String getClipboardText(Context context) {
        // Starts as empty, so every failure path, including an empty clipboard or a caught
        // exception, returns "" rather than null.
        String content = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                // Only the first item of the primary clip is read, and an item without text is
                // ignored.
                if (clipboardManager != null && clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClip().getItemAt(
                        0).getText() != null) {
                    content = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                }
            } else {
                android.text.ClipboardManager clipboardManager =
                        (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null && clipboardManager.hasText() && clipboardManager.getText() != null) {
                    content = clipboardManager.getText().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public static void showDialogRes(Context context, int title, int message, DialogBuilder.ResultClickListener listener) {
        // Both resources are resolved here; like the other showDialog overloads, this adds a
        // cancel button with no listener.
        showDialogWithCancel(context, context.getString(title), context.getString(message), listener, null);
    }

    public static void showDialogWithTitleRes(Context context, int title, String message, DialogBuilder.ResultClickListener listener) {
        showDialogWithCancel(context, context.getString(title), message, listener, null);
    }

    public static void showDialog(Context context, String title, String message, DialogBuilder.ResultClickListener listener) {
        showDialogWithCancel(context, title, message, listener, null);
    }

    /**
     * Cancel is a neutral button, and a null cancel listener is passed through unchanged.
     */
    public static void showDialogWithCancel(Context context, String title, String message, DialogBuilder.ResultClickListener confirmListener, View.OnClickListener cancelListener) {
        // The buttons use the platform's ok and cancel strings, so their labels follow the system
        // locale.
        DialogBuilder.create(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNeutralButton(android.R.string.cancel, cancelListener)
                .show();
    }

    public static void showHint(EditText editText) {
        showHintWithFocus(editText, false);
    }

    public static void showHintWithFocus(EditText editText, boolean toFocus) {
        if (editText == null) {
            return;
        }
        Context context = editText.getContext();
        // The EditText's hint is formatted into the str01c4 resource, and the text is shown
        // through the activity found from the view's context.
        String hintOrName = context.getString(R.string.str01c4, editText.getHint());
        showPopup(ViewUtils.findActivity(context), hintOrName);
        // With toFocus set, the field is also passed to ViewUtils.shakeHorizontally after the
        // message is queued.
        if (toFocus) {
            ViewUtils.shakeHorizontally(editText);
        }
    }

    public static void showMessageRes(Context context, int title, int message) {
        showMessage(context, context.getString(title), context.getString(message));
    }

    public static void showMessageWithTitleRes(Context context, int title, String message) {
        showMessage(context, context.getString(title), message);
    }

    public static void showMessage(Context context, String title, String message) {
        // A message dialog has only an ok button, and a null listener is passed on unchanged.
        showMessageWithListener(context, title, message, null);
    }

    public static void showMessageWithListener(Context context, String title, String message, DialogBuilder.ResultClickListener listener) {
        DialogBuilder.create(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void showToastRes(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String message) {
        // Always uses the short duration and is shown directly from the calling thread, unlike the
        // snackbar path.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resource overloads resolve their text here, so showPopupOnUiThread only ever receives
     * strings.
     */
    public static void showPopupRes(Context context, int resId) {
        showPopupOnUiThread(context,
                context.getResources().getString(resId),
                null, null, null);
    }

    public static void showPopupResWithAction(Context context, int resId, int actionRes, View.OnClickListener listener) {
        showPopupOnUiThread(context,
                context.getString(resId),
                context.getString(actionRes),
                listener, null);
    }

    public static void showPopup(Context context, String message) {
        showPopupOnUiThread(context,
                message,
                null, null, null);
    }

    public static void showPopupWithAction(Context context, String message, String action, View.OnClickListener listener) {
        showPopupOnUiThread(context,
                message,
                action, listener, null);
    }

    public static void showPopupOnUiThread(final Context context,
                                           final String message,
                                           final String action,
                                           final View.OnClickListener listener,
                                           final Snackbar.Callback callback
    ) {
        // The activity is looked up on the caller's thread to post the work, so findActivity must
        // return non-null for the context given.
        ViewUtils.findActivity(context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is looked up again inside run; a null action, listener or callback
                // is passed as it is, and the long click listener is always set to null.
                Snackbar snackbar =
                        new Snackbar.Builder(ViewUtils.findActivity(context))
                                .setText(message)
                                .setActionText(action)
                                .setActionListener(listener)
                                .setLongClickListener(null)
                                .setCallback(callback)
                                .build();
                snackbar.show();
            }
        });
    }
}
