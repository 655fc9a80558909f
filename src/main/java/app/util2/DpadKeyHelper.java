package app.util2;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import c.i.d.l_2;

import app.ui.util.RomDetector;
import app.ui.util.ViewUtils;

import java.util.List;

public class DpadKeyHelper {

  public static void attachDpadListener(l_2 fragment) {
    if (fragment == null || fragment.Z2() == null) {
      return;
    }
    // Handles only key-down events so each D-pad press moves focus once; other keys fall through
    // to default handling.
    fragment.Z2().setOnKeyListener((v, keyCode, event) -> {
      if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          final List<Fragment> fragments = fragment.z0().r0();
          if (fragments.isEmpty()) return false;
          ViewGroup container = null;
          for (Fragment item : fragments) {
            // Focus moves inside the first child fragment for which q1() is true; if none
            // qualifies the event is not consumed.
            if (item.q1()) {
              container = (ViewGroup) item.c1();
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
    // Enabled by the feature flag on every device except Huawei ones running HarmonyOS or EMUI.
    return !DeviceInfo.isHuawei() ||
      (!RomDetector.isHarmonyOs() && !RomDetector.isEmui());
  }
}
