/*
 * Panel for the homepage logo. The prefs highlight-color value holds the logo type (0 to 4,
 * matching the positions in the menu array), and the author-name value holds its content. Both
 * drive createItems: type 2 gets a title size slider and a style action, and types 0 and 1 get
 * font size, icon size and opacity sliders. Content comes from the menu: reset, the image picker
 * (file wrapped in an img tag), a text dialog, or EditTextFragment, whose result returns through a
 * fragment result listener. Entered text and HTML are also written to TextFileStore in the
 * background so later dialogs can prefill them.
 */
package app.ui.prefs;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;

import common.contract.GetImageContract;
import app.dialog.DialogBuilder;
import app.ui.util.FragmentUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.rx.bind.Observables;
import app.util2.FileUtils2;
import app.util2.UiThreads;
import app.util2.UriFileSaver;
import app.flags.OptionFlags;
import app.flags.TextFileStore;
import app.ui.settings.EditTextFragment;
import app.homepage.style.LogoDesignInfo;
import app.ui.prefs.model.option.ActionItem;
import app.ui.prefs.model.option.SettingItem;
import app.ui.prefs.model.option.SliderItem;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import mark.viz.gp.R;

import timber.log.Timber;

public class LogoFragment extends BaseStyleFragment
{
  /**
   * Created in onCreate over the settings directory; every dialog and editor path reads or writes
   * through it.
   */
  public TextFileStore store;
  public LogoDesignInfo settings;

  public final ActivityResultLauncher<Void> imagePicker =
    this.registerForActivityResult(new GetImageContract(), this::loadLogoImage);

  /**
   * logoImage true is the HTML mode (type 3) and false is the text mode (type 2). A null first
   * field returns with nothing changed.
   */
  private void onEditTextConfirmed(final boolean logoImage, final View view, final DialogBuilder.DialogResult result)
  {
    final String text = result.edit[0];

    if (text == null) {
      return;
    }

    if (logoImage) {
      final String defaultLogo = "<img class=\"smaller\" src=\"file:///android_asset/logo.svg\" />";

      // In HTML mode, any text that is a substring of the default logo markup, including an empty
      // string, is ignored. The flag and signalChange below still run in that case.
      if (!defaultLogo.contains(text)) {
        this.prefs.setAuthorName(text);
        this.prefs.setHighlightColor(3);
        this.listAdapter.setItems(this.createItems());
        UiThreads.runInBackground(() -> this.saveLogoImage(text));
      }
    }
    else {
      // Text mode accepts any non-null text, empty included, and stores type 2.
      this.prefs.setHighlightColor(2);
      this.prefs.setAuthorName(text);
      this.listAdapter.setItems(this.createItems());
      UiThreads.runInBackground(() -> this.saveLogoText(text));
    }

    OptionFlags.getInstance().setSansSerif(true);
    this.viewModel.signalChange();
  }

  /**
   * item is the chosen menu row. Rows 0, 2, 3 and 4 lead to that type, while row 1 sets type 1
   * only after the picked file is saved.
   */
  private void onMenuItemSelected(final AdapterView<?> parent, final View view, final int item, final long id)
  {
    switch (item) {
      case 0:
        this.resetLogo();
        break;

      case 1:
        try {
          this.imagePicker.launch(null);
        }
        catch (final ActivityNotFoundException e) {
          Timber.e(e);
        }
        break;

      case 2:
        this.showLogoDialog(false);
        break;

      case 3:
        this.showTextEditor();
        break;

      case 4:
        // Type 4 stores "<br>", the same placeholder used when the editor returns empty HTML.
        this.prefs.setAuthorName("<br>");
        this.prefs.setHighlightColor(4);
        this.listAdapter.setItems(this.createItems());
        OptionFlags.getInstance().setSansSerif(true);
        this.viewModel.signalChange();
        break;
    }
  }

  private void loadLogoImage(final Uri uri)
  {
    // Saves the picked image with the "logo" and ".png" arguments and delivers the path on the
    // main thread. The subscription is tied to the view's lifecycle owner, and errors are only
    // logged.
    UriFileSaver.saveUriAsync(this.requireContext(), uri, "logo", ".png")
      .observeOn(AndroidSchedulers.mainThread())
      .to(Observables.fromLiveData(this.getViewLifecycleOwner()))
      .subscribe(this::applyLogoImage, Timber::e);
  }

  private void applyLogoImage(final String path)
  {
    this.prefs.setHighlightColor(1);
    this.prefs.setAuthorName("<img class=\"smaller\" src=\"file://" + path + "\" />");
    OptionFlags.getInstance().setSansSerif(true);
    this.settings.setIconSize(80);
    this.settings.setFontSize(80);
    this.settings.setOpacity(100);
    this.listAdapter.setItems(this.createItems());
    // signalReset is sent before the new design is applied.
    this.viewModel.signalReset();
    this.viewModel.applyLogoDesign(this.settings);
  }

