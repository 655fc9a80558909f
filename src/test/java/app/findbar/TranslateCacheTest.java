/*
 * Points the static TranslatorImpl.ENDPOINT at a LocalTranslationService for each test and
 * restores it afterwards. Translation is driven three ways: through the browser host's translate
 * action and the panel it adds, through a CachedTranslator directly, and through browser menu 14.
 * The service's request count tells network calls apart from cache hits. The assertions expect the
 * target language in brackets before the text.
 */
package app.findbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import app.browser.ActionHost;
import app.translate.LocalTranslationService;
import app.translate.TranslatorImpl;
import mark.via.Shell;
import mark.viz.gp.R;
import translate.CachedTranslator;
import translate.Translation;

/**
 * Text handed to the translator (v://translate) is translated through the cache by the service at
 * TranslatorImpl.ENDPOINT, here a local stand-in; the same request again is answered from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateCacheTest {

    /**
     * Replaced in the retry test, so stopService stops the latest instance.
     */
    LocalTranslationService service;
    String endpoint;

    @Before
    public void startService() throws Exception {
        service = new LocalTranslationService();
        // The previous value is kept so stopService can restore it, because the static field would
        // otherwise carry over into later tests.
        endpoint = TranslatorImpl.ENDPOINT;
        TranslatorImpl.ENDPOINT = service.getEndpoint();
    }

    @After
    public void stopService() {
        TranslatorImpl.ENDPOINT = endpoint;
        service.stop();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void pageTextTranslatedOnceThenFromCache() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        // The translate action hands the host some page text. This adds the panel under the tag
        // panel and starts a translation.
        host.onActionResult("translate", null, "https://example.com/", 0, "Good morning");
        shadowOf(Looper.getMainLooper()).idle();
        TranslateFragment panel = (TranslateFragment) host.getChildFragmentManager().findFragmentByTag("panel");
        awaitResult(panel);
        assertEquals("[de] Good morning", panel.resultText.getText().toString());
        assertEquals("en", panel.currentEntry.getDetectedLanguage());
        assertEquals(1, service.requests);

        // Clearing currentEntry and translating again returns the same object with an unchanged
        // request count, which shows the cache answered.
        Translation first = panel.currentEntry;
        panel.currentEntry = null;
        panel.translate();
        awaitResult(panel);
        assertSame("second answer from the cache", first, panel.currentEntry);
        assertEquals(1, service.requests);
    }

    @Test
    public void cacheKeysOnTextAndTargetAndSkipsEmptyOrFailed() {
        CachedTranslator translator = new CachedTranslator(new TranslatorImpl(Locale.ENGLISH));
        // Blank text or an empty target returns null without sending a request.
        assertNull(translator.translate("   ", "auto", "de"));
        assertNull(translator.translate("Hello", "auto", ""));
        assertEquals(0, service.requests);

        // Four answers cost three requests. The spaces around Hello are trimmed, a new target is a
        // new entry, and the same text and target with a different source is served from the
        // cache.
        assertEquals("[de] Hello", translator.translate(" Hello ", "auto", "de").getText());
        assertEquals("[fr] Hello", translator.translate("Hello", "auto", "fr").getText());
        assertEquals("zh", translator.translate("你好", "auto", "en").getDetectedLanguage());
        assertEquals("[de] Hello", translator.translate("Hello", "en", "de").getText());
        assertEquals(3, service.requests);

        // A failed request is not cached: the next call asks again.
        service.stop();
        assertNull(translator.translate("Bye", "auto", "de"));
        assertNull(translator.translate("Bye", "auto", "de"));
        // The size stays at 3 because neither failed call added an entry.
        assertEquals(3, translator.cache.size());
    }

    @Test
    public void failedRequestKeepsInputThenRetrySucceeds() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        // Kept so the test can check afterwards that the endpoint in use was the local one.
        String working = TranslatorImpl.ENDPOINT;
        // Stopping the service first makes the panel's first request fail.
        service.stop();
        host.onActionResult("translate", null, "https://example.com/", 0, "Good night");
        shadowOf(Looper.getMainLooper()).idle();
        TranslateFragment panel = (TranslateFragment) host.getChildFragmentManager().findFragmentByTag("panel");
        // The refused connection fails at once; give the background call time to come back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the failure there is no entry, the panel's mode is 1 and the input still holds the
        // text. After the retry the mode is 2.
        assertNull(panel.currentEntry);
        assertEquals(1, panel.mode);
        assertEquals("Good night", panel.inputText.getText().toString());

        // A new service has a new endpoint, which has to be set again before the retry. Its count
        // is 1 after that single request.
        service = new LocalTranslationService();
        TranslatorImpl.ENDPOINT = service.getEndpoint();
        panel.translate();
        awaitResult(panel);
        assertEquals(2, panel.mode);
        assertTrue(panel.resultText.getText().toString().endsWith("] Good night"));
        assertEquals(1, service.requests);
        assertTrue(working.startsWith("http://127.0.0.1:"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void menuTranslatesPageIntoDeviceLanguage() {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        shell.findViewById(R.id.id00c0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActionHost host = (ActionHost) shell.getSupportFragmentManager().findFragmentByTag(Shell.TAG_BROWSER);

        // Menu 14 with 1 makes the host evaluate a page-translation script into the locale's
        // language, which is French here.
        host.onMenuResult(14, 1);
        String script = shadowOf(host.presenter.currentWebView()).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("includedLanguages:\"fr\""));
        // Where the page's policy blocks the translator, it switches to the other one, also into French.
        assertTrue(script, script.contains("translate.changeLanguage(\"fr\")"));
    }

    /**
     * Polls up to 100 times at 50 ms each, about five seconds, idling the main looper so posted
     * results are delivered. It fails if no entry arrives.
     */
    private static void awaitResult(TranslateFragment panel) throws InterruptedException {
        for (int i = 0; i < 100 && panel.currentEntry == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("translated", panel.currentEntry != null);
    }
}
