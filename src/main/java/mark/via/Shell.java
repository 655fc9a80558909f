package mark.via;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;
import java.util.Locale;

import app.browser.ActionHost;
import app.pages.AgreementFragment;
import app.ui.util.FragmentUtils;
import app.update.ScriptUpdater;
import app.update.SubscriptionUpdater;
import app.update.UpdaterChain;
import app.flags.ReaderSettings;
import inject.AppComponent2;
import io.reactivex.rxjava3.schedulers.Schedulers;
import mark.via.common.SoftInputAssistObserver;
import timber.log.Timber;

/**
 * The main activity: the consent screen until it is accepted, then the browser screen. Addresses
 * and search text from VIEW, WEB_SEARCH and SEND intents open in a tab; Trampoline sends v://
 * screens the same way.
 */
public class Shell extends FragmentActivity {

    public static final String TAG_BROWSER = "browser";

    /**
     * The app language chosen in the general settings; empty keeps the system's.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate; the Application has already built the graph by then, so the
        // settings can be read here.
        String tag = AppComponent2.getReaderSettings().getSortKey();
        if (tag != null && !tag.isEmpty()) {
            // The configuration is copied so the resources' own configuration is left untouched. A
            // tag such as "de" selects German resources.
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(tag));
            base = base.createConfigurationContext(config);
        }
        super.attachBaseContext(base);
    }

    /**
     * An address that arrived before the browser screen exists.
     */
    public String pendingUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FragmentUtils.createContainer(this));
        getLifecycle().addObserver(new SoftInputAssistObserver(this));
        // Read on every create, including recreation, so the starting address is kept until the
        // browser screen takes it.
        pendingUrl = readUrl(getIntent());
        // On recreation the fragment manager restores the screens itself, and adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            if (AppComponent2.getReaderSettings().getAgreementState() == 1) {
                openMainFragment();
            } else {
                FragmentUtils.addFragment(this, AgreementFragment.class, null, AgreementFragment.class.getSimpleName());
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this intent instead of the one that first started the
        // activity.
        setIntent(intent);
        String url = readUrl(intent);
        if (url == null) {
            return;
        }
        Fragment browser = getSupportFragmentManager().findFragmentByTag(TAG_BROWSER);
        // Before consent, or while the screen is still being added, the address waits in
        // pendingUrl for openMainFragment.
        if (browser instanceof ActionHost && browser.isAdded()) {
            ((ActionHost) browser).openUrl(url);
        } else {
            pendingUrl = url;
        }
    }

    /**
     * Shows the browser screen (after consent), with the address that started the app.
     */
    public void openMainFragment() {
        FragmentUtils.addFragment(this, ActionHost.class, ActionHost.newArguments(pendingUrl), TAG_BROWSER);
        // Cleared so that a later openMainFragment does not open the same address a second time.
        pendingUrl = null;
        loadPendingFiles();
    }

    /**
     * Brings the ad-block subscriptions and user scripts that are due up to date, in the
     * background; each updater skips what is not due.
     */
    public void loadPendingFiles() {
        ReaderSettings settings = AppComponent2.getReaderSettings();
        // subscribeOn moves the update work to the io scheduler, and the result and error logging
        // run there too.
        new UpdaterChain(Arrays.asList(
                new SubscriptionUpdater(settings, AppComponent2.getFilterEngine()),
                new ScriptUpdater(settings, AppComponent2.getScriptManager().getScriptStore())))
                .updateAll()
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Timber.d("update: %s", result.message), Timber::e);
    }

    /**
     * The address or search text an intent carries, or null.
     */
    public static String readUrl(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return null;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_VIEW:
                return intent.getDataString();
            case Intent.ACTION_WEB_SEARCH:
                return intent.getStringExtra(SearchManager.QUERY);
            case Intent.ACTION_SEND:
                return intent.getStringExtra(Intent.EXTRA_TEXT);
            default:
                return null;
        }
    }
}