  private void saveLogoHtml(final String html)
  {
    // Both HTML writers use KEY_LOGO_HTML, the key showTextEditor and showLogoDialog(true) read
    // back.
    this.store.writeText("KEY_LOGO_HTML", html);
  }

  private void saveLogoImage(final String html)
  {
    this.store.writeText("KEY_LOGO_HTML", html);
  }

  private void saveLogoText(final String text)
  {
    this.store.writeText("KEY_LOGO_TEXT", text);
  }

  private void onEditTextResult(final FragmentManager manager, final String requestKey, final Bundle result)
  {
    // A null "text" means no change. An empty result is stored in prefs as "<br>" but saved to the
    // file as empty.
    final String html = result.getString("text", null);

    if (html != null) {
      this.prefs.setAuthorName(html.isEmpty() ? "<br>" : html);
      this.prefs.setHighlightColor(3);
      this.listAdapter.setItems(this.createItems());
      OptionFlags.getInstance().setSansSerif(true);
      this.viewModel.signalChange();
      UiThreads.runInBackground(() -> this.saveLogoHtml(html));
    }

    // The listener is removed after each result, so every showTextEditor call registers a fresh
    // one.
    manager.clearFragmentResultListener("edit_text_result");
  }

  @Override
  public List<SettingItem> createItems()
  {
    final int imageSource = this.prefs.getHighlightColor();
    final List<SettingItem> items = new ArrayList<>();

    // The summary shows the menu array entry for the current type.
    items.add(SettingItem.action(1)
      .title(this.getString(R.string.str02f3))
      .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw0063))
      .summary(ThemeUtils.getStringArrayItem(this.requireContext(), R.array.array0005, this.prefs.getHighlightColor()))
      .build()
    );

    // The remaining options depend on the selected logo type
    switch (imageSource) {
      case 2:
        {
          items.add(SettingItem.slider(5)
            .title(this.getString(R.string.str02f0))
            .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw004b))
            .range(10, 63)
            .value(this.settings.getTitleSize())
            .format("%dpx")
            .build()
          );

          // Stays null when neither flag is set. Otherwise the two words are joined and trimmed,
          // so italic alone shows one word with no leading space.
          String summary = null;

          if (this.settings.isBold() || this.settings.isItalic()) {
            summary = String.format(
              Locale.getDefault(),
              "%s %s",
              (this.settings.isBold() ? this.getString(R.string.str0082) : ""),
              (this.settings.isItalic() ? this.getString(R.string.str01c6) : "")
            ).trim();
          }

          items.add(SettingItem.action(6)
            .title(this.getString(R.string.str0177))
            .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw004d))
            .summary(summary)
            .build()
          );

          break;
        }

      case 0:
      case 1:
        {
          // A stored 0 means default. It is shown as 10, the minimum labeled as the default, and
          // onItemSelected turns 10 back into 0.
          items.add(SettingItem.slider(3)
            .title(this.getString(R.string.a11))
            .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw00aa))
            .range(10, 127)
            .value((this.settings.getFontSize() != 0) ? this.settings.getFontSize() : 10)
            .format("%dpx")
            .defaultValue(10, this.getString(R.string.str003c))
            .build()
          );

          items.add(SettingItem.slider(2)
            .title(this.getString(R.string.str018c))
            .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw0051))
            .range(10, 127)
            .value((this.settings.getIconSize() != 0) ? this.settings.getIconSize() : 10)
            .format("%dpx")
            .defaultValue(10, this.getString(R.string.str003c))
            .build()
          );

          // A default of -1 lies outside 0..100, so no opacity value is ever replaced with 0.
          items.add(SettingItem.slider(4)
            .title(this.getString(R.string.str00c1))
            .icon(ResourceUtils.getDrawable(this.requireContext(), R.drawable.draw0075))
            .range(0, 100)
            .value(this.settings.getOpacity())
            .format("%d%%")
            .defaultValue(-1, null)
            .build()
          );
        }
    }

    return items;
  }

  @Override
  public void onItemSelected(final SettingItem item, final int position)
  {
    super.onItemSelected(item, position);

    int value = 0;

    switch (item.getId()) {
      case 1:
        this.showLogoMenu();
        return;

      case 2:
        value = ((SliderItem)item).getValue();

        // A slider left at its default of 10 is stored as 0, the value createItems shows as
        // default.
        if (value == ((SliderItem)item).getDefaultValue()) {
          value = 0;
        }

        this.settings.setIconSize(value);
        break;

      case 3:
        value = ((SliderItem)item).getValue();

        if (value == ((SliderItem)item).getDefaultValue()) {
          value = 0;
        }

        this.settings.setFontSize(value);
        break;

      case 4:
        this.settings.setOpacity(((SliderItem)item).getValue());
        break;

      case 5:
        this.settings.setTitleSize(((SliderItem)item).getValue());
        break;

      case 6:
        // Cycle through the four combinations of the two style flags
        int authorNameStyle = (this.settings.isBold() ? 1 : 0) + (this.settings.isItalic() ? 2 : 0);
        // Bit 0 is bold and bit 1 is italic, so the cycle runs none (0), bold (1), italic (2),
        // both (3), then back to none.
        authorNameStyle = (authorNameStyle + 1) > 3 ? 0 : authorNameStyle + 1;

        this.settings.setBold((authorNameStyle & 1) != 0);
        this.settings.setItalic((authorNameStyle & 2) != 0);
        // The design is applied and only this row's summary is refreshed, so the list is not
        // rebuilt.
        this.viewModel.applyLogoDesign(this.settings);

        String summary = null;

        if (this.settings.isBold() || this.settings.isItalic()) {
          summary = String.format(
            Locale.getDefault(),
            "%s %s",
            (this.settings.isBold() ? this.getString(R.string.str0082) : ""),
            (this.settings.isItalic() ? this.getString(R.string.str01c6) : "")
          ).trim();
        }

        ((ActionItem)item).setSummary(summary);
        this.listAdapter.notifyItemChanged(position);
        return;

      default:
        return;
    }

    // Reached by ids 2 to 5; ids 1 and 6 return before this.
    this.viewModel.applyLogoDesign(this.settings);
  }

  public final void showLogoDialog(final boolean logoImage)
  {
    String prefText = null;
    final int highlight = this.prefs.getHighlightColor();

    // Current content is used for the prefill only when the stored type matches the dialog mode.
    // Otherwise the last saved file text is used, or "" if there is none.
    if ((highlight == 2 && !logoImage) ||
      (logoImage && highlight == 3)) {
      prefText = this.prefs.getAuthorName();
    }

    if ((prefText == null) || prefText.isEmpty()) {
      prefText = this.store.readOrDefault(logoImage ? "KEY_LOGO_HTML" : "KEY_LOGO_TEXT", "");
    }

    DialogBuilder.create(this.requireContext())
      .setTitle2(logoImage ? R.string.str019c : R.string.str0380)
      .addEditText(0, prefText, "", 4)
      .setPositiveButton(android.R.string.ok, (v, state) -> this.onEditTextConfirmed(logoImage, v, state))
      .setNeutralButton(android.R.string.cancel, null)
      .show();
  }

  public final void showLogoMenu()
  {
    // The current type is preselected in the menu.
    DialogBuilder.create(this.requireContext())
      .setTitle2(R.string.str02f3)
      .setSingleChoiceItems(
        R.array.array0005, this.prefs.getHighlightColor(),
        (parent, view, position, id) -> this.onMenuItemSelected(parent, view, position, id))
      .show();
  }

  public final void resetLogo()
  {
    // Reset sets type 0 with no content, icon size 72, font size 0 (shown as the default 10) and
    // opacity 0.
    this.prefs.setHighlightColor(0);
    this.prefs.setAuthorName(null);
    OptionFlags.getInstance().setSansSerif(true);
    this.settings.setIconSize(72);
    this.settings.setFontSize(0);
    this.settings.setOpacity(0);
    this.listAdapter.setItems(this.createItems());
    this.viewModel.applyLogoDesign(this.settings);
  }

  public final void showTextEditor()
  {
    // Listens on the manager that hosts the parent fragment, falling back to this fragment's
    // parent manager when it is not nested. Passing this as owner limits the listener to this
    // fragment's lifecycle.
    final FragmentManager manager = (this.getParentFragment() == null) ? this.getParentFragmentManager() : this.getParentFragment().getParentFragmentManager();
    manager.setFragmentResultListener("edit_text_result", this, (r, bundle) -> this.onEditTextResult(manager, r, bundle));

    // Prefills with the current content only when the type is 3 (HTML), otherwise with the saved
    // HTML file.
    String html = this.prefs.getHighlightColor() == 3 ? this.prefs.getAuthorName() : null;

    if ((html == null) || html.isEmpty()) {
      html = this.store.readOrDefault("KEY_LOGO_HTML", "");
    }

    FragmentUtils.replaceWithArgs(
      this.getParentFragment(), EditTextFragment.class,
      EditTextFragment.newArguments(
        this.getString(R.string.str019c),
        html,
        this.getString(R.string.str019c),
        true
      )
    );
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The store must exist before any dialog runs. viewModel is already set by the base onCreate.
    this.store = new TextFileStore(FileUtils2.getSettingsDir(this.requireContext()));
    this.settings = this.viewModel.getLogoDesign();
  }
}
