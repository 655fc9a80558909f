package lib.ui.kit.contract;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Lets the user pick one image; the result is its content uri, or null when nothing was picked.
 */
public class PickImageContract extends ActivityResultContract<Void, Uri> {

    @Override
    public Intent createIntent(Context context, Void input) {
        // CATEGORY_OPENABLE restricts the choice to documents that can be opened as streams, so
        // the returned uri can be read through a ContentResolver.
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        return intent == null || resultCode != android.app.Activity.RESULT_OK ? null : intent.getData();
    }
}
