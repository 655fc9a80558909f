/*
 * Exposes each ClickableSpan in a TextView's text as its own virtual accessibility node, so touch
 * exploration and screen readers can focus and activate single links. A node's virtual view id is
 * the start offset of its span: getVisibleVirtualViews lists these offsets, getVirtualViewAt maps
 * a touch point to one, and the populate and action callbacks find the span again through
 * getSpanAt. Node bounds come from getSpanBounds, measured on the TextView's current layout.
 * Because ids are text offsets, an id taken before the text changes may lead to another span or
 * none.
 */
package app.util2;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.List;
import timber.log.Timber;

public class LinkAccessibilityHelper extends ExploreByTouchHelper {
    public final TextView textView;
    public final Context context;
    /**
     * When non-null, this string is set as each node's view id resource name, not as its spoken
     * description.
     */
    public final String contentDescription;
    /**
     * Shared by every onPopulateNodeForVirtualView call and overwritten each time.
     */
    public final Rect bounds = new Rect();

    public LinkAccessibilityHelper(TextView textView, Context context, String contentDescription) {
        super(textView);
        this.textView = textView;
        this.context = context;
        this.contentDescription = contentDescription;
    }

    /**
     * Describes the virtual view whose id virtualViewId is a span start offset, as listed by getVisibleVirtualViews().
     */
    @Override
    public void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat info) {
        if (contentDescription != null) {
            info.setViewIdResourceName(contentDescription);
        }

        // If not exactly one span covers the offset, getSpanAt gives null and the node falls back
        // to the whole text.
        ClickableSpan clickableSpan = getSpanAt(virtualViewId);
        CharSequence text;
        if (clickableSpan != null) {
            text = getSpanText(clickableSpan).toString();
        } else {
            Timber.e("LinkSpan is null for offset: %s", virtualViewId);
            text = textView.getText();
        }
        info.setContentDescription(text);
        info.setFocusable(true);
        info.setClickable(true);
        getSpanBounds(clickableSpan, bounds);

        // An empty box, for example before the TextView has a layout, becomes a 1x1 box at the
        // origin so the node still has bounds.
        if (bounds.isEmpty()) {
            Timber.e("LinkSpan bounds is empty for: %s", virtualViewId);
            bounds.set(0,0,1,1);
        }

        info.setBoundsInParent(bounds);
        info.addAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Override
    public boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle bundle) {
        // Only clicks are performed here; any other action reports false.
        switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
                ClickableSpan clickableSpan = getSpanAt(virtualViewId);
                if (clickableSpan != null) {
                    clickableSpan.onClick(textView);
                    return true;
                }
                Timber.e("LinkSpan is null for offset: %s", virtualViewId);
                return false;
        }
        return false;
    }

    @Override
    public void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        ClickableSpan clickableSpan = getSpanAt(virtualViewId);
        String text;

        if (clickableSpan != null) {
            text = getSpanText(clickableSpan).toString() + "link.";
        } else {
            text = textView.getText().toString();
            Timber.e("LinkSpan is null for offset: %s", virtualViewId);
        }

        event.setContentDescription(text);
    }

    @Override
    public void getVisibleVirtualViews(List<Integer> list) {
        // Text that is not Spanned yields no virtual views.
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            for (ClickableSpan clickableSpan : ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class)) {
                list.add(((Spanned) text).getSpanStart(clickableSpan));
            }
        }
    }

    /**
     * The virtual view under a touch point is the span start offset of the single link there, as
     * in getSpanAt().
     */
    @Override
    public int getVirtualViewAt(float x, float y) {
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            // The touch point becomes the nearest character offset, which must fall inside exactly
            // one link to give an id.
            int offset = textView.getOffsetForPosition(x, y);
            ClickableSpan clickableSpan = getSpanAt(offset);
            if (clickableSpan != null) {
                return ((Spanned) text).getSpanStart(clickableSpan);
            }
        }
        return INVALID_ID;
    }

    @Nullable
    public final ClickableSpan getSpanAt(int offset) {
        CharSequence text = textView.getText();

        if (text instanceof Spanned) {
            ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
            // Zero spans, or two spans meeting at this offset, both give null.
            if (links.length == 1) {
                return links[0];
            }
        }

        return null;
    }

    public final CharSequence getSpanText(ClickableSpan span) {
        CharSequence text = textView.getText();
        if (text instanceof Spanned) {
            return ((Spanned) text).subSequence(((Spanned) text).getSpanStart(span),
                    ((Spanned) text).getSpanEnd(span));
        }
        return text;
    }

    public final Rect getSpanBounds(ClickableSpan span, Rect bounds) {
        CharSequence text = textView.getText();
        // Cleared first so the result stays empty when the text is not Spanned or there is no
        // layout yet.
        bounds.setEmpty();

        if (text instanceof Spanned) {
            Layout layout = textView.getLayout();
            if (layout != null) {
                int start = ((Spanned) text).getSpanStart(span);
                int end = ((Spanned) text).getSpanEnd(span);

                float left = layout.getPrimaryHorizontal(start);
                float right = layout.getPrimaryHorizontal(end);

                int lineStart = layout.getLineForOffset(start);
                int lineEnd = layout.getLineForOffset(end);
                // Starts from the full box of the span's first line, then narrows its left or
                // right edge below.
                layout.getLineBounds(lineStart, bounds);

                // On one line the box runs between the two x positions in either order, so
                // right-to-left text works too: left 120.7 and right 40.2 give left 40 and right
                // 120.
                if (lineEnd == lineStart) {
                    bounds.left = (int)Math.min(left, right);
                    bounds.right = (int)Math.max(left, right);
                } else {
                    // A span that wraps keeps only its first line: in left-to-right text from the
                    // span start to the line's right edge, otherwise from the line's left edge to
                    // the span start.
                    int dir = layout.getParagraphDirection(lineStart);
                    if (dir == Layout.DIR_LEFT_TO_RIGHT) {
                        bounds.left = (int)left;
                    } else {
                        bounds.right = (int)left;
                    }
                }

                // Layout coordinates are moved by the padding into the view's own coordinates.
                bounds.offset(textView.getTotalPaddingLeft(), textView.getTotalPaddingTop());
            }
        }

        return bounds;
    }
}
