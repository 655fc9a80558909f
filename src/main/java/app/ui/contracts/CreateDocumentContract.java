package app.ui.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Create-document request whose intent carries the given MIME type instead of the library's
 * match-all type; the input is the suggested file name, the result the created document's Uri.
 */
public class CreateDocumentContract extends ActivityResultContracts.CreateDocument {

    public final String mimeType;

    public CreateDocumentContract(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public Intent createIntent(Context context, String input) {
        // Replaces the type the base class set on the intent; setType also clears the intent's
        // data Uri, which this request does not use.
        return super.createIntent(context, input).setType(mimeType);
    }
}
