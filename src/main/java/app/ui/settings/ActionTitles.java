/*
 * Turns an integer action code into a localized title string through a fixed table of string
 * resources, and throws for any code the table does not list.
 */
package app.ui.settings;

import android.content.Context;

import mark.viz.gp.R;

public class ActionTitles
{
	/**
	 * Accepts codes 0 to 20 and 24 to 29; 21, 22, 23, negatives and anything above 29 reach the
	 * default branch and throw IllegalArgumentException, so callers must pass only mapped codes.
	 * For example, 5 resolves the text of R.string.str0023.
	 */
	public static String titleFor(Context context, int initValue)
	{
        int resId = 0;
        switch (initValue) {
		case 0:
			resId = R.string.str024c;
			break;
			
		case 1:
			resId = R.string.str0251;
			break;
			
		case 2:
			resId = R.string.str0252;
			break;
			
		case 3:
			resId = R.string.str0244;
			break;
			
		case 4:
			resId = R.string.str0249;
			break;
			
		case 5:
			resId = R.string.str0023;
			break;
			
		case 6:
			resId = R.string.str0000;
			break;
			
		case 7:
			resId = R.string.str024d;
			break;
			
		case 8:
			resId = R.string.str024f;
			break;
			
		case 9:
			resId = R.string.str0245;
			break;
			
		case 10:
			resId = R.string.str024a;
			break;
			
		case 11:
			resId = R.string.str024b;
			break;
			
		case 12:
			resId = R.string.str0246;
			break;
			
		case 13:
			resId = R.string.str0247;
			break;
			
		case 14:
			resId = R.string.str001a;
			break;
			
		case 15:
			resId = R.string.str0035;
			break;
			
		case 16:
			resId = R.string.str000a;
			break;
			
		case 17:
			resId = R.string.str0263;
			break;
			
		case 18:
			resId = R.string.str0259;
			break;
			
		case 19:
			resId = R.string.str0030;
			break;
			
		case 20:
			resId = R.string.str0033;
			break;
			
		case 24:
			resId = R.string.str0283;
			break;
			
		case 25:
			resId = R.string.str0288;
			break;
			
		case 26:
			resId = R.string.str0250;
			break;
			
		case 27:
			resId = R.string.str0124;
			break;
			
		case 28:
			resId = R.string.str024e;
			break;
			
		case 29:
			resId = R.string.str0243;
			break;
			
		default:
			throw new IllegalArgumentException("No title for action: " + initValue);
        }
		
		// Every case assigns resId or the default throws, so the starting 0 is never passed to
		// getString.
		return context.getString(resId);
	}
}
