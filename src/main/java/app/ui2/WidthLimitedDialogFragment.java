/*
 * A DialogFragment without a title whose window, on every resume, is centred and capped in width
 * at min(384 dp, smallest screen side − 72 dp). It goes full screen when DpadKeyHelper.isEligible,
 * and applies BlurEffects.applyWindowBlur with getSoftInputMode(), which subclasses can override.
 */
package app.ui2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import androidx.fragment.app.DialogFragment;

import app.ui.util.ViewUtils;
import app.util2.BlurEffects;
import app.util2.DpadKeyHelper;
import app.util2.SystemBarUtils;

import mark.viz.gp.R;

public class WidthLimitedDialogFragment extends DialogFragment {
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Style 1 is STYLE_NO_TITLE.
		setStyle(1, R.style.style000f);
	}

	public int getSoftInputMode() {
		return 1;
	}

	/**
	 * Dismisses without failing when the state is already saved; does nothing once detached.
	 */
	public void dismissSafely() {
		if (isAdded()) {
			dismissAllowingStateLoss();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Dialog d = getDialog();
		if (d != null) {
			Window w = d.getWindow();
			if (w != null) {
				int max = ViewUtils.dpToPx(requireContext(), 384);
				int screenWidth = ViewUtils.getScreenMinSize(requireContext());
				int min = screenWidth - ViewUtils.dpToPx(requireContext(), 72); // 36dp margin on each side
				// Example at 2 px per dp: a 360 dp side gives min(768, 720 − 144) = 576 px; a 600
				// dp side gives min(768, 1056) = 768 px.
				int real = Math.min(max, min);
				WindowManager.LayoutParams attributes = w.getAttributes();
				attributes.width = real;
				attributes.gravity = Gravity.CENTER;
				w.setAttributes(attributes);
				if (DpadKeyHelper.isEligible(requireContext())) {
					SystemBarUtils.setFullScreen(w, true);
				}
				BlurEffects.applyWindowBlur(w, getSoftInputMode());
			}
		}
	}
}
