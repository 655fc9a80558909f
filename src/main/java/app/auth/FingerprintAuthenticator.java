/*
 * Verifies the user before an action, choosing the method by API level: BiometricPrompt with a
 * device credential fallback from Android 10, a FingerprintManager dialog from Android 6 to 9, and
 * the confirm-device-credential screen otherwise or when no fingerprint is enrolled. authenticate2
 * keeps the caller's callback in one field, and each finished attempt ends in notifyResult,
 * notifyCancelled or notifyError, which deliver once and clear that field. A verified success
 * starts the shared AuthCooldown, and while it runs authenticate2 reports success without
 * prompting. When nothing is enrolled or the lock screen is not secure, success is reported
 * without starting the cooldown.
 */
package app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.concurrent.Executor;

import mark.viz.gp.R;

public class FingerprintAuthenticator implements BiometricAuthenticator {
    public final Fragment fragment;
    /**
     * Obtained from the singleton, so a success through any authenticator also skips prompts in
     * every other one.
     */
    public final AuthCooldown cooldown;
    public final ActivityResultLauncher<Intent> credentialLauncher;
    /**
     * Created on the first BiometricPrompt request and reused afterwards; the main executor runs
     * prompt callbacks on the main thread.
     */
    public Executor executor = null;
    /**
     * Callback of the pending request; null when idle or once an outcome has been delivered.
     */
    public AuthCallback callback;

