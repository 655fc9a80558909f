/*
 * Builds a JavaScript snippet that declares a font file with a CSS @font-face rule and applies it,
 * with system fallbacks and !important, to body text.
 */
package app.browser;

import android.content.Context;

public class FontScripts {
    /**
     * The style element is found by a fixed id and its text is replaced when it already exists, so
     * running the script again swaps the font instead of adding more rules. The path is inserted
     * as is inside double quotes in the CSS url(). The context parameter is not read.
     */
    public static String getCustomFontScript(Context context, String fontFilePath) {
        // 将字体注入到页面，并跳过常见的图标字体和图标元素，仅对普通文本生效
        return "(function(){var i='via_custom_font';var f='@font-face{font-family:ViaCustomFont;font-display:swap;src:url(\"__PATH__\")}body,body :not(.bi):not(.bx):not(.bxr):not(.docon):not(.fa):not(.fab):not(.fad):not(.fal):not(.far):not(.fas):not(.glyphicon):not(.icon):not(.la):not(.las):not(.material-icons):not(.material-icons-outlined):not(.material-icons-round):not(.material-icons-sharp):not(.material-icons-two-tone):not(.material-symbols-outlined):not(.material-symbols-rounded):not(.material-symbols-sharp):not(.md):not(.typcn):not(.uni-btn-icon):not(.uni-icons):not(ion-icon):not(mat-icon):not(maticon):not(mdui-icon):not(i[data-feather]):not(span[data-feather]):not(i[class^=\"ri-\"]):not(span[class^=\"ri-\"]):not([class*=\"fa-\"]):not([class*=\"mce-i-\"]):not([class*=FONT]):not([class*=Font]):not([class*=ICON]):not([class*=Icon]):not([class*=arrow]):not([class*=font]):not([class*=icon]):not([class*=player]){font-family:ViaCustomFont,system-ui,-apple-system,\"Segoe UI\",Roboto,\"Helvetica Neue\",Arial,\"Noto Sans\",\"Liberation Sans\",sans-serif,\"Apple Color Emoji\",\"Segoe UI Emoji\",\"Segoe UI Symbol\",\"Noto Color Emoji\"!important}';var s=document.getElementById(i);if(s){s.innerHTML=f}else{s=document.createElement('style');s.id=i;s.type='text/css';s.innerHTML=f;document.head.appendChild(s)}})();"
            .replace("__PATH__", fontFilePath);
    }
}
