/*
 * Binds a list of download tasks to RecyclerView rows, each showing an icon, a name, a status
 * line, a progress bar, an action button and a selection checkbox. A full bind derives every view
 * from the task's status, sizes and speed, while a partial bind takes integer payload flags, 1 for
 * status and progress and 2 for the icon, and updates only those views. For tasks whose MIME type
 * maps to the APK, image or video icon, a thumbnail is loaded on an IO thread, stored in iconCache
 * by task ID and applied on the main thread through a payload-2 change. The owner supplies click,
 * long-click and selection callbacks through setters.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.PerViewClickListener;
import download.task.DownloadTask;
import download.task.StatusCodes;
import app.ui.list.BaseAdapter2.OnItemClickListener;
import app.ui.list.BaseAdapter2.OnItemLongClickListener;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.ResourceUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.ui2.RoundedBitmapDrawable;
import app.util2.SizeFormatter;
import app.util2.ThumbnailLoader;

import androidx.core.util.Pair;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

import mark.viz.gp.R;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    /**
     * Cache for image thumbnails keyed by download task ID.
     */
    public final HashMap<Long, FileIconState> iconCache = new HashMap<>();
    /**
     * The adapter keeps the caller's list itself, not a copy, so changes the caller makes appear
     * on the next bind or count and must be reported through the notify methods.
     */
    public final List<DownloadTask> items;

    /**
     * Receives action-button taps with the task itself, unlike clickListener, which receives row
     * taps by position.
     */
    public ItemClickListener itemClickListener = null;
    public DownloadListAdapter.SelectionChecker selectionChecker = null;
    public OnItemClickListener clickListener = null;
    public OnItemLongClickListener longClickListener = null;
    /**
     * Read only while binding, so a change shows as rows are rebound.
     */
    public boolean selectionMode = false;

    public DownloadListAdapter(List<DownloadTask> items) {
        this.items = items;
    }

    /**
     * Returns false when no listener is set, so the long press is not consumed.
     */
    private boolean handleLongClick(ViewHolder holder, View v) {
        OnItemLongClickListener listener = longClickListener;
        // holder.getAdapterPosition() gives the holder's current adapter position, not the one it was bound with.
        return listener != null && listener.onItemLongClick(v, holder.getAdapterPosition());
    }

    /**
     * Runs on the IO thread from loadIconAsync. The image-type resource gets a clipped thumbnail,
     * the video-type one an unclipped thumbnail and the APK type the package icon; any other
     * resource leaves the drawable null. The entry is keyed by task ID because rows may move
     * before the load ends.
     */
    private Pair<Long, FileIconState> buildIconEntry(int iconRes, Context context, DownloadTask item) {
        Drawable icon = null;
        if (iconRes == R.drawable.draw0044 || iconRes == R.drawable.draw0046) {
            icon = loadImageThumbnail(context, item.getFileUri(), iconRes == R.drawable.draw0044);
        } else if (iconRes == R.drawable.draw0040) {
            icon = loadUriThumbnail(context, item.getFileUri());
        }

        FileIconState state = new FileIconState(iconRes, icon);
        return new Pair<>(item.getId(), state);
    }

    /**
     * Runs on the main thread. The position is looked up again by ID; if the task is gone (-1),
     * the result is dropped and nothing is cached. Otherwise the entry replaces the placeholder
     * and payload 2 rebinds only the icon.
     */
    private void applyIconEntry(final Pair<Long, FileIconState> data) {
        int position = findPositionById(data.first);
        if (position >= 0) {
            iconCache.put(data.first, data.second);
            notifyItemChanged(position, 2);
        }
    }

    /**
     * Remaining bytes divided by the per-second speed give seconds, and the unit is then picked by
     * size. Example: total 10,000,000, downloaded 4,000,000 and speed 50,000 give 120 s; that is
     * over 60, so 2 minutes are shown. An unknown total, a speed of 0 or less, or more than 12
     * whole hours all give str010f.
     */
    public final String formatRemainingTime(Context context, DownloadTask item) {
        if (item.getTotalSize() <= 0 || item.getSpeed() <= 0) {
            return context.getString(R.string.str010f);
        }

        int time = (int) ((item.getTotalSize() - item.getDownloadedSize()) / item.getSpeed());
        // time within 1 minute
        if (time <= 60) {
            return context.getResources().getQuantityString(R.plurals.plurals0005, time, time);
        }
        // time within 2 hours
        int minutes = time / 60;
        if (minutes <= 120) {
            return context.getResources().getQuantityString(R.plurals.plurals0003, minutes, minutes);
        }
        // Hours are truncated, so 150 minutes give 2.
        int hours = minutes / 60;
        // time within 12 hours
        if (hours <= 12) {
            return context.getResources().getQuantityString(R.plurals.plurals0001, hours, hours);
        }

        // time beyond 12 hours
        return context.getString(R.string.str010f);
    }

    public final String formatSize(long size) {
        return SizeFormatter.format(size);
    }

    /**
     * A null or empty name gives str0110; otherwise the name is formatted into str0111.
     */
    public String describeFileName(Context context, String fileName) {
        return fileName == null || fileName.isEmpty() ? context.getString(R.string.str0110)
                : context.getString(R.string.str0111, fileName);
    }

    /**
     * Returns null when no APK icon is found; otherwise the bounds are set to a 24 dp square to
     * match the image thumbnails.
     */
    public final Drawable loadUriThumbnail(Context context, android.net.Uri uri) {
        Drawable original = ThumbnailLoader.getApkIcon(context, uri);

        if (original != null) {
            int size = ViewUtils.dpToPx(context, 24);
            original.setBounds(0, 0, size, size);
        }

        return original;
    }

    /**
     * Checks run in order and the first match wins. For example, "application/pdf" gives draw0043,
     * "application/x-zip-compressed" gives draw0041, and a type containing "document" takes
     * draw0043 before the zip check is reached. Null, empty or unmatched types get draw0045.
     */
    public final int iconForMimeType(String mime) {
        if (mime == null || mime.isEmpty())
            return R.drawable.draw0045;
        else if (mime.startsWith("audio/"))
            return R.drawable.draw0042;
        else if (mime.startsWith("video/"))
            return R.drawable.draw0046;
        else if (mime.startsWith("image/"))
            return R.drawable.draw0044;
        else if ("application/vnd.android.package-archive".equals(mime))
            return R.drawable.draw0040;
        else if (mime.startsWith("text/") || mime.contains("document") || "application/pdf".equals(mime))
            return R.drawable.draw0043;
        else if (mime.contains("zip") || mime.contains("compress"))
            return R.drawable.draw0041;
        return R.drawable.draw0045;
    }

    /**
     * SRC_IN keeps the icon's alpha shape and replaces its colors with the theme color resolved
     * from attr0023.
     */
    public final Drawable getTintedIcon(Context context, int iconRes) {
        Drawable icon = ResourceUtils.getDrawable(context, iconRes);

        int accentColor = ThemeUtils.resolveThemeData(context, R.attr.attr0023);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        return icon;
    }

    /**
     * Requests a 24 dp square bitmap and wraps it with 2 dp rounded corners. It returns null when
     * no bitmap is produced, and buildIconEntry then stores an entry with no drawable.
     */
    public final Drawable loadImageThumbnail(Context context, android.net.Uri fileUri, boolean clipped) {
        int thumbnailSize = ViewUtils.dpToPx(context, 24);
        Bitmap bitmap = ThumbnailLoader.loadThumbnail(context, fileUri, thumbnailSize, thumbnailSize, clipped);
        if (bitmap != null) {
            return new RoundedBitmapDrawable(bitmap, ViewUtils.dpToPx(context, 2));
        }
        return null;
    }

    /**
     * Out-of-range indices, including the -1 that RecyclerView reports for a holder with no
     * position, return null instead of throwing.
     */
    public DownloadTask getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    /**
     * A cached entry wins: its loaded drawable if it has one, otherwise the tinted resource icon.
     * On a miss, an informational task with the APK, image or video icon first gets a placeholder
     * entry, so later binds hit the cache and do not start a second load; the tinted icon is
     * returned while the load runs. Other tasks are not cached here and are resolved again on each
     * bind.
     */
    public final Drawable resolveIcon(Context context, DownloadTask item) {
        FileIconState entry = iconCache.get(item.getId());
        if (entry != null) {
            return entry.hasDrawable() ? entry.getDrawable() : getTintedIcon(context, entry.getIconRes());
        }

        int iconRes = iconForMimeType(item.getMimeType());

        if (StatusCodes.isInformational(item.getStatus()) && (iconRes == R.drawable.draw0040 || iconRes == R.drawable.draw0044 || iconRes == R.drawable.draw0046)) {
            FileIconState state = new FileIconState(iconRes);
            iconCache.put(item.getId(), state);
            loadIconAsync(context, item, iconRes);
        }

        return getTintedIcon(context, iconRes);
    }

    /**
     * Progress uses a 0 to 1000 scale and is given only for waiting tasks; -1 tells the binder to
     * hide the bar. Example: 250 of 1000 bytes gives 250, and an unknown total gives 1000.
     * Multiplying by 1000L before dividing keeps the result in long arithmetic.
     */
    public final int getProgressValue(Context context, DownloadTask item) {
        if (StatusCodes.isWaiting(item.getStatus())) {
            return item.getTotalSize() <= 0 ? 1000 : (int) (item.getDownloadedSize() * 1000L / item.getTotalSize());
        }

        return -1;
    }

    /**
     * Waiting and code-80 tasks get a downloaded-size text, with the total when it is known. Code
     * 80 and code 95 then end with fixed suffix strings, while other waiting tasks add the speed
     * and, when the total is known, the remaining time. Informational tasks show a size,
     * successful ones their message through describeFileName, and any other status gets null,
     * which a TextView shows as empty.
     */
    public final String buildStatusText(Context context, DownloadTask item) {
        int status = item.getStatus();
        String downloadedSize;

        if (StatusCodes.isWaiting(status) || StatusCodes.isCode80(status)) {
            if (item.getTotalSize() <= 0) {
                downloadedSize = context.getString(R.string.str011c, formatSize(item.getDownloadedSize()));
            } else {
                downloadedSize = context.getString(R.string.str011b, formatSize(item.getDownloadedSize()), formatSize(item.getTotalSize()));
            }

            if (StatusCodes.isCode80(status)) {
                return context.getString(R.string.str011f, downloadedSize, context.getString(R.string.str0121));
            }

            if (StatusCodes.isCode95(status)) {
                return context.getString(R.string.str011f, downloadedSize, context.getString(R.string.str0122));
            }

            String speed;
            // A negative speed selects str0120 instead of a rate.
            if (item.getSpeed() < 0) {
                speed = context.getString(R.string.str0120);
            } else {
                speed = formatSize(item.getSpeed()) + "/s";
            }
            if (item.getTotalSize() > 0) {
                return context.getString(R.string.str011e, downloadedSize, speed, formatRemainingTime(context, item));
            }
            return context.getString(R.string.str011d, downloadedSize, speed);
        }

        if (StatusCodes.isInformational(status)) {
            // Taking the larger value still gives a real figure when the total is unknown.
            return SizeFormatter.format(Math.max(item.getDownloadedSize(), item.getTotalSize()));
        }
        if (StatusCodes.isSuccess(status)) {
            return describeFileName(context, item.getMessage());
        }
        return null;
    }

    /**
     * Falls back to the URL when the task has no name.
     */
    public final String getDisplayName(Context context, DownloadTask item) {
        return StringUtils.isEmpty(item.getName()) ? item.getUrl() : item.getName();
    }

    /**
     * 绑定数据到 ViewHolder
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SystemClock.elapsedRealtime();

        Context context = holder.itemView.getContext();
        DownloadTask item = getItem(position);

        holder.iconView.setImageDrawable(resolveIcon(context, item));
        holder.nameView.setText(getDisplayName(context, item));

        holder.statusView.setText(buildStatusText(context, item));

        int status = item.getStatus();
        // Waiting tasks show draw0032 with str010c, and other non-informational tasks show
        // draw0033 with str010d.
        boolean isPlaying = StatusCodes.isWaiting(status);

        if (!StatusCodes.isInformational(status)) {
            holder.actionButton.setImageResource(isPlaying ? R.drawable.draw0032 : R.drawable.draw0033);
            holder.actionButton.setEnabled(!selectionMode);
            holder.actionButton.setContentDescription(context.getString(isPlaying ? R.string.str010c : R.string.str010d));

            // The listener is replaced on every bind because holders are recycled across tasks.
            // The position is read at tap time, since the bind-time position can go stale, and a
            // holder with no position passes a null task to itemClickListener. Taps are throttled
            // by PerViewClickListener, constructed with 500.
            holder.actionButton.setOnClickListener(new PerViewClickListener(500) {
                @Override
                public void onThrottledClick(View v) {
                    if (itemClickListener != null) {
                        int position = holder.getAdapterPosition();
                        itemClickListener.onItemClick(v, getItem(position));
                    }
                }
            });

            holder.actionButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        } else {
            holder.actionButton.setVisibility(View.GONE);
        }

        int progressValue = getProgressValue(context, item);
        if (progressValue >= 0) {
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setProgress(progressValue);
        } else {
            holder.progressView.setVisibility(View.GONE);
        }

        if (selectionMode) {
            // The checker receives the bind-time position together with the task.
            holder.checkBox.setChecked(selectionChecker != null && selectionChecker.isSelected(position, item));
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Row click
        holder.itemView.setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // As with the action button, the position is read at tap time and is -1 for a
                // holder with no position.
                OnItemClickListener lst = clickListener;
                if (lst != null) {
                    int position = holder.getAdapterPosition();
                    lst.onItemClick(v, position);
                }
            }
        });
        // Row long-click
        holder.itemView.setOnLongClickListener((v) -> handleLongClick(holder, v));
    }

    /**
     * Payloads from notifyItemChanged arrive here, and an empty list means a full rebind. Integer
     * payloads are OR-ed together, so [1, 2] gives mask 3 and updates both parts; non-Integer
     * payloads are ignored, and a mask of 0 does nothing.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }

        // Partial binding with bitmask payload (supports combined flags)
        int mask = 0;
        for (Object p : payloads) {
            if (p instanceof Integer) {
                mask |= (Integer) p;
            }
        }
        if (mask == 0) return;

        SystemClock.elapsedRealtime();

        Context context = holder.itemView.getContext();
        // Unlike the full bind, this indexes the list directly, so the position must be in range.
        DownloadTask item = items.get(position);

        // Status + Progress (including size/speed)
        if ((mask & 1) != 0) {
            int status = item.getStatus();
            // Only waiting tasks are refreshed here; the button and bar visibility change only on
            // a full bind.
            if (StatusCodes.isWaiting(status)) {
                holder.statusView.setText(buildStatusText(context, item));
                holder.progressView.setProgress(getProgressValue(context, item));
            }
        }

        // Thumbnail (small)
        if ((mask & 2) != 0) {
            // After applyIconEntry this hits the cache and shows the loaded thumbnail.
            holder.iconView.setImageDrawable(resolveIcon(context, item));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout001a, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Linear scan over all rows. It returns -1 when the ID is absent, for example when the task
     * was removed during an icon load.
     */
    public final int findPositionById(long id) {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            DownloadTask item = getItem(i);
            if (item.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Builds the entry on an IO thread and delivers it on the main thread. The filter turns an
     * entry without a drawable into an empty result, so the placeholder stays and the tinted icon
     * keeps showing; an error also ends the chain with no change. iconFlag is the resource ID
     * chosen by iconForMimeType.
     */
    public final void loadIconAsync(final Context context, final DownloadTask item, final int iconFlag) {
        Single
                .fromCallable(() -> buildIconEntry(iconFlag, context, item))
                .filter(data -> data.second.hasDrawable())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::applyIconEntry,
                        e -> {
                        }
                );

    }

    public void setSelectionChecker(SelectionChecker checker) {
        this.selectionChecker = checker;
    }

    public void setSelectionMode(boolean enabled) {
        this.selectionMode = enabled;
    }


    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(View v, DownloadTask task);
    }

    public interface SelectionChecker {
        boolean isSelected(int position, DownloadTask task);
    }

    /**
     * Looks up the row's views once per holder and gives each holder its own progress drawable, so
     * the rows do not share drawable state.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        public TextView nameView;
        public ProgressBar progressView;
        public TextView statusView;
        public ImageView actionButton;
        public CheckBox checkBox;

        public ViewHolder(final View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.id0066);
            nameView = (TextView) itemView.findViewById(R.id.id00d1);
            progressView = (ProgressBar) itemView.findViewById(R.id.id008a);
            statusView = (TextView) itemView.findViewById(R.id.id00dd);
            actionButton = (ImageView) itemView.findViewById(R.id.id006f);
            checkBox = (CheckBox) itemView.findViewById(R.id.id0034);

            TextStyles.refreshTypeface(nameView);
            TextStyles.refreshTypeface(statusView);

            progressView.setProgressDrawable(createProgressDrawable(itemView.getContext()));
        }

        /**
         * Builds a two-layer bar: a rounded solid background, and a left-to-right gradient wrapped
         * in a ClipDrawable. The background and progress IDs let ProgressBar find the layers, and
         * ProgressBar sets the clip layer's level so the gradient shows from the left in
         * proportion to progress.
         */
        public static Drawable createProgressDrawable(Context context) {
            int bgColor = ResourceUtils.getColor(context, R.color.color0012);
            int startColor = ThemeDrawables.getSecondaryColor(context);
            int endColor = ThemeDrawables.getBorderColor(context);
            int cornerRadius = ViewUtils.dpToPx(context, 2);

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(bgColor);
            bg.setCornerRadius(cornerRadius);

            GradientDrawable progress = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{startColor, endColor});
            progress.setCornerRadius(cornerRadius);

            Drawable[] layers = new Drawable[]{
                    bg,
                    new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL)
            };

            LayerDrawable drawable = new LayerDrawable(layers);

            drawable.setId(0, android.R.id.background);
            drawable.setId(1, android.R.id.progress);

            return drawable;
        }
    }
}
