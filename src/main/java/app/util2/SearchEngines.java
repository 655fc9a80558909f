/*
 * Maps engine ids to search engine objects and display names. Built-in engines have fixed ids from
 * -1 to -12. Saved engines of type 2 come from the sync store, and createEngine builds them from a
 * stored template. getDefaultEngineId turns a two-letter code from AppConfig into a built-in id,
 * and createEngine falls back to that id when an unknown id comes with no template. getEngineList
 * picks which built-ins are offered, and in what order, from the default locale; getEngineName and
 * getAllEngines both build on that list.
 */
package app.util2;

import android.content.Context;

import app.features.AppConfig;
import app.features.AppConfigs;
import app.search.engines.BaiduSearch;
import app.search.engines.BingSearch;
import app.search.engines.CustomSearch;
import app.search.engines.DuckDuckGoSearch;
import app.search.engines.GoogleSearch;
import app.search.engines.HaosouSearch;
import app.search.engines.MetasoSearch;
import app.search.engines.ShenmaSearch;
import app.search.engines.SogouSearch;
import app.search.engines.StartpageSearch;
import app.search.engines.ToutiaoSearch;
import app.search.engines.YahooSearch;
import app.search.engines.YandexSearch;
import app.storage.sync.SearchEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import inject.AppComponent2;

import mark.viz.gp.R;

public class SearchEngines {
    // Built-in engines use negative ids, saved engines positive ones
    public static int getDefaultEngineId() {
        // When tab is true, the code comes from getDefaultUrl and an empty or unknown code falls
        // back to -1; otherwise it comes from getDefaultGroup and falls back to -2. For example,
        // code sg gives -6, and an unknown code outside tab mode gives -2. Every id this returns
        // has its own case in createEngine.
        boolean tab = AppChannels.isBetaBuild() && !AppChannels.isKeyboardHidden();
        AppConfig config = AppConfigs.getConfig();
        String name = tab ? config.getDefaultUrl() : config.getDefaultGroup();
        
        if (name == null || name.isEmpty()) {
            return tab ? -1 : -2;
        }
        
        switch (name) {
            case "bn":
                return -3;
            case "tt":
                return -11;
            case "mt":
                return -12;
            case "yh":
                return -8;
            case "gg":
                return -1;
            case "bd":
                return -2;
            case "sg":
                return -6;
            case "hs":
                return -5;
            case "sm":
                return -4;
            default:
                return tab ? -1 : -2;
        }
    }
    
    /**
     * Builds a new list on each call from the default locale. Country CN moves -2 to the front and
     * adds -12 (subject to a further AppChannels check), -6, -11, -4 and -5; other countries add
     * -8 and -9 instead. -7 is added whenever the language is RU, whatever the country. For
     * country US with language ru, the ids run -1, -7, -2, -3, -8, -9, -10.
     */
    public static List<SearchEngine> getEngineList(Context context) {
        List<SearchEngine> engines = new ArrayList<>();
        
        Locale locale = Locale.getDefault();
        // Both codes are upper-cased with Locale.ROOT so the comparison does not depend on the
        // device locale's case rules.
        String country = locale.getCountry().toUpperCase(Locale.ROOT);
        String language = locale.getLanguage().toUpperCase(Locale.ROOT);
        
        boolean zh = "CN".equals(country);
        if (zh) {
            engines.add(SearchEngine.create(-2, context.getString(R.string.str0077), null));
        }
        
        engines.add(SearchEngine.create(-1, context.getString(R.string.str0186), null));
        
        // Yandex (Russian)
        if ("RU".equals(language)) {
            String name = context.getString(R.string.a14);
            engines.add(SearchEngine.create(-7, name, null));
        }
        
        if (!zh) {
            engines.add(SearchEngine.create(-2, context.getString(R.string.str0077), null));
        }
        
        engines.add(SearchEngine.create(-3, context.getString(R.string.str0078), null));
        
        if (zh) {
            if (!AppChannels.isHuawei()) {
                engines.add(SearchEngine.create(-12, context.getString(R.string.str0207), null));
            }
            engines.add(SearchEngine.create(-6, context.getString(R.string.str02fb), null));
            engines.add(SearchEngine.create(-11, context.getString(R.string.str03b9), null));
            engines.add(SearchEngine.create(-4, context.getString(R.string.str02e0), null));
            engines.add(SearchEngine.create(-5, context
                    .getString(R.string.str0189), null));
        }
        
        if (!zh) {
            engines.add(SearchEngine.create(-8, context.getString(R.string.a13), null));
            engines.add(SearchEngine.create(-9, context
                    .getString(R.string.str0305), null));
        }
        
        engines.add(SearchEngine.create(-10, context.getString(R.string.str0123), null));
        return engines;
    }
    