    public FingerprintAuthenticator(Fragment fragment) {
        this.fragment = fragment;
        cooldown = AuthCooldown.getInstance();
        // The launcher is registered in the constructor because the library requires registration
        // during the fragment's initialization, before it starts; below Lollipop it stays null.
        credentialLauncher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> onCredentialResult(result)) : null;
    }

    /**
     * Handles the result of the device credential intent launch
     */
    private void onCredentialResult(ActivityResult result) {
        // Only RESULT_OK counts as verified; backing out of the credential screen arrives as an
        // error with a null message, not as a cancellation.
        if (result.getResultCode() == Activity.RESULT_OK) {
            notifyResult(true);
        } else {
            notifyError(null);
        }
    }

    /**
     * Handles negative button click on fingerprint dialog
     */
    private void onDialogCancel(CancellationSignal signal, DialogInterface dialog, int which) {
        // The signal is cancelled before the caller is told, so the sensor stops listening first.
        signal.cancel();
        notifyCancelled();
    }

    private void startFingerprintAuth(FingerprintManager fingerprintManager, CancellationSignal signal, final AlertDialog dialog, DialogInterface dialog1) {
        // The null crypto object means a success only confirms the user and unlocks no key.
        fingerprintManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The dialog is dismissed before reporting, so it never stays on screen after the
                // attempt ends.
                dialog.dismiss();
                // 13: negative button
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED
                        || errorCode == 13) {
                    notifyCancelled();
                } else {
                    notifyError(errString.toString());
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                notifyResult(true);
            }

            // A non-matching finger leaves the dialog open and the sensor listening; only an error
            // or a success ends the attempt.
            @Override
            public void onAuthenticationFailed() {
            }
        }, null);
    }

    @Override
    public void authenticate2(String title, String info, AuthCallback cb2) {
        // Without a callback the request is dropped and no prompt is shown.
        if (cb2 == null) {
            return;
        }
        // Skipped below Lollipop and while a recent successful check is still valid
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || cooldown.isInCooldown()) {
            // For example, a success at time T sets expiresAt to T+180000, so a call at T+60000
            // lands here and succeeds with no prompt; cb2 is answered directly and the callback
            // field is not touched.
            cb2.onSuccess();
        } else {
            callback = cb2;
            // Android 10 and newer use BiometricPrompt; older versions try the fingerprint dialog
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                authenticateWithBiometricPrompt(title, info);
            } else {
                authenticateWithFingerprint(title, info);
            }
        }
    }

    public final void authenticateWithFingerprint(String title, String info) {
        // FingerprintManager exists only from Android 6; below that, or without hardware or an
        // enrolled finger, the method falls through to the device credential screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fm = (FingerprintManager) fragment.requireContext().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
                showFingerprintDialog(fm, title);
                return;
            }
        }
        authenticateWithCredential(title, info);
    }

    public final void authenticateWithBiometricPrompt(String title, String info) {
        Context context = fragment.requireContext();
        if (executor == null) {
            executor = ContextCompat.getMainExecutor(context);
        }
        BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(info);
        // Android 11 takes an authenticator mask of weak biometrics or the PIN, pattern or
        // password; Android 10 only has the older credential flag. Because the credential is
        // allowed, the builder accepts a prompt with no negative button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int flags = BiometricManager.Authenticators.BIOMETRIC_WEAK;
            flags |= BiometricManager.Authenticators.DEVICE_CREDENTIAL;
            builder.setAllowedAuthenticators(flags);
        } else {
            builder.setDeviceCredentialAllowed(true);
        }
        // The signal is local and never cancelled here, so the prompt ends only through the system
        // UI and the callbacks below.
        CancellationSignal signal = new CancellationSignal();
        BiometricPrompt prompt = builder.build();
        prompt.authenticate(signal, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A missing biometric or credential counts as success, but with false so that no
                // cooldown starts.
                if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL
                ) {
                    // Nothing enrolled to check against, bypass
                    notifyResult(false);
                } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                        || errorCode == 13) {
                    // 13: negative button
                    notifyCancelled();
                } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT) {
                    // With no biometric hardware the credential screen is tried, which itself
                    // reports success without a prompt if the lock screen is not secure.
                    authenticateWithCredential(title, info);
                } else {
                    // Any other error forwards the system's message to the caller.
                    notifyError(errString.toString());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // The prompt stays open for another try; only its error or success ends the attempt.
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                notifyResult(true);
            }
        });
    }

    /**
     * Each notify method delivers at most once: it returns when no request is pending and clears
     * callback after calling it, so a late system event after a dismissal or cancel is ignored.
     */
    public final void notifyCancelled() {
        if (callback == null) {
            return;
        }
        callback.onCancelled();
        callback = null;
    }

    public final void notifyError(String msg) {
        if (callback == null) {
            return;
        }
        callback.onError(msg);
        callback = null;
    }

    /**
     * doCooldown is true only after the user was actually verified; the bypass paths pass false.
     * The cooldown starts only after onSuccess returns.
     */
    public final void notifyResult(boolean doCooldown) {
        if (callback == null) {
            return;
        }
        callback.onSuccess();

        if (doCooldown) {
            cooldown.startCooldown();
        }
        callback = null;
    }

    /**
     * The negative button and cancelling the dialog both go through onDialogCancel and cancel the
     * same signal that the sensor listens with.
     */
    public final void showFingerprintDialog(final FingerprintManager fm, String title) {
        Context ctx = fragment.requireContext();
        CancellationSignal signal = new CancellationSignal();

        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(R.string.a0k)
                .setNegativeButton(ctx.getString(android.R.string.cancel), (dialog1, which) -> onDialogCancel(signal, dialog1, which))
                .create();
        // Authentication starts in the show listener, so the sensor listens only once the dialog
        // is visible.
        dialog.setOnShowListener(dialog1 -> startFingerprintAuth(fm, signal, dialog, dialog1));
        dialog.setOnCancelListener(dialog1 -> onDialogCancel(signal, dialog1, DialogInterface.BUTTON_NEGATIVE));
        dialog.show();
    }

    public final void authenticateWithCredential(String title, String info) {
        // Null only below Lollipop, where authenticate2 already answers success, so this error
        // comes only from direct calls.
        if (credentialLauncher == null) {
            notifyError("Credential launcher not set");
            return;
        }

        KeyguardManager km = (KeyguardManager) fragment.requireContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Without a secure lock screen there is nothing to confirm, so success is reported and no
        // cooldown starts.
        if (km == null || !km.isKeyguardSecure()) {
            notifyResult(false);// no authentication required
            return;
        }

        @SuppressWarnings("deprecation")
        Intent intent = km.createConfirmDeviceCredentialIntent(title, info);
        // A missing intent is treated like an unsecured device.
        if (intent == null) {
            notifyResult(false);
        } else {
            // The outcome returns through onCredentialResult.
            credentialLauncher.launch(intent);
        }
    }
}
