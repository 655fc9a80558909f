package mark.via;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Target of the download and read-aloud notifications: hands the matching v:// screen to Shell.
 */
public class Trampoline extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent() == null ? null : getIntent().getAction();
        Intent intent = new Intent(this, Shell.class);
        if ("mark.via.DOWNLOADER".equals(action)) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("v://downloader"));
        } else if ("mark.via.READ_ALOUD".equals(action)) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("v://readaloud"));
        }
        // With CLEAR_TOP and SINGLE_TOP, a Shell already at the top receives the address in
        // onNewIntent, so no second Shell is created.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
