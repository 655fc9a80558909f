/*
 * Sets a speed on the read-aloud dialog's seek bar, reloads the settings to read back what was
 * stored, then builds a fresh manager and checks the rate handed to the TextToSpeech engine:
 * progress 5 is stored as 1.5, read back through getLineSpacing, and reaches the engine as rate
 * 150.
 */
package app.text.chunk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import app.flags.ReaderSettings;
import inject.AppComponent2;
import mark.via.Shell;
import mark.viz.gp.R;

/** The speech rate chosen on the read-aloud dialog's speed bar is the rate a later reading speaks at. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudRateTest {

    @Test
    public void rateSetOnDialogIsUsedBySpeechAfterReload() {
        ReaderSettings settings = AppComponent2.getReaderSettings();
        settings.setAgreementState(1);
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        ReadAloudDialog dialog = ReadAloudDialog.newInstance();
        dialog.show(shell.getSupportFragmentManager(), "readaloud");
        shadowOf(Looper.getMainLooper()).idle();

        SeekBar bar = dialog.requireView().findViewById(R.id.id009a);
        bar.setProgress(5);
        // setProgress from code is not a touch, so the stop-tracking callback, where the value is
        // expected to be saved, is called directly.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

        // Reloading reads the setting back from storage, so the assertion checks the stored value
        // rather than the in-memory one.
        settings.reload();
        assertEquals(1.5f, settings.getLineSpacing(), 0f);

        // A later process: a fresh queue and engine, which speak at the stored rate.
        ReadAloudManager.instance = null;
        // With instance cleared, this creates a new manager and a new engine, as a later process
        // would.
        ReadAloudManager.getInstance(shell);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Reads the engine's private parameter bundle by reflection; the rate 1.5 appears there as
        // 150.
        android.os.Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }
}
