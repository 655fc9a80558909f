/*
 * Wraps the platform Picture-in-Picture calls: entering the mode, querying it, checking the user's
 * app-op, and setting the media actions and aspect ratio. checkPipSupport must run first, because
 * it fills the shared static pipSupported. Until then the field stays false, and enterPip,
 * isInPip, setPipActions and setPipAspectRatio return false or do nothing. isPipAppOpAllowed does
 * not read that field. setPipAspectRatio snaps the requested size through closestAspectRatio
 * before handing a Rational to the activity.
 */
package app.util2;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Rational;

import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

import mark.viz.gp.R;

public class PipHelper {


    /**
     * Whether we support PiP (this does not check for runtime user check)
     */
    public static boolean pipSupported;

    /**
     * Attempts to enter Picture-in-Picture mode.
     *
     * @param context The context.
     * @return True if the entering Picture-in-Picture was a success. Exceptions, including IllegalStateException and IllegalArgumentException, are not caught.
     */
    public static boolean enterPip(Context context) {
        // PiP entry needs API 24. Non-Activity contexts are resolved to their Activity, and false
        // is returned when none is found.
        if (pipSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Activity activity = ViewUtils.findActivity(context);
            if (activity == null)
                return false;
            // Below API 26 the entry call returns void, so success is assumed. From API 26 on, the
            // system's boolean result is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                activity.enterPictureInPictureMode();
                return true;
            } else
                return activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
        return false;
    }

    public static int[] closestAspectRatio(int width, int height) {
        // Non-positive sizes fall back to 16:9, which also keeps the division below from dividing
        // by zero.
        if (width <= 0 || height <= 0)
            return new int[]{16, 9};

        int[][] allowedRatios = new int[][]{{4, 3}, {3, 4}, {16, 9}, {9, 16}, {1, 1}, {21, 9}, {2, 1}};

        // For example, 1280x720 gives 1.777, which matches 16:9 with a delta of 0. 2560x1080 gives
        // 2.370, where 21:9 (2.333, delta 0.037) beats 2:1 (delta 0.370).
        double targetRatio = (double) width / (double) height;

        double delta = Double.MAX_VALUE;
        int[] out = new int[2];
        for (int[] allowedRatio : allowedRatios) {
            double d = Math.abs(targetRatio - ((double) allowedRatio[0] / (double) allowedRatio[1]));
            // The strict comparison keeps the earlier entry on a tie. Since the target is finite,
            // the first entry always replaces the initial empty pair.
            if (d < delta) {
                // The returned array is a row of the table built on this call, so a caller that
                // changes it affects no later call.
                out = allowedRatio;
                delta = d;
            }
        }
        return out;
    }

    public static boolean isPipAppOpAllowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // From API 29 the unsafe variant is used for the same no-throw check. Any mode other
            // than MODE_ALLOWED, such as ignored or default, counts as not allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return appOpsManager.unsafeCheckOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(),
                        context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            } else {
                return appOpsManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(),
                        context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            }
        }
        // Below API 26 there is no PiP app-op to check, so the mode is treated as allowed.
        return true;
    }

    /**
     * Returns true if the calling activity is in Picture-in-Picture mode.
     *
     * @param context The context.
     * @return True if the calling activity is in Picture-in-Picture mode; otherwise, returns false.
     */
    public static boolean isInPip(Context context) {
        if (pipSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Activity activity = ViewUtils.findActivity(context);
            if (activity == null)
                return false;
            return activity.isInPictureInPictureMode();
        }
        return false;
    }

    /**
     * Checks whether the application has PiP support. This is the overall system wide check,
     * it does not consider any user settings.
     */
    public static boolean checkPipSupport(Context context) {
        // This writes the shared flag that the other PiP methods read, and returns the same value.
        pipSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
        return pipSupported;
    }

    /**
     * Sets the PiP media actions (rewind, play/pause, fast forward).
     *
     * @param mode - 0 or less = no actions, 1 and other values choose between the two play/pause actions
     */
    public static void setPipActions(Context context, int mode) {
        // RemoteAction and PictureInPictureParams need API 26, so older platforms return before
        // building anything.
        if (!pipSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context == null)
            return;

        // All four PendingIntents use request code 0. Their differing action strings still keep
        // them distinct, and UPDATE_CURRENT refreshes an existing match instead of creating a
        // duplicate.
        final int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PictureInPictureParams.Builder b;
        // Setting an empty list clears any actions set by an earlier call.
        if (mode <= 0) b = new PictureInPictureParams.Builder().setActions(Collections.emptyList());
        else {
            Icon iconRewind = Icon.createWithResource(context, R.drawable.draw007e);
            Intent rewind = new Intent("mark.via.MEDIA_REWIND");
            // Limiting each broadcast to this package means only the app's own receivers get the
            // media commands.
            rewind.setPackage(context.getPackageName());
            PendingIntent rewindIntent =
                    PendingIntent.getBroadcast(context, 0, rewind, flags);
            RemoteAction rew = new RemoteAction(iconRewind, context.getString(R.string.str02a8),
                    context.getString(R.string.str02a8), rewindIntent);

            RemoteAction play;
            // Mode 1 shows the pause icon and label, and any other positive mode shows play. Both
            // send the same action, so the receiver must decide whether to play or pause.
            if (mode == 1) {
                Icon iconPause = Icon.createWithResource(context, R.drawable.draw0070);
                Intent pause = new Intent("mark.via.MEDIA_PLAY");
                pause.setPackage(context.getPackageName());
                PendingIntent pauseIntent =
                        PendingIntent.getBroadcast(context, 0, pause, flags);
                play = new RemoteAction(iconPause, context.getString(R.string.str010d),
                        context.getString(R.string.str010d), pauseIntent);
            } else {
                Icon iconPlay = Icon.createWithResource(context, R.drawable.draw006e);
                Intent play2 = new Intent("mark.via.MEDIA_PLAY");
                play2.setPackage(context.getPackageName());
                PendingIntent playIntent =
                        PendingIntent.getBroadcast(context, 0, play2, flags);
                play = new RemoteAction(iconPlay, context.getString(R.string.str010c),
                        context.getString(R.string.str010c), playIntent);
            }

            Icon iconForward = Icon.createWithResource(context, R.drawable.draw003b);
            Intent forward = new Intent("mark.via.MEDIA_FASTFORWARD");
            forward.setPackage(context.getPackageName());
            PendingIntent forwardIntent =
                    PendingIntent.getBroadcast(context, 0, forward, flags);
            RemoteAction fw = new RemoteAction(iconForward, context.getString(R.string.str015a),
                    context.getString(R.string.str015a), forwardIntent);

            // The actions are handed to the system in this order: rewind, play/pause, fast
            // forward.
            ArrayList<RemoteAction> list = new ArrayList<>();
            list.add(rew);
            list.add(play);
            list.add(fw);
            b = new PictureInPictureParams.Builder().setActions(list);
        }
        PictureInPictureParams params = b.build();
        // This call replaces the activity's PiP actions, taking effect on the window as it is now
        // or the next time it enters PiP.
        ViewUtils.findActivity(context).setPictureInPictureParams(params);
    }

    public static void setPipAspectRatio(Context context, int width, int height) {
        if (!pipSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // Snapping to a listed ratio keeps odd sizes from reaching the platform. For example,
        // 500x1000 gives 0.5, and the nearest ratio is 9:16.
        int[] ratio = closestAspectRatio(width, height);
        PictureInPictureParams params = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(ratio[0], ratio[1]))
                .build();
        ViewUtils.findActivity(context).setPictureInPictureParams(params);
    }
}
