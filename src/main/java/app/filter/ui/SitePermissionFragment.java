/*
 * Shows, as the first page of the site settings dialog, the scripts the store returns for the page
 * URL as rows with enable checkboxes, with a title naming the host and a placeholder for an empty
 * list. The view tree is built in code in onCreateView, while the adapter, click handlers and
 * observers are attached in onViewCreated, so rows appear only once the shared
 * SiteSettingsViewModel publishes sites. That view model comes from the parent fragment in
 * onCreate and carries state both ways. Checkbox changes are written through it to the store, and
 * a row click selects the script and switches the dialog to its second page. Changes to the
 * enabled flag are copied back onto the matching row.
 */
package app.filter.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.fragment.ReloadableFragment;
import app.util2.ViewStyles;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import app.script.model.ScriptMeta;
import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder;
import app.ui.itemlist.CheckableItemView;
import app.ui.list.BaseAdapter2;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.browser.url.UrlHelper;

import mark.via.common.widget.SizedLinearLayoutManager;
import mark.viz.gp.R;

public class SitePermissionFragment extends ReloadableFragment {
    public RecyclerView recyclerView;
    public ImageView clearButton;
    public TextView titleView;
    public TextView emptyView;
    /**
     * Created in onViewCreated rather than with the views, so it is null between onCreateView and
     * onViewCreated.
     */
    public BaseAdapter2<ScriptMeta> adapter;
    /**
     * Requested from the parent fragment, so it is the same instance SiteSettingsFragment owns; it
     * stays null when there is no parent fragment.
     */
    public SiteSettingsViewModel viewModel;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Generated ids let the title, clear button and list refer to one another in their
        // relative layout rules; each referenced view receives its id through setId.
        int titleId = ViewUtils.loadContainerId();
        int clearId = ViewUtils.loadContainerId();
        titleView = new ViewAnchor<>(new TextView(requireContext()),
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT))
                .setId(titleId)
                .setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setRules(4, clearId)
                .apply(v -> styleTitle(v))
                .getView();
        clearButton = new ViewAnchor<>(new ImageView(requireContext()),
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT))
                .setId(clearId)
                .setWidthUnit(TypedValue.COMPLEX_UNIT_DIP, 48)
                .setBackgroundDrawable(ResourceUtils.getDrawable(requireContext(), R.drawable.draw000e))
                .setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 13)
                .setCenter(View.GONE)
                .setRules(16, titleId)
                .setRules(128, titleId)
                .apply(v -> styleClearButton(v))
                .getView();
        // The list and the empty placeholder take the same rule against the title, so they share
        // one position and updateList shows only one of them at a time.
        recyclerView = new ViewAnchor<>(new RecyclerView(requireContext()),
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT))
                .setRules(32, titleId)
                .apply(v -> configureRecyclerView(v))
                .getView();
        emptyView = new ViewAnchor<>(new TextView(requireContext()),
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT))
                .setHeightUnit(TypedValue.COMPLEX_UNIT_DIP, 100)
                .setRules(32, titleId)
                .apply(v -> styleEmptyView(v))
                .getView();
        RelativeLayout rootView = new ViewAnchor<>(new RelativeLayout(requireContext()),
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT))
                .getView();
        rootView.addView(titleView);
        rootView.addView(clearButton);
        rootView.addView(recyclerView);
        rootView.addView(emptyView);
        return rootView;
    }

    private void styleTitle(TextView titleView) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ThemeDrawables.getLargeSize(requireContext()));
        titleView.setTextColor(ThemeUtils.resolveThemeData(requireContext(),
                R.attr.attr0027));
        // Placeholder text only; onViewCreated replaces it with a string naming the host when one
        // is found.
        titleView.setText(R.string.str02dd);
        TextStyles.setSingleLineEllipsis(titleView);
        ViewStyles.setTextDirectionRtl(titleView);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextStyles.refreshTypeface(titleView);
    }

    private void styleClearButton(ImageView clearButton) {
        clearButton.setImageDrawable(app.theme.ThemeDrawables.getIcon(requireContext(),
                R.drawable.draw001e, R.string.str0328));
        clearButton.setColorFilter(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0023));
        clearButton.setContentDescription(getString(R.string.str0044));
    }

    private void configureRecyclerView(RecyclerView recyclerView) {
        SizedLinearLayoutManager layoutManager = new SizedLinearLayoutManager(requireContext());
        // Height bounds scale with the screen but are capped, e.g. a 2000px screen at density 2.75
        // gives max min(1000, 1650) = 1000px and min min(400, 550) = 400px.
        int maxHeight = Math.min(ViewUtils.getScreenHeight(requireContext()) / 2,
                ViewUtils.dpToPx(requireContext(), 600.0F));
        int minHeight = Math.min(ViewUtils.getScreenHeight(requireContext()) / 5,
                ViewUtils.dpToPx(requireContext(), 200.0F));
        layoutManager.setMaxHeight(maxHeight);
        layoutManager.setMinHeight(minHeight);
        recyclerView.setLayoutManager(layoutManager);
        ViewStyles.styleEdgeEffect(recyclerView);
        ViewStyles.applyFastScroll(recyclerView);
    }

    private void styleEmptyView(TextView emptyView) {
        ViewStyles.setShrugPlaceholder(emptyView);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ThemeDrawables.getExtraLargeSize(requireContext()));
        emptyView.setTextColor(ThemeUtils.resolveThemeData(requireContext(),
                R.attr.attr0027));
        // Hidden until updateList receives an empty list.
        emptyView.setVisibility(View.GONE);
        emptyView.setGravity(Gravity.CENTER);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView() is null when no view has been created, hence the check before asking for a new
        // layout pass on each resume.
        View dialogView = getView();
        if (dialogView != null) {
            dialogView.requestLayout();
        }
    }

    private void onItemClicked(View view, int position) {
        // Setting tab index 1 after the selection makes SiteSettingsFragment move its pager to the
        // second page.
        ScriptMeta scriptMeta = adapter.getItem(position);
        viewModel.setSelectedSite(scriptMeta);
        viewModel.setTabIndex(1);
    }

    private void onClearClicked(View view) {
        // Posts an action item with index 0 and no text through the shared view model;
        // SiteSettingsFragment receives it in onActionSelected and dispatches on its index.
        viewModel.postAction(new DialogBuilder.ListItem(0, null));
    }

    private void updateList(List<ScriptMeta> sites) {
        adapter.setItems(sites);
        // An empty list shows the placeholder and hides the list, a non-empty one does the
        // reverse; querySites turns a null store result into an empty list before it reaches here.
        emptyView.setVisibility(sites.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(sites.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onSwitchChanged(Boolean isOverridden) {
        // The enabled flag is published by toggleSelectedSite; its new value is copied onto the
        // row whose id matches the selected script.
        int siteId = viewModel.getSelectedSiteId();
        setItemChecked(siteId, isOverridden);
    }

    /**
     * Linear search returning the first matching position or -1; with no selection
     * getSelectedSiteId gives 0, which matches only an item whose id is 0.
     */
    public final int indexOfId(int siteId) {
        int itemCount = adapter.getItemCount();
        for (int i = 0; i < itemCount; ++i) {
            ScriptMeta scriptMeta = adapter.getItem(i);
            if (scriptMeta.getId() == siteId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // createView builds and styles a row view, and bindItem fills a row for one item and wires
        // its checkbox to that item.
        adapter = new BaseAdapter2<ScriptMeta>(new ArrayList<>()) {
            @Override
            public View createView(Context context, ViewGroup parent) {
                return new ViewAnchor<>(new CheckableItemView(context),
                                new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT))
                        .setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                        .apply(v -> bindRow(v))
                        .getView();
            }

            private void bindRow(CheckableItemView holder) {
                TextView titleView = (TextView) holder.findViewById(CheckableItemView.titleId);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        ThemeDrawables.getSmallSize(SitePermissionFragment.this.requireContext()));
                ViewStyles.setFadingEdge(titleView);
                View subtitleView = holder.findViewById(CheckableItemView.subtitleId);
                subtitleView.setVisibility(View.GONE);
                CheckBox checkBox = (CheckBox) holder.findViewById(CheckableItemView.checkboxId);
                // A clickable checkbox with a touch area grown by 24dp takes its own taps, apart
                // from the row click handled by onItemClicked.
                checkBox.setClickable(true);
                checkBox.setFocusable(true);
                ViewUtils.expandTouchArea(checkBox,
                        ViewUtils.dpToPx(SitePermissionFragment.this.requireContext(), 24.0F));
            }

            @Override
            public void bindItem(ItemViewHolder holder, ScriptMeta resourceMeta, int position) {
                CheckableItemView itemView = (CheckableItemView) holder.itemView;
                holder.setText2(CheckableItemView.titleId, resourceMeta.getName());
                CheckBox checkBox = (CheckBox) itemView.findViewById(CheckableItemView.checkboxId);
                // The listener is cleared before setChecked because a recycled row still holds the
                // listener of its previous item; without this, setting the state would write it to
                // that other item through setSiteEnabled.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(resourceMeta.isEnabled());
                // The new listener captures this row's item, so a tap changes and stores exactly
                // that script.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    onCheckChanged(resourceMeta, buttonView, isChecked);
                });
            }

            private void onCheckChanged(ScriptMeta resourceMeta, CompoundButton buttonView, boolean isChecked) {
                viewModel.setSiteEnabled(resourceMeta, isChecked);
            }
        };
        adapter.setClickListener((v, pos) -> onItemClicked(v, pos));
        recyclerView.setAdapter(adapter);
        clearButton.setOnClickListener(v -> onClearClicked(v));

        String pageUrl = viewModel.getUrl();
        String host = UrlHelper.instance.getHostname(pageUrl);
        // An empty host keeps the generic title; otherwise the host is put into the formatted
        // title.
        titleView.setText(host.isEmpty() ? getString(R.string.str02dd) :
                getString(R.string.str03a0, host));
        // Observers use the view lifecycle owner, so they stop when the view is destroyed and are
        // added again with the next view.
        viewModel.sites.observe(getViewLifecycleOwner(), resourceMeta -> updateList(resourceMeta));
        viewModel.enabled.observe(getViewLifecycleOwner(), aBoolean -> onSwitchChanged(aBoolean));
    }

    public final void setItemChecked(int siteId, boolean checked) {
        int pos = indexOfId(siteId);
        // The item is changed in place and only its row is rebound, so the checkbox shows the new
        // state without reloading the list; a null item ends the update.
        ScriptMeta scriptMeta = adapter.getItem(pos);
        if (scriptMeta == null) {
            return;
        }
        scriptMeta.setEnabled(checked);
        adapter.notifyItemChanged(pos);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In the pager of SiteSettingsFragment the parent is that dialog, because the pages are
        // added through its child fragment manager.
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(SiteSettingsViewModel.class);
        }
    }
}
