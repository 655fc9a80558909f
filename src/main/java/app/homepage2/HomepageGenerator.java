package app.homepage2;

import android.content.Context;
import android.util.Pair;

import app.browser.url.HomepageFavorite;
import app.browser.url.FileTextSink;
import app.browser.url.HomepageConfig;
import app.browser.url.PageRenderer;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.homepage.style.BackgroundDesignInfo;
import app.homepage.style.BitmapCache;
import app.homepage.style.ButtonLayout;
import app.homepage.style.ColorScheme;
import app.homepage.style.LogoDesignInfo;
import app.data.model.HistoryItem;
import app.flags.ReaderSettings;
import app.flags.OptionFlags;
import inject.AppComponent2;
import app.util2.IconCache;
import app.util2.InternalUrls;
import app.net.util.Md5;
import app.ui.util.LocaleUtils;
import app.ui.util.StringUtils;
import app.ui.util.ViewUtils;

import mark.viz.gp.R;

public class HomepageGenerator {

    /**
     * Sets the alpha byte to 0xFF over the hashed colour, giving an opaque ARGB int that is
     * negative as a signed value.
     */
    public static int opaqueColor(String input) {
        int rgb = colorFromString(input);
        return rgb | 0xFF << 24;
    }

    /**
     * Red is at least 90 (0x5A), so toHexString never drops leading zeros and the result is always
     * # plus six hex digits.
     */
    public static String colorHex(String input) {
        return "#" + Integer.toHexString(colorFromString(input));
    }

    // Derives a light RGB colour (each channel 90..217) from a hash of the input
    public static int colorFromString(String input) {
        String s = Md5.md5(input);
        int i = s.length() / 2;
        String a = s.substring(0, 3);
        String b = s.substring(i - 3, i);
        String c = s.substring(s.length() - 3);
        // Slices from the start, just before the middle and the end are parsed in base 16, so the
        // digest text must be hex; fff gives 4095 % 128 = 127, plus 90 = 217, and the same input
        // always gives the same colour.
        int r = Integer.parseInt(a, 16) % 128 + 90;
        int g = Integer.parseInt(b, 16) % 128 + 90;
        int b1 = Integer.parseInt(c, 16) % 128 + 90;
        int rgb = 0;
        rgb |= r << 16;
        rgb |= g << 8;
        rgb |= b1;
        return rgb;
    }

    /**
     * Copies each design group from the reader settings into a new config and fills in defaults
     * where a size is zero; nothing is written back to the settings.
     */
    public static HomepageConfig createConfig(Context ctx) {
        ReaderSettings s = AppComponent2.getReaderSettings();

        HomepageConfig cfg = new HomepageConfig();

        cfg.setNight(s.isAnimating());
        cfg.setRtl(LocaleUtils.isRtl(ctx));
        cfg.setAccentColor(s.getHomepageBackgroundColor());
        cfg.setBackgroundPath(s.getProfileName());

        ButtonLayout buttons = s.getRendererOptions();
        // layout
        int width = buttons.getWidth();
        int height = buttons.getHeight();
        // A missing side takes the other side's value, and 54 is used when both are zero: width 0
        // and height 40 gives 40x40, and width 0 and height 0 gives 54x54.
        int canvasSize = (width == 0) ?
                (height == 0 ? 54 : height) :
                width;
        width = width == 0 ? canvasSize : width;
        height = height == 0 ? canvasSize : height;
        cfg.setFavoriteItemWidth(width);
        cfg.setFavoriteItemHeight(height);
        float smallestSide = Math.min(height, width) / 2f;
        // The percent scales half the shorter side, so 54x40 at 50 percent gives 20 * 0.5 = 10.
        cfg.setFavoriteItemRadius((int) (smallestSide * (buttons.getPercent() / 100f)));
        cfg.setFavoriteColorDisabled(buttons.isLabelVisible());
        cfg.setFavoriteIconDisabled(buttons.isHidden());

        LogoDesignInfo logo = s.getNavigator();
        // logo
        cfg.setLogoWidth(logo.getIconSize());
        cfg.setLogoHeight(logo.getFontSize());
        // With no size set at all, the logo falls back to 72 wide and 0 high.
        if (cfg.getLogoHeight() == 0 && cfg.getLogoWidth() == 0) {
            cfg.setLogoWidth(72);
        }
        float largestSide = Math.max(cfg.getLogoWidth(), cfg.getLogoHeight());
        // The radius scales half the longer side by the opacity percent, so the 72 fallback at 100
        // gives 36.
        cfg.setLogoRadius((int) ((largestSide / 2f) * (logo.getOpacity() / 100f)));
        cfg.setLogoBold(logo.isBold());
        cfg.setLogoFontSize(logo.getTitleSize());
        cfg.setLogoItalic(logo.isItalic());
        String logoPath = s.getAuthorName();
        if (logoPath != null && !logoPath.isEmpty()) {
            cfg.logoPath = logoPath;
        }

        // search bar
        ColorScheme c = s.getOrientationLock();
        cfg.setSearchBarLineEnabled(c.getCaptionPlacement());
        cfg.setSearchBarAlpha(c.getTransparency() / 100f);
        cfg.setSearchBarStrokeAlpha(c.getBrightness() / 100f);
        cfg.setSearchBarStrokeWidth(c.getBoxShadow());
        // Corner radius is a percentage of half the bar's 46px height.
        cfg.setSearchBarRadius((int) ((c.getSaturation() / 100f) * 23f));

        // switches
        BitmapCache b = s.getBitmapCache();
        // The search bar is shown only when the bitmap cache's background flag is false.
        cfg.setSearchBarEnabled(!b.getBackground());
        cfg.setUsingBlur(b.getForeground());

        BackgroundDesignInfo styleSheet = s.getBackgroundDesignInfo();

        //  background
        cfg.setLight(styleSheet.hasLightOverride() ? styleSheet.isLightBackground() : !cfg.isNight());
        // Overlay opacity is capped at 0.8, so 100 percent gives 0.8 and 50 percent gives 0.5.
        cfg.setBackgroundOpacity(Math.min(0.8f, styleSheet.getOverlayOpacity() / 100f));

        cfg.setAdditionalStyleSheet(s.getAppName());

        return cfg;
    }

