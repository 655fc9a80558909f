/*
 * Turns numeric menu ids into MenuInfo entries. buildMenuItem picks a drawable, an icon-name
 * string and a title string for each id, and createItem resolves them against a Context into an
 * icon and a title. Every entry leaves here enabled and unchecked; BrowserMenuDialog then sets
 * check state, titles, subtitles and visibility. getItemIds lists the ids that have their own
 * case.
 */
package app.browser.menu;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import app.browser.items.MenuInfo;
import app.theme.ThemeDrawables;

import mark.viz.gp.R;

/**
 * Maps menu ids to their icon, icon name and title resources.
 */
public class BrowserMenuFactory {

    /**
     * Ids 21 and 22 have no case of their own, and any id without a case ends in the default
     * branch.
     */
    public static MenuInfo buildMenuItem(Context ctx, int id) {
        // Zero means no resource; all three stay 0 only for the default branch.
        int icon = 0;
        int iconName = 0;
        int title = 0;

        // Each case sets only the three resource ids. A new id needs a case here, or it becomes
        // the empty default entry, and getItemIds should list it as well.
        switch (id) {
            case 1: {
                icon = R.drawable.draw0068;
                iconName = R.string.str0351;
                title = R.string.str0024;
                break;
            }

            case 2: {
                icon = R.drawable.draw0028;
                iconName = R.string.str0343;
                title = R.string.str0007;
                break;
            }

            case 3: {
                icon = R.drawable.draw0053;
                iconName = R.string.str034c;
                title = R.string.str001c;
                break;
            }

            case 4: {
                icon = R.drawable.draw0034;
                iconName = R.string.str0347;
                title = R.string.str0017;
                break;
            }

            case 5: {
                icon = R.drawable.draw005a;
                iconName = R.string.str034e;
                title = R.string.str001d;
                break;
            }

            case 6: {
                icon = R.drawable.draw0091;
                iconName = R.string.str035f;
                title = R.string.str0032;
                break;
            }

            // The title here matches the one the dialog uses when no bookmark exists for the url,
            // so the dialog only changes it when a bookmark is found.
            case 7: {
                icon = R.drawable.draw001f;
                iconName = R.string.str033f;
                title = R.string.str0000;
                break;
            }

            case 8: {
                icon = R.drawable.draw0031;
                iconName = R.string.str0346;
                title = R.string.str0028;
                break;
            }

            case 9: {
                icon = R.drawable.draw00a1;
                iconName = R.string.str0361;
                title = R.string.str0034;
                break;
            }

            case 10: {
                icon = R.drawable.draw008f;
                iconName = R.string.str035e;
                title = R.string.str02d6;
                break;
            }

            case 11: {
                icon = R.drawable.draw0048;
                iconName = R.string.str0348;
                title = R.string.str001a;
                break;
            }

            case 12: {
                icon = R.drawable.draw0081;
                iconName = R.string.str035a;
                title = R.string.str002e;
                break;
            }

            case 13: {
                icon = R.drawable.draw0069;
                iconName = R.string.str035b;
                title = R.string.str0031;
                break;
            }

            case 14: {
                icon = R.drawable.draw00a4;
                iconName = R.string.str0362;
                title = R.string.str0035;
                break;
            }

            case 15: {
                icon = R.drawable.draw00a7;
                iconName = R.string.str0364;
                title = R.string.str0033;
                break;
            }

            case 16: {
                icon = R.drawable.draw004f;
                iconName = R.string.str034a;
                title = R.string.str001b;
                break;
            }

            // The dialog always overwrites this title with one of three strings; this one is the
            // choice when neither the italic nor the not-hyphenated case holds.
            case 17: {
                icon = R.drawable.draw0058;
                iconName = R.string.str034d;
                title = R.string.str01a0;
                break;
            }

            case 18: {
                icon = R.drawable.draw007d;
                iconName = R.string.str0358;
                title = R.string.str02a1;
                break;
            }

            case 19: {
                icon = R.drawable.draw00a6;
                iconName = R.string.str0363;
                title = R.string.str004b;
                break;
            }

            case 20: {
                icon = R.drawable.draw0066;
                iconName = R.string.str0350;
                title = R.string.str0216;
                break;
            }

            case 23: {
                icon = R.drawable.draw0064;
                iconName = R.string.str034f;
                title = R.string.str0020;
                break;
            }

            case 24: {
                icon = R.drawable.draw007a;
                iconName = R.string.str0356;
                title = R.string.str0251;
                break;
            }

            case 25: {
                icon = R.drawable.draw0087;
                iconName = R.string.str035c;
                title = R.string.str02b4;
                break;
            }

            case 26: {
                icon = R.drawable.draw0092;
                iconName = R.string.str0360;
                title = R.string.str02eb;
                break;
            }

            case 27: {
                icon = R.drawable.draw0088;
                iconName = R.string.str035d;
                title = R.string.str02dd;
                break;
            }

            case 28: {
                icon = R.drawable.draw001d;
                iconName = R.string.str033e;
                title = R.string.str007b;
                break;
            }

            case 29: {
                icon = R.drawable.draw004c;
                iconName = R.string.str0349;
                title = R.string.str02f0;
                break;
            }

            // Matches the title the dialog uses for a stored column width of 1, where it unchecks
            // the entry.
            case 30: {
                icon = R.drawable.draw0080;
                iconName = R.string.str0359;
                title = R.string.str0255;
                break;
            }

            case 31: {
                icon = R.drawable.draw002f;
                iconName = R.string.str0345;
                title = R.string.str009e;
                break;
            }

            case 32: {
                icon = R.drawable.draw0072;
                iconName = R.string.str0353;
                title = R.string.str027a;
                break;
            }

            case 33: {
                icon = R.drawable.draw0076;
                iconName = R.string.str0354;
                title = R.string.str0283;
                break;
            }

            case 34: {
                icon = R.drawable.draw0021;
                iconName = R.string.str0341;
                title = R.string.str0047;
                break;
            }

            case 35: {
                icon = R.drawable.draw0036;
                iconName = R.string.str0344;
                title = R.string.str00cf;
                break;
            }

            case 36: {
                icon = R.drawable.draw0078;
                iconName = R.string.str0355;
                title = R.string.str0288;
                break;
            }

            case 37: {
                icon = R.drawable.draw006a;
                iconName = R.string.str0352;
                title = R.string.str0241;
                break;
            }

            case 38: {
                icon = R.drawable.draw0050;
                iconName = R.string.str034b;
                title = R.string.str017f;
                break;
            }

            case 39: {
                icon = R.drawable.draw002c;
                iconName = R.string.str0342;
                title = R.string.str005a;
                break;
            }

            // Like id 7, this title matches the dialog's choice when the url has no history entry.
            case 40: {
                icon = R.drawable.draw0020;
                iconName = R.string.str0340;
                title = R.string.str0001;
                break;
            }

            case 41: {
                icon = R.drawable.draw007b;
                iconName = R.string.str0357;
                title = R.string.str0292;
                break;
            }

            default: {
                // Unknown ids become an empty entry with id 22
                id = 22;
                // Because the dialog removes repeats by the requested id, two different unknown
                // ids still both reach here and give two entries with id 22.
                icon = 0;
                iconName = 0;
                title = 0;
                break;
            }
        }

        // Every entry is created enabled and unchecked, whatever its id.
        return createItem(ctx, id, icon, iconName, title, true, false);
    }

    /**
     * A titleId of 0 gives a null title.
     */
    public static MenuInfo createItem(Context ctx, int id, int drawableId, int iconNameId,
            int titleId, boolean enabled, boolean checked) {
        // The icon is looked up from both the drawable id and the icon-name string id through
        // ThemeDrawables.
        return new MenuInfo(id, ThemeDrawables.getIcon(ctx, drawableId, iconNameId),
                titleId == 0 ? null : ctx.getString(titleId), enabled, checked);
    }

    /**
     * Returns the 39 ids that have their own case in buildMenuItem. The HashSet does not keep the
     * listing order, so callers should not rely on iteration order.
     */
    public static Set<Integer> getItemIds() {
        final Set<Integer> ids = new HashSet<>();
        int[] menu = {
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
                24, 25, 26, 23, 27, 28, 29, 30, 31, 32, 33, 40, 34, 35, 36, 37, 38, 39, 41};
        for (int item : menu) {
            ids.add(item);
        }
        return ids;
    }
}
