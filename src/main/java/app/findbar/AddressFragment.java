/*
 * Shows a panel with a URL line and a row of action views. One shared click handler forwards
 * clicks to an ActionListener or moves the panel between top and bottom. The URL view is looked up
 * in onViewCreated, so setUrl and the long-press copy need the view to exist first. The inherited
 * gravity field is the shared state: toggleAlignment rewrites it through setGravity, and the
 * handle's angle follows it, 0 degrees for bottom and 180 otherwise.
 */
package app.findbar;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.ui.util.UiMessages;

import mark.viz.gp.R;

public class AddressFragment extends GravityFragment {

    public static final String TAG = AddressFragment.class.getSimpleName();

    public TextView urlView;
    public ActionListener listener;

    public interface ActionListener {
        void onClose();
        void onReload();
        void onShare();
        void onBookmark();
    }

    @Override
    public void onDestroyView() {
        // Closing the panel saves nothing: the listener is only let go.
        if (listener != null) {
            listener = null;
        }
        super.onDestroyView();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflated = inflater.inflate(R.layout.layout0003, container, false);
        return inflated;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View.OnClickListener clickListener = v -> {
            // With no listener every click is dropped, including the one on the handle that would
            // toggle the alignment.
            if (listener == null) {
                return;
            }
            int id = v.getId();
            if (id == R.id.id00ce) {
                listener.onClose();
            } else if (id == R.id.id00dc) {
                listener.onReload();
            } else if (id == R.id.id00da) {
                listener.onShare();
            } else if (id == R.id.id00c6) {
                listener.onBookmark();
            } else if (id == R.id.id007a) {
                toggleAlignment();
            }
        };
        view.findViewById(R.id.id00ce).setOnClickListener(clickListener);
        view.findViewById(R.id.id00dc).setOnClickListener(clickListener);
        view.findViewById(R.id.id00da).setOnClickListener(clickListener);
        view.findViewById(R.id.id00c6).setOnClickListener(clickListener);
        view.findViewById(R.id.id007a).setOnClickListener(clickListener);
        View handle = view.findViewById(R.id.id007a);
        // Uses the same rule that toggleAlignment animates to, so the handle matches the current
        // gravity before any toggle.
        handle.setRotation((gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? 0.0f : 180.0f);
        urlView = view.findViewById(R.id.id00cc);

        urlView.setOnLongClickListener(v -> copyUrl(v));
    }

    private boolean copyUrl(View v) {
        String url = urlView.getText().toString();
        if (!url.isEmpty()) {
            UiMessages.copyWithMessageRes(requireContext(), url, R.string.str03a9);
        }
        // Returns true even when the text is empty and nothing is copied, so the long press is
        // always consumed.
        return true;
    }

    public final void toggleAlignment() {
        int toggled;
        // Gravity.TOP (0x30) and Gravity.BOTTOM (0x50) share a bit, so each is tested by its full
        // mask. Example: TOP|CENTER_HORIZONTAL (0x31) clears 0x30 to 0x01 and becomes 0x51, which
        // is BOTTOM|CENTER_HORIZONTAL. The other branch maps 0x51 back to 0x31, and a gravity with
        // neither is passed through unchanged.
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            toggled = (gravity & ~Gravity.TOP) | Gravity.BOTTOM;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            toggled = (gravity & ~Gravity.BOTTOM) | Gravity.TOP;
        } else {
            toggled = gravity;
        }
        setGravity(toggled);
        // The gravity change is kept even without a view; only the 240 ms handle animation is
        // skipped.
        if (getView() == null) {
            return;
        }
        View handle = getView().findViewById(R.id.id007a);
        ViewCompat.animate(handle).rotation((toggled & Gravity.BOTTOM) == Gravity.BOTTOM ? 0.0f : 180.0f).setDuration(240L).start();
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        // Null and empty both clear the text.
        if (url != null && !url.isEmpty()) {
            urlView.setText(url);
        } else {
            urlView.setText(null);
        }
    }
}