    /**
     * fromCallable defers the render until subscription and runs it on an io thread, then emits
     * the HTML path.
     */
    public static Observable<String> generateAsync(Context ctx, final String outputPath, String cssFilePath, HomepageConfig cfg) {
        return Observable.fromCallable(() -> generateHomepage(ctx, outputPath, cssFilePath, cfg))
                .subscribeOn(Schedulers.io());
    }

    public static Observable<String> loadHomepageUrl(Context ctx) {
        HomepageConfig cfg = createConfig(ctx);

        String cssFile = new File(ctx.getFilesDir(), "homepage.css").getAbsolutePath();
        String htmlFile = new File(ctx.getFilesDir(), "homepage2.html").getAbsolutePath();

        // Both renders start at once on io threads, but the class lock runs them one after the
        // other in either order; zip emits one URL when both finish, and an error from either ends
        // the stream.
        return Observable.zip(
                prepareCssAsync(cssFile, cfg),
                generateAsync(ctx, htmlFile, cssFile, cfg),
                (cssFile$, htmlFile$) -> "file://" + htmlFile$
        );
    }

    public static Observable<String> prepareCssAsync(String cssFile, HomepageConfig cfg) {
        // The pair is built eagerly, but prepareCss runs only on subscription, on an io thread.
        return Observable.just(new Pair<>(cfg, cssFile))
                .map(p -> prepareCss(p.second, p.first))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Synchronized, as prepareCss is: the designer's preview builds the files on an io thread while
     * the browser may build them on the main thread, and a second writer truncating the file while
     * the first is read left an empty page.
     */
    public static synchronized String generateHomepage(Context ctx, String htmlFilePath, String cssFilePath, HomepageConfig cfg) {
        // The page is rebuilt only when the flag is set or the file is missing; otherwise the
        // existing file is reused as is.
        boolean shouldRegenerate = OptionFlags.getInstance().isSansSerif();
        if (!shouldRegenerate && new File(htmlFilePath).exists()) {
            return htmlFilePath;
        }

        List<HistoryItem> items = AppComponent2.getHistoryStore().getAllSorted();

        List<HomepageFavorite> bookmarks = new ArrayList<>();

        for (HistoryItem item : items) {
            // The non-greedy pattern removes each tag separately, so <b>News</b> becomes News.
            String title = item.getTitle().trim().replaceAll("<.*?>", "");
            String url = item.getUrl();
            // Double quotes become &quot; so the display URL can sit inside a quoted HTML
            // attribute.
            String encodedUrl = InternalUrls.toDisplayUrl(url).replace("\"", "&quot;");
            String colour = colorHex(url);
            String iconType = IconCache.getIconRelativePath(url);
            String initial = StringUtils.firstCodePoint(title);

            bookmarks.add(new HomepageFavorite(encodedUrl, title, initial, iconType, colour));
        }

        String logoPath = AppComponent2.getReaderSettings().getAuthorName();

        FileTextSink output = new FileTextSink(htmlFilePath);

        PageRenderer.instance.renderPage(
                output,
                cfg,
                cssFilePath,
                logoPath,
                bookmarks,
                ctx.getString(R.string.str019b),
                ctx.getString(R.string.str0007),
                ctx.getString(R.string.str02c4)
        );

        // The flag is cleared only after rendering returns, so if renderPage throws, the next call
        // rebuilds again.
        OptionFlags.getInstance().setSansSerif(false);

        return htmlFilePath;
    }

    public static synchronized String prepareCss(String cssFilePath, HomepageConfig cfg) {
        // Follows the same reuse rule as generateHomepage, driven by its own flag so the styles
        // and the page can be invalidated separately.
        boolean shouldRegenerate = OptionFlags.getInstance().isMonospace();
        if (!shouldRegenerate && new File(cssFilePath).exists()) {
            return cssFilePath;
        }

        FileTextSink output = new FileTextSink(cssFilePath);

        PageRenderer.instance.renderStyles(output, cfg);
        OptionFlags.getInstance().setMonospace(false);

        return cssFilePath;
    }

    /**
     * Runs on the calling thread: the stylesheet is prepared first, then the page that links to
     * it.
     */
    public static String prepareHomepageUrl(Context ctx) {
        HomepageConfig cfg = createConfig(ctx);

        String cssFile = new File(ctx.getFilesDir(), "homepage.css").getAbsolutePath();
        String htmlFile = new File(ctx.getFilesDir(), "homepage2.html").getAbsolutePath();

        prepareCss(cssFile, cfg);
        generateHomepage(ctx, htmlFile, cssFile, cfg);

        return "file://" + htmlFile;
    }

}
