/*
 * Builds a header, a close button and a height-bounded option list in code, and keeps the list in
 * step with a SiteSettingsViewModel shared with the parent fragment. onViewCreated creates the
 * adapter before observing the selected site, the enabled flag and the permissions, so each update
 * finds an adapter to fill. Clicks go back to the view model: the button sets tab index 0, and a
 * list click posts the clicked item.
 */
package app.filter.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.anchor.ViewAnchor;
import app.dialog.DialogBuilder.ListItem;
import app.browser.url.UrlHelper;
import app.theme.ThemeDrawables;
import app.script.model.ScriptMeta;
import androidx.recyclerview.widget.RecyclerView;
import app.ui.fragment.ReloadableFragment;
import app.ui.list.ItemViewHolder;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.theme.TextStyles;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mark.via.common.widget.SizedLinearLayoutManager;
import mark.viz.gp.R;

public class FilterFragment extends ReloadableFragment {

    public TextView headerView;
    public RecyclerView recyclerView;
    public ImageView clearButton;

    public SiteSettingsViewModel viewModel;
    public SingleLayoutAdapter<ListItem> optionAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Without a parent fragment the view model stays null, yet the other methods use it
        // directly, so this fragment must be hosted inside a parent.
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(SiteSettingsViewModel.class);
        }
    }

    private void styleHeader(TextView header) {
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.ui.theme.ThemeDrawables.getLargeSize(requireContext()));
        header.setTextColor(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0027));
        header.setText(R.string.str02dd);
        TextStyles.setSingleLineEllipsis(header);
        ViewStyles.setTextDirectionRtl(header);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        TextStyles.refreshTypeface(header);
    }

    private void styleClearButton(ImageView button) {
        button.setImageDrawable(ThemeDrawables.getIcon(requireContext(), R.drawable.draw0022, R.string.str0329));
        button.setContentDescription(getString(R.string.str0214));
        button.setColorFilter(ThemeUtils.resolveThemeData(requireContext(), R.attr.attr0023));
    }

    private void configureRecyclerView(RecyclerView list) {
        SizedLinearLayoutManager layoutManager = new SizedLinearLayoutManager(requireContext());
        // The list height is capped at the smaller of half the screen and 600dp, and floored at
        // the smaller of a quarter of the screen and 200dp. Example: a 2000px screen at 3x density
        // gives a max of min(1000, 1800) = 1000px and a min of min(500, 600) = 500px.
        int maxHeight = Math.min(
                ViewUtils.getScreenHeight(requireContext()) / 2, ViewUtils.dpToPx(requireContext(), 600.0F));
        int minHeight = Math.min(
                ViewUtils.getScreenHeight(requireContext()) / 4, ViewUtils.dpToPx(requireContext(), 200.0F));
        layoutManager.setMaxHeight(maxHeight);
        layoutManager.setMinHeight(minHeight);
        list.setLayoutManager(layoutManager);
        ViewStyles.styleEdgeEffect(list);
        ViewStyles.applyFastScroll(list);
    }

    private void onClearClick(View v) {
        viewModel.setTabIndex(0);
    }

    private void onOptionClick(View v, int position) {
        viewModel.postAction(optionAdapter.getItem(position));
    }

    /**
     * Shows the site name in the header, then rebuilds the list with the current domain
     * permissions.
     */
    private void bindCategory(ScriptMeta group) {
        headerView.setText(group.getName());
        updateItems(group, viewModel.getSelectedDomainPermissions());
    }

    /**
     * The map argument is not read; the list is rebuilt from the view model's current site and
     * domain permissions.
     */
    private void bindCounts(Map enabledState) {
        updateItems(viewModel.getSelectedSite(), viewModel.getSelectedDomainPermissions());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both ids are made up front so the header and the button can name each other in their
        // layout rules before either view exists.
        int headerId = ViewUtils.loadContainerId();
        int closeButtonId = ViewUtils.loadContainerId();

        headerView = new ViewAnchor<>(new TextView(requireContext()), new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                .setId(headerId)
                .setPaddingsUnit(TypedValue.COMPLEX_UNIT_DIP, 6, 16, 16, 16)
                .setRules(2, closeButtonId)
                .apply(this::styleHeader)
                .getView();

        clearButton = new ViewAnchor<>(new ImageView(requireContext()), new RelativeLayout.LayoutParams(ViewUtils.dpToPx(requireContext(), 48.0F), WRAP_CONTENT))
                .setId(closeButtonId)
                .setBackgroundDrawable(ResourceUtils.getDrawable(requireContext(), R.drawable.draw000e))
                .setPaddingUnit(TypedValue.COMPLEX_UNIT_DIP, 13)
                .setRules(16, headerId)
                .setRules(128, headerId)
                .apply(this::styleClearButton)
                .getView();

        recyclerView = new ViewAnchor<>(new RecyclerView(requireContext()), new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                .setRules(32, headerId)
                .apply(this::configureRecyclerView)
                .getView();

        // Children are added in the order header, list, button, and in a RelativeLayout later
        // children draw on top.
        RelativeLayout host = new ViewAnchor<>(new RelativeLayout(requireContext()), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                .getView();
        host.addView(headerView);
        host.addView(recyclerView);
        host.addView(clearButton);
        return host;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();

        if (view != null) {
            view.requestLayout();
        }
    }

    /**
     * Rebuilds the whole list. The enabled/disabled item always comes first because
     * updateFirstItem rewrites index 0; fixed items follow, then one item with id -1 per domain
     * when any exist.
     */
    public final void updateItems(ScriptMeta group, List<String> domainList) {
        List<ListItem> options = new ArrayList<>();

        boolean isSiteEnabled = group != null && group.isEnabled();
        options.add(new ListItem(2,
                                 getString(isSiteEnabled ? R.string.str0134 : R.string.str0102)));
        options.add(new ListItem(1, getString(R.string.str0018)));
        // The host-specific item needs the site enabled, a web URL and a hostname longer than
        // three characters: a.io qualifies, abc does not.
        String hostname = isSiteEnabled && UrlHelper.instance.isWebUrl(viewModel.getUrl()) ?
                          UrlHelper.instance.getHostname(viewModel.getUrl()) : null;

        if (isSiteEnabled && hostname != null && hostname.length() > 3) {
            options.add(new ListItem(4,
                                     getString(R.string.str0142, hostname)));
        }

        options.add(new ListItem(3,
                                 getString(R.string.str003a)));

        if (domainList != null && !domainList.isEmpty()) {
            for (String domain : domainList) {
                options.add(new ListItem(-1, domain));
            }
        }

        optionAdapter.setItems(options);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        clearButton.setOnClickListener(this::onClearClick);
        // The adapter starts empty; items arrive from updateItems when the observers below fire.
        optionAdapter = new SingleLayoutAdapter<ListItem>(ViewFactory.emptyType(), Collections.emptyList()) {
            @Override
            public void bindItem(ItemViewHolder holder, ListItem item, int position) {
                holder.setText2(ViewFactory.TITLE_ID, item.getText2());
            }
        };
        optionAdapter.setClickListener(this::onOptionClick);
        recyclerView.setAdapter(optionAdapter);

        viewModel.selectedSite.observe(getViewLifecycleOwner(), this::bindCategory);
        viewModel.enabled.observe(getViewLifecycleOwner(), this::updateFirstItem);
        viewModel.getPermissions().observe(getViewLifecycleOwner(), this::bindCounts);
    }

    /**
     * Only relabels item 0 and notifies that one position, so it expects a list already filled by
     * updateItems.
     */
    public final void updateFirstItem(boolean isSiteEnabled) {
        optionAdapter.getItem(0).setText(getString(isSiteEnabled ? R.string.str0134 : R.string.str0102));
        optionAdapter.notifyItemChanged(0);
    }

}
