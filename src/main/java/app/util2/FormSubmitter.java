/*
 * Posts a URL-encoded form through UiThreads.runInBackground while a non-cancelable loading dialog
 * is shown, then reports the outcome on the activity as a message or a listener callback. submit
 * starts both the request and a one-second watchdog on handler. Whichever reports first calls
 * showResultDialog with a status: 0 for HTTP 200, 1 for any other response or an IOException, and
 * 2 when the watchdog gives up. connection is a shared field, so the watchdog can disconnect a
 * request that is still open.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.config.AppConstants;
import app.download.storage.NetworkUtils;
import app.dialog.DialogBuilder;
import app.ui.util.UiMessages;

import timber.log.Timber;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import mark.viz.gp.R;

/*
 * 表单提交器
 * */
public class FormSubmitter {

    public final Context context;
    /**
     * The context must be an Activity, or this cast throws ClassCastException in the constructor.
     */
    public final Activity activity;
    public DialogBuilder dialog;

    public int retryCount = 0;
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates
     * this object, and the watchdog runs on that thread.
     */
    public final Handler handler = new Handler();
    public HttpURLConnection connection;
    public OnDoneListener listener;

    public FormSubmitter(Context context) {
        this.context = context;
        this.activity = (Activity) context;
        initDialog();
    }

    /**
     * Keys and values are URL-encoded (a null value is sent empty). The trailing '&' is removed afterwards;
     * with an empty map, deleteCharAt(-1) throws, the exception is printed, and an empty buffer is
     * returned.
     */
    public static StringBuffer buildQueryString(Map<String, String> form) {
        StringBuffer buffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> item: form.entrySet()) {
                buffer.append(StringCodec.urlEncode(item.getKey()));
                buffer.append("=");
                buffer.append(StringCodec.urlEncode(item.getValue()));
                buffer.append("&");
            }
            int size = buffer.length();
            buffer.deleteCharAt(size - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer;
    }

    /**
     * Watchdog that re-posts itself every 1000 ms while the dialog is showing. It runs about 1, 2,
     * 3, 4 and 5 seconds after submit; the fifth run raises retryCount to 5, disconnects any open
     * connection and reports status 2. Once a result has dismissed the dialog, the next run simply
     * stops re-posting.
     */
    public final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog.isShowing()) {
                if (++retryCount < 5) {
                    handler.postDelayed(this, 1000);
                } else {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    UiThreads.runOnActivity(activity, this::showFailure);
                }
            }
        }

        private void showFailure() {
            notifyResult(2);
        }
    };

    private void notifyResult(int status) {
        showResultDialog(status);
    }

    private void postForm(Map form, String path) {
        String qs = buildQueryString(form).toString();
        byte[] data = qs.getBytes(AppConstants.utf8Charset);
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream os = connection.getOutputStream();
            os.write(data);
            int responseCode = connection.getResponseCode();
            Timber.d("Response: %d", responseCode);
            // Only 200 counts as success; any other code, including other 2xx codes, becomes
            // status 1.
            int result = responseCode == HttpURLConnection.HTTP_OK ? 0 : 1;
            UiThreads.runOnActivity(activity, () -> notifyResult(result));
        } catch (IOException e) {
            // A failed request is reported at once as a failed response, not left to the watchdog.
            Timber.w(e);
            UiThreads.runOnActivity(activity, () -> notifyResult(1));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public final void initDialog() {
        dialog = DialogBuilder.create(context)
            .setLoadingMessage(R.string.a0s)
            .setCancelable2(false)
            .setCanceledOnTouchOutside(false);
    }

    public void setOnDoneListener(OnDoneListener listener) {
        this.listener = listener;
    }

    /**
     * Always dismisses the loading dialog first. Status 0 with a listener set hands success to the
     * listener and shows no message. Without a listener, a message is shown. Status 1 and every
     * unknown status share the default branch. All three messages pass the same first string with
     * a different second one.
     */
    public final void showResultDialog(int status) {
        dialog.dismiss();
        String message;
        switch (status) {
        case 0:
            if (listener != null) {
                listener.onDone();
                return;
            }
            message = context.getResources().getString(R.string.str00f9);
            UiMessages.showMessage(activity, message, context.getResources().getString(R.string.a00));
            break;
        case 2:
            message = context.getResources().getString(R.string.str00f9);
            UiMessages.showMessage(activity, message, context.getResources().getString(R.string.str00b6));
            break;
        default:
        case 1:
            message = context.getResources().getString(R.string.str00f9);
            UiMessages.showMessage(activity, message, context.getResources().getString(R.string.str00ae));
            break;
        }
    }

    public final void postFormAsync(final String path, Map<String, String> param) {
        // The arguments reach postForm in the opposite order, form first and path second.
        UiThreads.runInBackground(() -> postForm(param, path));
    }

    public void submit(String path, Map<String, String> param) {
        // With network type 0 it returns at once: no dialog, no request and no result report.
        if (NetworkUtils.getNetworkType(context) == 0) return;
        dialog.show();
        // Reset so that a reused submitter gets the full five watchdog runs again.
        retryCount = 0;
        handler.postDelayed(retryRunnable, 1000);
        postFormAsync(path, param);
    }

    public interface OnDoneListener {
        void onDone();
    }
}
