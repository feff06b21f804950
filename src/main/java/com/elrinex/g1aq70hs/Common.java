/*
 * Static UI helpers: resource lookup by name, dp-to-pixel conversion, a check for quote
 * characters, and making a TextView's links respond to taps.
 */
package com.elrinex.g1aq70hs;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class Common {
    private static final String SPECIAL_CHARS = "'\"`\\‘’“”";

    /** The id of a resource named as "R.type.name" in the app's package, or 0 if there is none. */
    public static int getResourceId(Context context, String name) {
        // "R.drawable.icon" splits into R, drawable and icon, and looks up icon with the type
        // drawable. A name with fewer than three parts throws.
        String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    public static int dp2px(int dp, Context context) {
        // Rounds to the nearest pixel. For example, 5 dp at density 1.5 is 7.5, and adding 0.5
        // gives 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** True when the text holds a quote or a like symbol. */
    public static boolean HasSpecialChar(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (SPECIAL_CHARS.indexOf(text.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Makes the links in the text open when tapped. */
    public static void textHtmlClick(Context context, TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
