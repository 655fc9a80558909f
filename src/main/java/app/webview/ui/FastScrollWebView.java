/*
 * Extends the platform WebView with a drawn fast-scroll thumb, extra request headers, a limit on
 * forward navigation and custom items in the text-selection menu. Touch events go to the
 * FastScrollDelegate first; it reads scroll metrics back through the host methods and draws its
 * thumb after the page content. loadUrl turns flag bits, a one-shot referer and the
 * Accept-Language string from setAcceptLanguageLocales into headers. Each selection menu passes
 * through prepareActionMode, and its hooked items call handleSelection, which reads the selected
 * text by script, hands it to the listener and closes the mode. lastUrl, kept by stopLoading and
 * reload, backs getUrl when the engine has no URL.
 */
package app.webview.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.webview.action.ActionItem;
import app.webview.action.ActionItemClickListener;
import app.fastscroll.FastScrollDelegate;
import app.webview.util.WebViewHelper;

public class FastScrollWebView extends WebView implements FastScrollDelegate.FastScrollHost {

    /**
     * Takes touch events before the page and draws the thumb. Replace it only through
     * setFastScrollDelegate, which moves the window attachment to the new delegate.
     */
    public FastScrollDelegate fastScrollDelegate;
    /**
     * Bit set read by loadUrl: bit 1 adds DNT, bit 2 adds Save-Data, bit 4 adds Sec-GPC, and bit 8
     * blanks X-Requested-With and X-Wap-Profile. For example, 5 sends DNT and Sec-GPC.
     */
    public int flags = 0;
    /**
     * Forward steps still allowed. Integer.MAX_VALUE means no limit, and 0 blocks forward
     * navigation until goBack adds steps.
     */
    public int navigationDepth = Integer.MAX_VALUE;
    public String referer = null;
    /**
     * Stays true until the next loadUrl that takes the header path, so the referer goes out with
     * one request only.
     */
    public boolean refererPending = false;
    /**
     * Written by stopLoading and reload, and returned by getUrl while the engine reports no URL.
     */
    public String lastUrl;
    public int accentColor = Color.TRANSPARENT;
    public int tabId = 0;
    /**
     * Set on a horizontal clamp in onOverScrolled and recomputed on each touch-down in
     * onTouchEvent.
     */
    public boolean overscrolled = false;
    /**
     * Finished Accept-Language header value, or null to send none.
     */
    public String acceptLanguage = null;
    /**
     * Set by pauseMedia so that resumeMedia acts only after a pause this class made.
     */
    public boolean mediaPaused = false;
    /**
     * Custom selection entries. Type 0 adds a new menu item, type 1 hides a built-in item with the
     * same title, and type 2 sends that item's click to handleSelection.
     */
    public List<ActionItem> actionItems = null;
    public ActionItemClickListener actionItemClickListener = null;
    /**
     * Mode last passed through prepareActionMode; finishActionMode closes it and clears this
     * field.
     */
    public ActionMode actionMode = null;

