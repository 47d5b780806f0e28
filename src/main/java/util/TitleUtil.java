package util;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the action bar subtitle of a plug-in config screen.
 */
public final class TitleUtil {

    private static final String EXTRA_BREADCRUMB = "com.twofortyfouram.locale.intent.extra.BREADCRUMB";

    private TitleUtil() {
    }

    /**
     * Appends the current crumb to the host's breadcrumb, e.g. "Task > Plugin > QuickTask"; with
     * no breadcrumb the current crumb alone.
     */
    public static String buildSubtitle(final Context context, final Intent intent, final String currentCrumb) {
        final String breadcrumb = intent.getStringExtra(EXTRA_BREADCRUMB);
        if (breadcrumb == null) {
            return currentCrumb;
        }
        return breadcrumb + " > " + currentCrumb;
    }
}
