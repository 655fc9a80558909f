package app.browser.menu;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import app.browser.items.MenuInfo;
import app.theme.ThemeDrawables;

import mark.viz.gp.R;

/**
 * Maps menu ids to their icon, title and subtitle resources.
 */
public class BrowserMenuFactory {

    /**
     * Every item starts enabled and unchecked, and the dialog adjusts their state afterwards. Ids
     * 21 and 22 have no entry of their own.
     */
    public static MenuInfo buildMenuItem(Context ctx, int id) {
        int icon = 0;
        int title = 0;
        int subtitle = 0;

        switch (id) {
            case 1: {
                icon = R.drawable.draw0068;
                title = R.string.str0351;
                subtitle = R.string.str0024;
                break;
            }

            case 2: {
                icon = R.drawable.draw0028;
                title = R.string.str0343;
                subtitle = R.string.str0007;
                break;
            }

            case 3: {
                icon = R.drawable.draw0053;
                title = R.string.str034c;
                subtitle = R.string.str001c;
                break;
            }

            case 4: {
                icon = R.drawable.draw0034;
                title = R.string.str0347;
                subtitle = R.string.str0017;
                break;
            }

            case 5: {
                icon = R.drawable.draw005a;
                title = R.string.str034e;
                subtitle = R.string.str001d;
                break;
            }

            case 6: {
                icon = R.drawable.draw0091;
                title = R.string.str035f;
                subtitle = R.string.str0032;
                break;
            }

            case 7: {
                icon = R.drawable.draw001f;
                title = R.string.str033f;
                subtitle = R.string.str0000;
                break;
            }

            case 8: {
                icon = R.drawable.draw0031;
                title = R.string.str0346;
                subtitle = R.string.str0028;
                break;
            }

            case 9: {
                icon = R.drawable.draw00a1;
                title = R.string.str0361;
                subtitle = R.string.str0034;
                break;
            }

            case 10: {
                icon = R.drawable.draw008f;
                title = R.string.str035e;
                subtitle = R.string.str02d6;
                break;
            }

            case 11: {
                icon = R.drawable.draw0048;
                title = R.string.str0348;
                subtitle = R.string.str001a;
                break;
            }

            case 12: {
                icon = R.drawable.draw0081;
                title = R.string.str035a;
                subtitle = R.string.str002e;
                break;
            }

            case 13: {
                icon = R.drawable.draw0069;
                title = R.string.str035b;
                subtitle = R.string.str0031;
                break;
            }

            case 14: {
                icon = R.drawable.draw00a4;
                title = R.string.str0362;
                subtitle = R.string.str0035;
                break;
            }

            case 15: {
                icon = R.drawable.draw00a7;
                title = R.string.str0364;
                subtitle = R.string.str0033;
                break;
            }

            case 16: {
                icon = R.drawable.draw004f;
                title = R.string.str034a;
                subtitle = R.string.str001b;
                break;
            }

            case 17: {
                icon = R.drawable.draw0058;
                title = R.string.str034d;
                subtitle = R.string.str01a0;
                break;
            }

            case 18: {
                icon = R.drawable.draw007d;
                title = R.string.str0358;
                subtitle = R.string.str02a1;
                break;
            }

            case 19: {
                icon = R.drawable.draw00a6;
                title = R.string.str0363;
                subtitle = R.string.str004b;
                break;
            }

            case 20: {
                icon = R.drawable.draw0066;
                title = R.string.str0350;
                subtitle = R.string.str0216;
                break;
            }

            case 23: {
                icon = R.drawable.draw0064;
                title = R.string.str034f;
                subtitle = R.string.str0020;
                break;
            }

            case 24: {
                icon = R.drawable.draw007a;
                title = R.string.str0356;
                subtitle = R.string.str0251;
                break;
            }

            case 25: {
                icon = R.drawable.draw0087;
                title = R.string.str035c;
                subtitle = R.string.str02b4;
                break;
            }

            case 26: {
                icon = R.drawable.draw0092;
                title = R.string.str0360;
                subtitle = R.string.str02eb;
                break;
            }

            case 27: {
                icon = R.drawable.draw0088;
                title = R.string.str035d;
                subtitle = R.string.str02dd;
                break;
            }

            case 28: {
                icon = R.drawable.draw001d;
                title = R.string.str033e;
                subtitle = R.string.str007b;
                break;
            }

            case 29: {
                icon = R.drawable.draw004c;
                title = R.string.str0349;
                subtitle = R.string.str02f0;
                break;
            }

            case 30: {
                icon = R.drawable.draw0080;
                title = R.string.str0359;
                subtitle = R.string.str0255;
                break;
            }

            case 31: {
                icon = R.drawable.draw002f;
                title = R.string.str0345;
                subtitle = R.string.str009e;
                break;
            }

            case 32: {
                icon = R.drawable.draw0072;
                title = R.string.str0353;
                subtitle = R.string.str027a;
                break;
            }

            case 33: {
                icon = R.drawable.draw0076;
                title = R.string.str0354;
                subtitle = R.string.str0283;
                break;
            }

            case 34: {
                icon = R.drawable.draw0021;
                title = R.string.str0341;
                subtitle = R.string.str0047;
                break;
            }

            case 35: {
                icon = R.drawable.draw0036;
                title = R.string.str0344;
                subtitle = R.string.str00cf;
                break;
            }

            case 36: {
                icon = R.drawable.draw0078;
                title = R.string.str0355;
                subtitle = R.string.str0288;
                break;
            }

            case 37: {
                icon = R.drawable.draw006a;
                title = R.string.str0352;
                subtitle = R.string.str0241;
                break;
            }

            case 38: {
                icon = R.drawable.draw0050;
                title = R.string.str034b;
                subtitle = R.string.str017f;
                break;
            }

            case 39: {
                icon = R.drawable.draw002c;
                title = R.string.str0342;
                subtitle = R.string.str005a;
                break;
            }

            case 40: {
                icon = R.drawable.draw0020;
                title = R.string.str0340;
                subtitle = R.string.str0001;
                break;
            }

            case 41: {
                icon = R.drawable.draw007b;
                title = R.string.str0357;
                subtitle = R.string.str0292;
                break;
            }

            default: {
                // Unknown ids become an empty entry with id 22
                id = 22;
                icon = 0;
                title = 0;
                subtitle = 0;
                break;
            }
        }

        return createItem(ctx, id, icon, title, subtitle, true, false);
    }

    /**
     * A titleId of 0 gives a null title.
     */
    public static MenuInfo createItem(Context ctx, int id, int drawableId, int iconNameId,
            int titleId, boolean enabled, boolean checked) {
        return new MenuInfo(id, ThemeDrawables.getIcon(ctx, drawableId, iconNameId),
                titleId == 0 ? null : ctx.getString(titleId), enabled, checked);
    }

    /**
     * Returns every id that has its own entry in buildMenuItem. The set ignores the order of the
     * array.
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
