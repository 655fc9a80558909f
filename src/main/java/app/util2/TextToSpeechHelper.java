/*
 * Wraps a TextToSpeech engine in a small state machine. The constructor starts the engine, onInit
 * moves the state from initializing to ready or error, speak moves it to speaking, and the
 * progress listener or stop moves it back to ready. A request made before the engine is ready is
 * parked and replayed from onInit, and each utterance gets a fresh id so completion callbacks fire
 * only for the latest request.
 */
package app.util2;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import timber.log.Timber;

public class TextToSpeechHelper {
  private static final int STATE_ERROR = 3;
  private static final int STATE_INITIALIZING = 0;
  private static final int STATE_IS_SPEAKING = 2;
  private static final int STATE_READY = 1;
  private static final int STATE_UNAVAILABLE = 4;

  private final TextToSpeech tts;

  private float speechRate = 1f;
  private String utteranceId;
  private Runnable onDoneCallback;
  /**
   * Holds at most one request: a second speak during initialization replaces the first, whose
   * callback then never runs.
   */
  private String pendingText = null;
  private Runnable pendingCallback = null;

  private int state = STATE_INITIALIZING;

  public TextToSpeechHelper(Context context) {
    this.tts = new TextToSpeech(context, status -> onInit(status));
  }

  private void onInit(int status) {
    if (status != TextToSpeech.SUCCESS) {
      this.state = STATE_ERROR;
    } else {
      this.state = STATE_READY;
      this.applySettings();
      if (pendingText != null) {
        // The state is already READY here, so speak takes the normal path instead of parking
        // again. The pending fields are cleared afterwards in both outcomes, so on failure the
        // parked callback is dropped without running.
        speak(pendingText, pendingCallback);
      }
    }
    this.pendingText = null;
    this.pendingCallback = null;
  }

  public int getState() {
    return state;
  }

  public final void applySettings() {
    // Reapplies the stored rate, so a rate set during initialization takes effect once the engine
    // is ready.
    tts.setSpeechRate(speechRate);

    final Locale locale = Locale.getDefault();
    final int result = tts.setLanguage(locale);
    if (result == TextToSpeech.LANG_MISSING_DATA
      || result == TextToSpeech.LANG_NOT_SUPPORTED) {
      Timber.w("Language %s is not supported", DateUtils2.formatLocale(locale));
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
          // do nothing
        }

        @Override
        public void onDone(String utteranceId) {
          setState(STATE_READY);
          // The id check keeps an utterance cut off by a later QUEUE_FLUSH from running the newer
          // request's callback.
          if (onDoneCallback != null && utteranceId.equals(TextToSpeechHelper.this.utteranceId)) {
            onDoneCallback.run();
          }
        }

        @Override
        public void onError(String utteranceId) {
          // An error ends the utterance the same way completion does, so the caller's callback
          // still runs.
          setState(STATE_READY);
          if (onDoneCallback != null && utteranceId.equals(TextToSpeechHelper.this.utteranceId)) {
            onDoneCallback.run();
          }
        }
      });
    }
  }

  public void setSpeechRate(float speechRate) {
    this.speechRate = speechRate;
    if (state == STATE_READY || state == STATE_IS_SPEAKING) {
      tts.setSpeechRate(speechRate);
    }
  }

  /**
   * Returns true when speech started, or when text is null, in which case the callback runs at
   * once. Returns false when the engine failed or the request was parked.
   */
  public boolean speak(String text, Runnable callback) {
    if (text == null) {
      if (callback != null) {
        callback.run();
      }
      return true;
    }
    if (state == STATE_ERROR || state == STATE_UNAVAILABLE) {
      Timber.w("cannot speak message, state: %d", state);
      return false;
    }
    if (state == STATE_INITIALIZING) {
      this.pendingText = text;
      this.pendingCallback = callback;
      return false;
    }

    setState(STATE_IS_SPEAKING);
    this.onDoneCallback = callback;
    utteranceId = UUID.randomUUID().toString();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    } else {
      HashMap<String, String> params = new HashMap<>();
      //noinspection deprecation
      params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
      //noinspection deprecation
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }
    return true;
  }

  private void setState(int state) {
    this.state = state;
  }

  public void stop() {
    if (state == STATE_IS_SPEAKING) {
      setState(STATE_READY);
    }
    // Clearing the callback before stopping means a completion or error reported for the stopped
    // utterance finds no callback to run.
    onDoneCallback = null;
    tts.stop();
  }
}
