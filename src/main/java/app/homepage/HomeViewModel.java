/*
 * Holds the homepage design objects, read once from ReaderSettings, and the signals that
 * HomeFragment observes. Each apply method copies the value of the given info into the held
 * object, writes it back to settings, and fires the change signal. applyBackgroundDesign fires the
 * signal only when render is true. resetToDefaults writes default values to every design and
 * related setting, then fires all four signals. These calls use setValue, so they must run on the
 * main thread.
 */
package app.homepage;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.flags.OptionFlags;
import app.flags.ReaderSettings;

import app.homepage.style.BackgroundDesignInfo;
import app.homepage.style.BitmapCache;
import app.homepage.style.ButtonLayout;
import app.homepage.style.ColorScheme;
import app.homepage.style.LogoDesignInfo;

import inject.AppComponent2;
import timber.log.Timber;

public class HomeViewModel extends ViewModel {

	/**
	 * Each signal is exposed twice: the mutable field for senders and the LiveData alias that the
	 * fragment observes; only the notification matters, not the payload.
	 */
	public final MutableLiveData<Boolean> changeSignal = new MutableLiveData<>();
	public LiveData<Boolean> changes = changeSignal;
	/**
	 * Void has no instances, so refreshes are sent as null; observers are still notified on each
	 * setValue.
	 */
	public final MutableLiveData<Void> refreshSignal = new MutableLiveData<>();
	public LiveData<Void> refreshes = refreshSignal;
	public final MutableLiveData<Boolean> resetSignal = new MutableLiveData<>();
	public LiveData<Boolean> resets = resetSignal;
	public final MutableLiveData<Boolean> reloadSignal = new MutableLiveData<>();
	public LiveData<Boolean> reloads = reloadSignal;
	/**
	 * Field initializers run in textual order, so settings must come before the design fields that
	 * read from it.
	 */
	public final ReaderSettings settings = AppComponent2.getReaderSettings();
	public final ButtonLayout favoriteDesign = settings.getRendererOptions();
	public final LogoDesignInfo logoDesign = settings.getNavigator();
	public final ColorScheme searchBarDesign = settings.getOrientationLock();
	public final BitmapCache customDesign = settings.getBitmapCache();
	public final BackgroundDesignInfo backgroundDesign = settings.getBackgroundDesignInfo();

	public ButtonLayout getFavoriteDesign() {
		return favoriteDesign;
	}

	public LogoDesignInfo getLogoDesign() {
		return logoDesign;
	}

	public ColorScheme getSearchBarDesign() {
		return searchBarDesign;
	}

	public BitmapCache getCustomDesign() {
		return customDesign;
	}

	public BackgroundDesignInfo getBackgroundDesign() {
		return backgroundDesign;
	}

	/**
	 * Signals fire only after every setting is written, so observers see the defaults. In order,
	 * the fragment clears the WebView cache, regenerates and reloads the page, closes the tab
	 * panel, and redraws the background.
	 */
	public void resetToDefaults() {
		settings.setAuthorName(null);
		settings.setHighlightColor(0);
		logoDesign.setValue(0x0B8CA400);
		settings.setNavigator(logoDesign);
		settings.setRendererOptions(favoriteDesign);
		searchBarDesign.setValue(0x260064);
		settings.setOrientationLock(searchBarDesign);
		settings.setProfileName(null);
		settings.setHomepageBackgroundColor(-1);
		favoriteDesign.setValue(0x19002E);
		settings.setRendererOptions(favoriteDesign);
		customDesign.setValue(0);
		settings.setBitmapCache(customDesign);
		backgroundDesign.setValue(0);
		settings.setBackgroundDesignInfo(backgroundDesign);
		settings.setAppName(null);
		OptionFlags.getInstance().setMonospace(true).setSansSerif(true);
		resetSignal.setValue(Boolean.TRUE);
		signalChange();
		reloadSignal.setValue(Boolean.TRUE);
		signalRefresh();
	}

	public void signalChange() {
		changeSignal.setValue(Boolean.TRUE);
	}

	/**
	 * The value is copied into the held instance rather than replacing it, so callers holding that
	 * object, such as applyBackgroundLayers through getBackgroundDesign, see the new value.
	 */
	public void applySearchBarDesign(ColorScheme info) {
		searchBarDesign.setValue(info.getValue());
		settings.setOrientationLock(searchBarDesign);
		Timber.d("search bar design info: %s", searchBarDesign);
		OptionFlags.getInstance().setMonospace(true);
		signalChange();
	}

	public void applyLogoDesign(LogoDesignInfo info) {
		logoDesign.setValue(info.getValue());
		settings.setNavigator(logoDesign);
		Timber.d("logo design info: %s", logoDesign);
		OptionFlags.getInstance().setMonospace(true);
		signalChange();
	}

	public void applyFavoriteDesign(ButtonLayout info) {
		favoriteDesign.setValue(info.getValue());
		settings.setRendererOptions(favoriteDesign);
		Timber.d("favorite design info: %s", favoriteDesign);
		OptionFlags.getInstance().setMonospace(true);
		signalChange();
	}

	public void applyCustomDesign(BitmapCache info) {
		customDesign.setValue(info.getValue());
		settings.setBitmapCache(customDesign);
		Timber.d("custom design info: %s", customDesign);
		OptionFlags.getInstance().setMonospace(true);
		signalChange();
	}

	/**
	 * When render is false the design is stored but no change signal fires, so the page is not
	 * regenerated until a later signal.
	 */
	public void applyBackgroundDesign(BackgroundDesignInfo info, boolean render) {
		backgroundDesign.setValue(info.getValue());
		settings.setBackgroundDesignInfo(backgroundDesign);
		Timber.d("background design info: %s", backgroundDesign);
		OptionFlags.getInstance().setMonospace(true);
		if (render) {
  		signalChange();
		}
	}

	public void signalReset() {
		resetSignal.setValue(Boolean.TRUE);
	}

	public void signalRefresh() {
		refreshSignal.setValue(null);
	}	
}
