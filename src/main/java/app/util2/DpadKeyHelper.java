/*
 * Adds arrow-key focus navigation to dialog fragments and decides whether to offer it.
 * attachDpadListener must run after the dialog exists, since it does nothing while getDialog() is
 * null. isEligible requires the feature flag and, on the Huawei channel, a ROM that is neither
 * HarmonyOS nor EMUI.
 */
package app.util2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.DialogFragment;

import app.ui.util.RomDetector;
import app.ui.util.ViewUtils;

import java.util.List;

public class DpadKeyHelper {

  public static void attachDpadListener(DialogFragment fragment) {
    if (fragment == null || fragment.getDialog() == null) {
      return;
    }
    fragment.getDialog().setOnKeyListener((v, keyCode, event) -> {
      // Only key-down events are handled, so each press moves focus once and key-up events pass
      // through.
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          final List<Fragment> fragments = fragment.getChildFragmentManager().getFragments();
          // Returning false lets the dialog's default key handling run.
          if (fragments.isEmpty()) return false;
          ViewGroup container = null;
          for (Fragment item : fragments) {
            // Focus moves inside the first child fragment for which isVisible() is true; if none
            // qualifies the event is not consumed.
            if (item.isVisible()) {
              container = (ViewGroup) item.getView();
              break;
            }
          }
          if (container == null) {
            return false;
          } else {
            return ViewUtils.moveFocus(container, keyCode);
          }
        default:
          return false;
      }
    });
  }

  public static boolean isEligible(Context context) {
    final boolean value = FeatureFlags.isEnabled(context);
    if (!value) return false;
    return !AppChannels.isHuawei() ||
      (!RomDetector.isHarmonyOs() && !RomDetector.isEmui());
  }
}
