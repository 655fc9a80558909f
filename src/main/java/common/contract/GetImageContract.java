package common.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Lets the user pick one image from any app that offers content; the result is the image's Uri,
 * or null when the pick was cancelled.
 */
public class GetImageContract extends ActivityResultContract<Void, Uri> {

    @Override
    public Intent createIntent(Context context, Void input) {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // A cancelled pick, a missing result intent, or a result with no data all give null.
        return intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
    }
}
