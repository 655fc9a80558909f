/*
 * Edits proxy settings held by an injected ProxyManager: an enable switch, a proxy URL, a
 * reverse-bypass switch and a sorted list of bypass rules. Each change goes into the in-memory
 * config and is followed by refreshItems, which rebuilds the whole row list from the config and
 * diffs it against the rows on screen. Nothing is saved per edit. When the view is destroyed with
 * unsaved changes, the config is saved on a background thread and the proxy is restarted or
 * stopped to match the enabled flag.
 */
package app.ui.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.dialog.DialogBuilder;
import app.theme.ThemeDrawables;
import app.progress.TopBar;
import k.a.z.proxy.ProxyConfig;
import k.a.z.proxy.ProxyManager;
import app.ui.itemlist.ItemAdapter;
import app.ui.fragment.PlaceholderListFragment;
import app.ui.itemlist.ActionItemAdapter;
import app.ui.itemlist.CheckableItem;
import app.ui.itemlist.CheckableItemAdapter;
import app.ui.itemlist.DiffCallback;
import app.ui.itemlist.ItemBinder;
import app.ui.itemlist.ItemClickListener;
import app.ui.itemlist.ListItem;
import app.ui.itemlist.TextItem;
import app.ui.itemlist.TextItem2;
import app.ui.itemlist.TextItemBinder;
import app.ui.itemlist.TextItemBinder2;
import app.util2.MenuItemHelper;
import app.util2.UiThreads;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import inject.AppComponent2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import mark.viz.gp.R;

public class ProxySettingsFragment extends PlaceholderListFragment
{
	/**
	 * Set by injection in onCreate; every use must come after that call.
	 */
	public ProxyManager proxyManager;
	public ItemAdapter adapter;
	
	private void onAddRuleConfirmed(View v, DialogBuilder.DialogResult result)
	{
		// Only the first text field is read, with surrounding whitespace removed.
		String newRule = result.edit[0].trim();
		proxyManager.getConfig().addBypassRule(newRule);
		refreshItems();
	}
	
	private void onEditRuleConfirmed(String oldRule, View v, DialogBuilder.DialogResult result)
	{
		String newRule = result.edit[0].trim();
		// Removing before adding matters: if the text is unchanged, adding first and removing
		// afterwards would delete the rule.
		proxyManager.getConfig().removeBypassRule(oldRule);
		proxyManager.getConfig().addBypassRule(newRule);
		refreshItems();
	}
	
	private void onDeleteRule(String rule, View v)
	{
		proxyManager.getConfig().removeBypassRule(rule);
		refreshItems();
	}
	
	private void onProxyUrlConfirmed(View v, DialogBuilder.DialogResult x)
	{
		String proxyUrl = x.edit[0].trim();
		proxyManager.getConfig().setProxyUrl(proxyUrl);
		refreshItems();
	}
	
	private void onProxyItemClick(View v, int pos, ListItem item)
	{
		// Id 4 is the proxy URL row, and its shown text fills the dialog; every other ListItem is
		// handled as a rule row and its key becomes the rule to edit.
		if (item.getId() == 4) {
			showProxyUrlDialog(item.getText());
		} else {
			showEditRuleDialog(item.getKey());
		}
	}
	
	private void onAddRuleClick(View v, int pos, TextItem item)
	{
		showAddRuleDialog();
	}
	
	private void onSwitchClick(View v, int pos, CheckableItem item)
	{
		if (item.getId() == 1) {
			// The clicked item is not toggled here; the negated state goes to the config, and
			// refreshItems redraws the row from it.
			setProxyEnabled(!item.getChecked());
		} else if (item.getId() == 2) {
			setReverseBypass(!item.getChecked());
		}
	}
	
	public final void setProxyEnabled(boolean enabled)
	{
		proxyManager.getConfig().setEnabled(enabled);
		refreshItems();
	}
	
	public final void setReverseBypass(boolean reverse)
	{
		proxyManager.getConfig().setReverseBypass(reverse);
		refreshItems();
	}