    public FastScrollWebView(final Context context) {

        super(context);

        // The thumb width is 4 dp converted to pixels for this display.
        fastScrollDelegate = new FastScrollDelegate.FastScrollDelegateBuilder(this)
                .setThumbWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()))
                .build();
    }

    /**
     * The scroll-metric getters expose the protected compute methods so the delegate can size and
     * place the thumb.
     */
    @Override
    public int getScrollRange() {

        return super.computeVerticalScrollRange();
    }

    @Override
    public boolean awakenScrollBars() {

        return fastScrollDelegate.awakenScrollBars();
    }

    /**
     * Calls WebView's own onTouchEvent rather than this class's override, so the event does not
     * pass through the delegate again.
     */
    @Override
    public void handleTouchEvent(MotionEvent ev) {

        super.onTouchEvent(ev);
    }

    @Override
    public int getScrollExtent() {

        return super.computeVerticalScrollExtent();
    }

    /**
     * Refuses forward navigation once navigationDepth reaches 0, even when the history has forward
     * entries.
     */
    @Override
    public boolean canGoForward() {

        return (navigationDepth > 0 && super.canGoForward());
    }

    @Override
    public int getScrollOffset() {

        return super.computeVerticalScrollOffset();
    }

    @Override
    public void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {

        // Only horizontal clamps count, and only while the view has a parent.
        if(clampedX) {

            if(getParent() != null) {

                this.overscrolled = true;
            }
        }

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void dispatchDraw(final Canvas canvas) {

        // The thumb is drawn after the children so it sits above the page.
        super.dispatchDraw(canvas);

        fastScrollDelegate.draw(canvas);
    }

    public int getAccentColor() {

        return accentColor;
    }

    public FastScrollDelegate getDelegate() {

        return getFastScrollDelegate();
    }

    @Override
    public FastScrollDelegate getFastScrollDelegate() {

        return fastScrollDelegate;
    }

    @Override
    public View getFastScrollableView() {

        return this;
    }

    public int getFlags() {

        return flags;
    }

    public String getReferer() {

        return referer;
    }

    public int getTabId() {

        return tabId;
    }

    @Override
    public String getUrl() {


        // Falls back to lastUrl only when the engine reports no URL.
        String url = super.getUrl();

        if(url != null) {

            return url;
        }

        return lastUrl;
    }

    @Override
    public void goBack() {

        // Each real step back grants one forward step, and the MAX_VALUE check stops an unlimited
        // depth from growing. After disableBackForward, going back twice allows two forward steps
        // and no third: depth runs 0, 1, 2, then 1, 0.
        if(navigationDepth < Integer.MAX_VALUE && canGoBack()) {

            navigationDepth++;
        }

        super.goBack();
    }

    @Override
    public void goForward() {

        // Uses the overridden canGoForward, so the depth drops only when that check passes.
        if(canGoForward()) {

            navigationDepth--;
        }

        super.goForward();
    }

    public void addFlags(final int flags) {

        // ORs the bits in. removeFlags clears bits, and setFlags replaces the whole set.
        this.flags = this.flags | flags;
    }

    public final void handleSelection(final ActionItem actionItem) {

        // evaluateJavascript needs KitKat, and with no listener or item there is nothing to
        // report.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || actionItemClickListener == null || actionItem == null) {

            return;
        }

        // 直接获取选中文本，然后关闭 ActionMode
        evaluateJavascript("javascript:(function(){return window.getSelection?window.getSelection().toString():window.document.getSelection?window.document.getSelection().toString():window.document.selection?window.document.selection.createRange().text:\"\"})();", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String selected) {

                String selectedText = "";

                // The result arrives JSON-encoded, so a string comes wrapped in quotes and any
                // other result leaves the text empty. For the result "a\"b" the quotes are
                // stripped and \" becomes a plain quote, giving a"b. Only the \" and \\ escapes
                // are undone.
                if(selected != null && selected.length() > 2 && selected.charAt(0) == '\"') {

                    selectedText = selected.substring(1, selected.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
                }

                // The listener receives the text before the mode is closed.
                actionItemClickListener.onActionItemClick(actionItem, selectedText);
                finishActionMode();
            }
        });

        // 兜底机制，如果 100ms 后 ActionMode 还没被回调隐藏，强制隐藏
        WeakReference<ActionMode> actionModeWeakRef = new WeakReference<>(actionMode);

        // Backup close 100 ms later, in case the script callback has not closed the mode yet. The
        // weak reference holds the mode captured at call time without keeping it alive, and
        // nothing happens once that mode has been collected.
        postDelayed(new Runnable() {
            @Override
            public void run() {

                if(actionModeWeakRef.get() == null) {

                    return;
                }

                finishActionMode();
            }
        }, 100);
    }

    public void removeFlags(final int flags) {

        this.flags = this.flags & (~flags);
    }

    public void dismissSelection() {

        finishActionMode();
    }

    public boolean isOverscrolled() {

        return overscrolled;
    }

    @Override
    public void loadUrl(final String url) {

        // Fast path: with no flags, referer or language there are no headers to add.
        if(flags == 0 && referer == null && acceptLanguage == null) {

            super.loadUrl(url);

            return;
        }

        Map<String, String> headers = new HashMap<>();

        if((flags & 1) == 1) {

            //DO NOT TRACK
            headers.put("DNT", "1");
        }

        if((flags & 2) == 2) {

            //DATA SAVER
            headers.put("Save-Data", "on");
        }

        if((flags & 4) == 4) {

            // GPC
            headers.put("Sec-GPC", "1");
        }

        if(refererPending && referer != null) {

            // URLs containing this one host path get no Referer header, but the pending flag is
            // still cleared below, so the referer is spent either way.
            if(!url.contains(".aliyundrive.net/")) {

                headers.put("Referer", referer);
            }

            refererPending = false;
        }

        if((flags & 8) == 8) {

            // Bit 8 sends both headers with empty values.
            headers.put("X-Requested-With", "");
            headers.put("X-Wap-Profile", "");
        }

        if(acceptLanguage != null) {

            headers.put("Accept-Language", acceptLanguage);
        }

        super.loadUrl(url, headers);
    }

    public void pauseMedia() {

        // Pauses every playing video and audio element and tags it with a via-data-playing
        // attribute, so resumeMedia restarts only those elements.
        WebViewHelper.evaluateScript(FastScrollWebView.this, "javascript:(function(){for(var c=document.querySelectorAll(\"video, audio\"),a,b=0;b<c.length;b++)a=c[b],a.paused||(a.pause(),a.setAttribute(\"via-data-playing\",\"true\"))})();");

        mediaPaused = true;
    }

    public final void finishActionMode() {

        // A no-op when no mode is held, so both the script callback and the delayed backup in
        // handleSelection can call it.
        if(actionMode == null) {

            return;
        }

        actionMode.finish();
        actionMode = null;
    }

    public void disableBackForward() {

        // With a depth of 0, canGoForward returns false until goBack adds steps.
        navigationDepth = 0;
    }

    @Override
    public void onAttachedToWindow() {

        super.onAttachedToWindow();
        fastScrollDelegate.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // The delegate may claim the gesture first; otherwise normal WebView interception applies.
        if(fastScrollDelegate.onInterceptTouchEvent(ev)) {

            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if(fastScrollDelegate.onTouchEvent(ev)) {

            return true;
        }

        // On each touch-down inside a parent, overscrolled becomes true only while no URL is
        // known. A later horizontal clamp in onOverScrolled can set it again.
        if(getParent() != null && ev.getAction() == MotionEvent.ACTION_DOWN) {

            if(getUrl() == null) {

                this.overscrolled = true;
            }
            else {

                this.overscrolled = false;
            }
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {

        super.onVisibilityChanged(changedView, visibility);

        if(fastScrollDelegate != null) {

            fastScrollDelegate.onVisibilityChanged(changedView, visibility);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {

        super.onWindowVisibilityChanged(visibility);

        fastScrollDelegate.onWindowVisibilityChanged(visibility);
    }

    public final ActionMode prepareActionMode(final ActionMode actionMode) {

        // Stored before any early return, so finishActionMode can close the mode even when no
        // items get added.
        this.actionMode = actionMode;

        // The items work through evaluateJavascript, so they need KitKat and JavaScript turned on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || actionMode == null || actionItems == null || actionItems.isEmpty() || !getSettings().getJavaScriptEnabled()) {

            return actionMode;
        }

        Menu menu = actionMode.getMenu();
        if(menu == null) {

            return actionMode;
        }

        boolean containsCopy = false;
        int order = 0;

        // Titles are matched case-insensitively against the framework's localized Select all and
        // Copy strings. The Select all item's order becomes the slot for added items, and a Copy
        // item marks the menu as a text-selection menu.
        for(int i = menu.size() - 1;i >= 0;i --) {

            MenuItem item = menu.getItem(i);

            String title = (item.getTitle() == null) ? null : item.getTitle().toString();

            if(title == null) {
                continue;
            }

            if(title.equalsIgnoreCase(this.getContext().getString(android.R.string.selectAll))) {
                order = item.getOrder();
            }
            else if(title.equalsIgnoreCase(this.getContext().getString(android.R.string.copy))) {
                containsCopy = true;
            }

            for(final ActionItem actionItem : actionItems) {

                // Type 0 entries are skipped here. A matching type 1 entry hides the built-in
                // item, and a matching type 2 entry makes that item call handleSelection.
                if(actionItem.getType() == 0 || !title.equalsIgnoreCase(actionItem.getTitle())) {

                    continue;
                }
                
                if(actionItem.getType() == 1) {

                    item.setVisible(false);
                }
                else if(actionItem.getType() == 2) {

                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            handleSelection(actionItem);
                            return true;
                        }
                    });
                }
            }
        }

        for(final ActionItem actionItem : actionItems) {

            // Type 0 entries become new items only when Copy was found. They are placed at the
            // Select all order, or 0 if that item was missing, and take their ids from the
            // ActionItem.
            if(!containsCopy || actionItem.getType() != 0) {

                continue;
            }

            menu.add(0, actionItem.getId(), order, actionItem.getTitle()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    handleSelection(actionItem);
                    return true;
                }
            });
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Asks the mode to recompute its placement after the menu changed; this call exists
            // from Marshmallow on.
            actionMode.invalidateContentRect();
        }

        return actionMode;
    }

    public void resumeMedia() {

        // Acts only after pauseMedia: it plays the tagged elements and removes the tag, leaving
        // media that the page paused itself untouched.
        if(mediaPaused) {

            WebViewHelper.evaluateScript(FastScrollWebView.this, "javascript:(function(){for(var c=document.querySelectorAll('video[via-data-playing=\"true\"], audio[via-data-playing=\"true\"]'),a,b=0;b<c.length;b++)a=c[b],a.play(),a.removeAttribute(\"via-data-playing\")})();");

            mediaPaused = false;
        }
    }

    public void enableBackForward() {

        // Restores unlimited forward navigation.
        navigationDepth = Integer.MAX_VALUE;
    }

    @Override
    public void reload() {

        String url = super.getUrl();

        // When the engine has no URL but lastUrl is known, loadUrl reruns the request through the
        // header logic. Otherwise the current URL is remembered if none was stored, and a normal
        // reload follows.
        if(url == null && lastUrl != null) {

            loadUrl(lastUrl);
            return;
        }

        if(lastUrl == null) {

            lastUrl = url;
        }

        super.reload();
    }

    @Override
    public WebBackForwardList restoreState(final Bundle inState) {

        // inState must be non-null, and without a COLOR entry the current accent color is kept.
        setAccentColor(inState.getInt("COLOR", accentColor));

        return super.restoreState(inState);
    }

    @Override
    public WebBackForwardList saveState(Bundle outState) {

        WebBackForwardList wbfl = super.saveState(outState);

        // COLOR is written only when the WebView actually saved its history.
        if(wbfl != null) {

            outState.putInt("COLOR", getAccentColor());
        }

        return wbfl;
    }

    public void setAccentColor(int accentColor) {

        this.accentColor = accentColor;
    }

    public void setAcceptLanguageLocales(final String acceptLanguageLocales) {

        // Null or empty input removes the header.
        if(TextUtils.isEmpty(acceptLanguageLocales)) {

            acceptLanguage = null;
            return;
        }

        // Builds the header from a comma list, appending en-US if it is missing. Each new tag
        // lowers q by 0.1, to no less than 0.1, and a region tag also adds its bare language right
        // after it. For example, "zh-CN" becomes zh-CN,en-US and gives
        // zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7.
        float q = 1.0f;

        String locales = acceptLanguageLocales;

        if(!locales.contains("en-US")) {

            locales += ",en-US";
        }

        String[] locs = locales.split(",");

        StringBuilder sb = new StringBuilder();
        Set<String> cs = new HashSet<>();
        String c;
        // Locale.ROOT keeps the decimal separator a dot whatever the device locale is.
        final Locale locale = Locale.ROOT;

        for(int i = 0;i < locs.length;i ++) {

            c = locs[i];

            // Empty entries and repeats are skipped, including a bare language that was already
            // added.
            if(c == null || c.isEmpty() || cs.contains(c)) {

                continue;
            }

            cs.add(c);
            q = Math.max(0.1f, q - 0.1f);

            sb.append(',').append(c);

            int idx = c.indexOf('-');

            String cb;

            if(idx > 0) {

                cb = c.substring(0, idx);
            }
            else {

                cb = c;
            }

            if(!c.equals(cb) && !cs.contains(cb)) {

                cs.add(cb);

                // For the first tag, the bare language takes the q that follows, so the full tag
                // carries no q value, which HTTP reads as 1.0.
                if(i == 0) {

                    sb.append(',').append(cb);
                }
                else {

                    sb.append(";q=").append(String.format(locale, "%.1f", q)).append(',').append(cb);

                    q = Math.max(0.1f, q - 0.1f);
                }
            }

            sb.append(";q=").append(String.format(locale, "%.1f", q));
        }

        if(sb.length() > 0) {

            // Drops the leading comma.
            sb.deleteCharAt(0);

            acceptLanguage = sb.toString();
        }
    }

    public void setActionItems(final List<ActionItem> actionItems) {

        this.actionItems = actionItems;
    }

    public void setFastScrollDelegate(final FastScrollDelegate newFastScrollDelegate) {
        
        if(newFastScrollDelegate == null) {

            throw new IllegalArgumentException("setNewFastScrollDelegate must NOT be NULL.");
        }

        // The old delegate is detached before the new one is attached, whether or not the view is
        // in a window.
        fastScrollDelegate.onDetachedFromWindow();
        fastScrollDelegate = newFastScrollDelegate;

        fastScrollDelegate.onAttachedToWindow();
    }

    public void setFlags(final int flags) {

        this.flags = flags;
    }

    public void setOnActionItemClickListener(final ActionItemClickListener listener) {

        actionItemClickListener = listener;
    }

    public void setReferer(final String referer) {

        // Only http or https referers are kept; any other value clears both the referer and the
        // pending flag.
        this.referer = URLUtil.isNetworkUrl(referer) ? referer : null;
        this.refererPending = (this.referer != null);
    }

    public void setTabId(final int tabId) {

        this.tabId = tabId;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {

        // Both overloads route the new mode through prepareActionMode.
        return prepareActionMode(super.startActionMode(callback, type));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {

        return prepareActionMode(super.startActionMode(callback));
    }

    @Override
    public void stopLoading() {

        String url = super.getUrl();

        // Remembers the URL before stopping so that getUrl and reload still have it.
        if(url != null) {

            this.lastUrl = url;
        }

        super.stopLoading();
    }
}
