package plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.URISyntaxException;

/**
 * Tasker's extensions to the Locale plug-in protocol: host capabilities, relevant variables,
 * variable replacement, requested timeout, completion of a pending setting, returned variables and
 * the pass-through data of a requery.
 */
public final class PluginIntents {

    private static final String BASE_KEY = "net.dinglisch.android.tasker";
    private static final String EXTRAS_PREFIX = BASE_KEY + ".extras.";

    /**
     * Bitmask of what the host supports, sent with the edit, fire and query intents.
     */
    private static final String EXTRA_HOST_CAPABILITIES = EXTRAS_PREFIX + "HOST_CAPABILITIES";
    private static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 4;
    private static final int CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
    private static final int CAPABILITY_RELEVANT_VARIABLES = 16;
    private static final int CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION = 32;

    private static final String EXTRA_VARIABLES_BUNDLE = EXTRAS_PREFIX + "VARIABLES";
    private static final String EXTRA_RELEVANT_VARIABLES = BASE_KEY + ".RELEVANT_VARIABLES";

    /**
     * Tasker versions above this one replace variables on fire even without the capability extra.
     */
    private static final int FIRST_ON_FIRE_VARIABLES_TASKER_VERSION = 80;

    private PluginIntents() {
    }

    private static boolean hostSupports(final Bundle extrasFromHost, final int capability) {
        if (extrasFromHost == null) {
            return false;
        }
        return (extrasFromHost.getInt(EXTRA_HOST_CAPABILITIES, 0) & capability) == capability;
    }

    /**
     * Whether the host shows and accepts relevant variables, given the extras of the edit intent.
     */
    public static boolean supportsVariables(final Bundle extrasFromHost) {
        return hostSupports(extrasFromHost, CAPABILITY_RELEVANT_VARIABLES);
    }

    /**
     * Tells the host which variables the plug-in sets; each entry is "%name\nTitle\nDescription".
     */
    public static void setVariableNames(final Intent intentToHost, final String[] variableNames) {
        intentToHost.putExtra(EXTRA_RELEVANT_VARIABLES, variableNames);
    }

    /**
     * @return the variables the host offers to the edit activity, or {@code null} when it sends none
     */
    public static String[] getVariableNames(final Bundle extrasFromHost) {
        return extrasFromHost.getStringArray(EXTRA_RELEVANT_VARIABLES);
    }

    /**
     * Puts the variables to set in the host into the result extras of a query or fire receiver.
     */
    public static void addResultBundle(final Bundle resultExtras, final Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
    }

    /**
     * The data a plug-in attaches to its REQUEST_QUERY, which the host hands back in the
     * QUERY_CONDITION it sends for that event.
     */
    public static final class Event {

        private static final String EXTRA_PASS_THROUGH_DATA = EXTRAS_PREFIX + "PASS_THROUGH_DATA";

        private Event() {
        }

        public static void addPassThroughData(final Intent requestQueryIntent, final Bundle data) {
            requestQueryIntent.putExtra(EXTRA_PASS_THROUGH_DATA, data);
        }

        public static boolean hasPassThroughData(final Bundle extrasFromHost) {
            return extrasFromHost != null && extrasFromHost.containsKey(EXTRA_PASS_THROUGH_DATA);
        }

        public static Bundle retrievePassThroughData(final Intent queryConditionIntent) {
            return queryConditionIntent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }
    }

    public static final class Condition {

        private Condition() {
        }

        /**
         * Whether the host takes variables back from the condition query receiver.
         */
        public static boolean hostSupportsVariableReturn(final Bundle extrasFromHost) {
            return hostSupports(extrasFromHost, CAPABILITY_CONDITION_RETURN_VARIABLES);
        }
    }

    /**
     * Setting (action) plug-in extensions.
     */
    public static final class Setting {

        private static final String BUNDLE_KEY_VARIABLE_REPLACE_KEYS = EXTRAS_PREFIX + "VARIABLE_REPLACE_KEYS";
        private static final String EXTRA_REQUESTED_TIMEOUT = EXTRAS_PREFIX + "REQUESTED_TIMEOUT";
        private static final String EXTRA_COMPLETION_INTENT = EXTRAS_PREFIX + "COMPLETION_INTENT";
        private static final String EXTRA_RESULT_CODE = EXTRAS_PREFIX + "RESULT_CODE";

        private Setting() {
        }

        /**
         * Whether the host replaces variables in the bundle keys named by setVariableReplaceKeys. Tasker
         * versions from before the capability extra are recognised by the calling package.
         */
        public static boolean hostSupportsOnFireVariableReplacement(final Activity editActivity) {
            if (hostSupports(editActivity.getIntent().getExtras(), CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT)) {
                return true;
            }
            final ComponentName callingActivity = editActivity.getCallingActivity();
            if (callingActivity == null || !callingActivity.getPackageName().startsWith(BASE_KEY)) {
                return false;
            }
            try {
                return editActivity.getPackageManager().getPackageInfo(callingActivity.getPackageName(), 0).versionCode
                    > FIRST_ON_FIRE_VARIABLES_TASKER_VERSION;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Names the bundle keys whose values the host should replace variables in before each fire.
         */
        public static void setVariableReplaceKeys(final Bundle resultBundleToHost, final String[] keys) {
            resultBundleToHost.putString(BUNDLE_KEY_VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        /**
         * Whether the host can wait for a setting to finish, given the extras of the edit intent.
         */
        public static boolean hostSupportsSynchronousExecution(final Bundle extrasFromHost) {
            return hostSupports(extrasFromHost, CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION);
        }

        /**
         * Asks the host to wait up to the given number of milliseconds for the setting to finish.
         */
        public static void requestTimeoutMS(final Intent intentToHost, final int timeoutMs) {
            intentToHost.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMs);
        }

        /**
         * Finishes a setting whose fire receiver answered with the pending code (3): broadcasts the
         * host's completion intent, taken from the original fire intent, with the result code and
         * the variables. Does nothing when the fire intent carries no usable completion intent.
         */
        public static void sendResult(final Context context, final Intent originalFireIntent, final int resultCode,
            final Bundle variables) {
            final String completion = originalFireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (completion == null) {
                return;
            }
            final Intent completionIntent;
            try {
                completionIntent = Intent.parseUri(completion, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return;
            }
            completionIntent.putExtra(EXTRA_RESULT_CODE, resultCode);
            if (variables != null) {
                completionIntent.putExtra(EXTRA_VARIABLES_BUNDLE, variables);
            }
            context.sendBroadcast(completionIntent);
        }
    }
}