	public final void submitItems(List<Object> newItems)
	{
		// The diff is taken against the old list before setItems replaces it, so the adapter
		// receives insert, remove and change updates instead of a full reload.
		DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffCallback(adapter.getItems(), newItems));
		adapter.setItems(newItems);
		diff.dispatchUpdatesTo(adapter);
	}
	
	private void clearRules()
	{
		// Saves the config; onDestroyView calls this on a background thread.
		proxyManager.getConfig().save();
	}

	@Override
	public void onDestroyView()
	{
		// Checked before super.onDestroyView; with no unsaved changes, the proxy is left running
		// as it is.
		if (proxyManager.getConfig().hasUnsavedChanges()) {
			UiThreads.runInBackground(this::clearRules);
			
			if (proxyManager.getConfig().isEnabled()) {
				// Stopping and then starting makes the running proxy pick up the new config.
				proxyManager.stopProxy();
				proxyManager.startProxy();
			} else {
				proxyManager.stopProxy();
			}
		}
		
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new ItemAdapter(Collections.emptyList());
		
		ItemBinder listItemAdapter = new ActionItemAdapter();
		listItemAdapter.setClickListener((ItemClickListener<ListItem>) (v, pos, item) -> onProxyItemClick(v, pos, item));
		adapter.register(ListItem.class, listItemAdapter);
		
		ItemBinder textViewAdapter = new TextItemBinder();
		textViewAdapter.setClickListener((ItemClickListener<TextItem>) (v, pos, item) -> onAddRuleClick(v, pos, item));
		adapter.register(TextItem.class, textViewAdapter);
		adapter.register(TextItem2.class, new TextItemBinder2());
		
		ItemBinder switchItemBinder = new CheckableItemAdapter();
		switchItemBinder.setClickListener((ItemClickListener<CheckableItem>) (v, pos, item) -> onSwitchClick(v, pos, item));
		adapter.register(CheckableItem.class, switchItemBinder);
		recyclerView.setAdapter(adapter);
		refreshItems();
	}
	
	@Override
	public void configureHeader(TopBar topbar)
	{
		super.configureHeader(topbar);
		MenuItemHelper.setupItem(topbar, "Proxy");
	}
	
	public final List<Object> buildItems(ProxyConfig config)
	{
		List<Object> ruleItems = new ArrayList<>();
		
		// When proxy override is unsupported, the list is a single informational row and no
		// controls are offered.
		if (!proxyManager.isProxyOverrideSupported()) {
			ruleItems.add(new ListItem(0, "Enable Proxy", "Proxy is not supported.", true));
			return ruleItems;
		}
		
		ruleItems.add(new CheckableItem(1, "Enable proxy", null, config.isEnabled()));
		ruleItems.add(new ListItem(4, "Proxy url", config.getProxyUrl()));
		ruleItems.add(new CheckableItem(2, "Reverse bypass rules", null, config.isReverseBypassEnabled(), !proxyManager.isReverseBypassSupported()));
		ruleItems.add(new TextItem(3, config.isReverseBypassEnabled() ? "Add proxy rule" : "Add bypass rule", ThemeDrawables.getIcon(requireContext(), R.drawable.draw001e, R.string.str0328)));
		
		Set<String> rules = config.getBypassRules();
		
		// The header row appears only when at least one rule exists; a null set is treated as
		// empty.
		if (rules != null && !rules.isEmpty()) {
			ruleItems.add(config.isReverseBypassEnabled() ? new TextItem2("Proxy rules") : new TextItem2("Bypass rules"));
			// The rules are copied to a list so the set itself is not changed; sorting uses String
			// natural order, so "B.com" comes before "a.com".
			List<String> sorted = new ArrayList<>(rules);
			Collections.sort(sorted);
			
			for (String rule : sorted) {
				// The row id is the rule's hashCode, so it stays the same on every rebuild for the
				// same text.
				int id = rule.hashCode();
				ruleItems.add(new ListItem(id, rule));
			}
		}
		
		return ruleItems;
	}

	public final void showEditRuleDialog(String rule)
	{
		// OK replaces the rule with the edited text, the negative button deletes it, and cancel
		// closes the dialog without changes.
		DialogBuilder builder = DialogBuilder.create(requireContext())
			.setTitle(proxyManager.getConfig().isReverseBypassEnabled() ? "Edit proxy rule" : "Edit bypass rule")
			.addEditText(rule, "*example.com", InputType.TYPE_CLASS_TEXT)
			.setPositiveButton(android.R.string.ok, (v, x) -> onEditRuleConfirmed(rule, v, x))
			.setNeutralButton(android.R.string.cancel, null)
			.setNegativeButton(R.string.str0013, v -> onDeleteRule(rule, v));
		
		builder.show();
	}
	
	public final void showAddRuleDialog()
	{
		DialogBuilder builder = DialogBuilder.create(requireContext())
			.setTitle(proxyManager.getConfig().isReverseBypassEnabled() ? "Add proxy rule" : "Add bypass rule")
			.addEditText("", "*example.com", InputType.TYPE_CLASS_TEXT)
			.setPositiveButton(android.R.string.ok, (v, x) -> onAddRuleConfirmed(v, x))
			.setNeutralButton(android.R.string.cancel, null);
		
		builder.show();
	}
	
	public final void showProxyUrlDialog(String value)
	{
		DialogBuilder builder = DialogBuilder.create(requireContext())
			.setTitle("Proxy url")
			.addEditText(value, "socks://127.0.0.1:1080", InputType.TYPE_CLASS_TEXT)
			.setPositiveButton(android.R.string.ok, (v, x) -> onProxyUrlConfirmed(v, x))
			.setNeutralButton(android.R.string.cancel, null);
		
		builder.show();
	}
    
    @Override
    public void onCreate(Bundle args)
    {
        super.onCreate(args);
        // Injection runs right after super.onCreate, before onViewCreated calls refreshItems,
        // which needs proxyManager.
        AppComponent2.get(requireContext()).inject(this);
	}
	
	public final void refreshItems()
	{
		// Rebuilds every row from the current config, so any change made through proxyManager
		// shows up on the next call.
		List<Object> items = buildItems(proxyManager.getConfig());
		submitItems(items);
	}
}