    /**
     * The chosen engine's search template; a saved engine keeps its template in the settings.
     */
    public static String getSearchUrl(app.flags.ReaderSettings settings) {
        // The engine id comes from getOpacity and the template from getFontFamilyName.
        return createEngine(settings.getOpacity(), settings.getFontFamilyName()).getSearchUrl();
    }

    /**
     * Each built-in id has its own class. Any other id, including 0 and positive ids, becomes a
     * CustomSearch when url is non-empty. Without a template the default id is used instead;
     * getDefaultEngineId only returns ids that have a case here, so the recursive call ends after
     * one step.
     */
    public static app.search.engines.SearchEngine createEngine(int id, String url) {
        app.search.engines.SearchEngine engine;
        switch (id) {
            case -2:
                engine = new BaiduSearch();
                break;
            case -3:
                engine = new BingSearch();
                break;
            case -1:
                engine = new GoogleSearch();
                break;
            case -5:
                engine = new HaosouSearch();
                break;
            case -7:
                engine = new YandexSearch();
                break;
            case -8:
                engine = new YahooSearch();
                break;
            case -9:
                engine = new StartpageSearch();
                break;
            case -6:
                engine = new SogouSearch();
                break;
            case -4:
                engine = new ShenmaSearch();
                break;
            case -10:
                engine = new DuckDuckGoSearch();
                break;
            case -11:
                engine = new ToutiaoSearch();
                break;
            case -12:
                engine = new MetasoSearch();
                break;
            default:
                if (url != null && !url.isEmpty()) {
                    engine = new CustomSearch(url);
                } else {
                    int defaultId = getDefaultEngineId();
                    engine = createEngine(defaultId, "https://www.google.com/search?q=");
                }
                break;
        }
        return engine;
    }
    
    /**
     * True only for positive ids and for ids of -999 or below, so 0 and every built-in id from -1
     * to -12 give false.
     */
    public static boolean isValidEngineId(int id) {
        return id > 0 || id <= -999;
    }
    
    /**
     * Negative ids are looked up in the locale-dependent list, so an id not offered there, such as
     * -7 when the language is not RU, gives an empty name. Positive ids are read from the sync
     * store and named only when their type is 2. Id 0 and any failed lookup give an empty string.
     */
    public static String getEngineName(Context context, int id) {
        if (id == 0) {
            return "";
        }
        
        if (id < 0) {
            List<SearchEngine> engines = getEngineList(context);
            for (SearchEngine engine : engines) {
                if (engine.getId() == id) {
                    return engine.getName();
                }
            }
            return "";
        }
        
        SearchEngine engine = AppComponent2.getHistoryStore().getSyncStore().getById(id);
        if (engine != null && engine.getType() == 2) {
            return engine.getName();
        }
        
        return "";
    }
    
    /**
     * Built-ins come first in their locale order, followed by saved engines of type 2.
     * getEngineList returns a new list on each call, so appending to it does not affect other
     * callers.
     */
    public static List<SearchEngine> getAllEngines(Context context) {
        List<SearchEngine> builtin = getEngineList(context);
        List<SearchEngine> saved;
        saved = AppComponent2.getHistoryStore().getSyncStore().getAll(2);
        
        builtin.addAll(saved);
        return builtin;
    }
}
