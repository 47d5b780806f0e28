package app.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.quicktask.R;

import plugin.PluginIntents;
import variables.Variable;
import variables.VariableListDialog;
import util.TitleUtil;

import tile.extras.BundleValidator;
import tile.extras.TileOperation;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLocaleActivity extends Activity implements VariableListDialog.VariableSelectionListener {

    /**
     * If the operation class cannot be instantiated, operation stays null and isBundleValid will
     * throw on first use.
     */
    public <T extends TileOperation> BaseLocaleActivity(Class<T> typeClass) {
        try {
            this.operation = typeClass.newInstance();
        } catch (Exception ignored) {
            operation = null;
        }
    }

    /**
     * Back does nothing, so the only ways out are the home, save and don't-save menu items.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

    private boolean discardChanges = false;
    private ArrayList<Variable> variables = new ArrayList<Variable>();
    /**
     * Maps an ImageButton id to the id of its linked EditText. A missing key reads as 0, which
     * showVariableDialog treats as "not linked".
     */
    private SparseIntArray buttonToTextIds = new SparseIntArray();
    private SparseArray<EditText> textFields = new SparseArray<>();

    private TileOperation operation;

    /**
     * Subclasses must override this method to indicate whether the input should be saved.
     *
     * @return {@code true} if the input can be saved
     */
    public abstract boolean isInputValid();

    /**
     * This method is called when the {@code Activity} is being configured.
     *
     * @param savedInstanceState map of data
     * @param pluginBundle       bundle from the calling intent
     */
    protected abstract void onPluginCreate(final Bundle savedInstanceState, final Bundle pluginBundle);

    /**
     * Cuts the blurb to the resource maximum. For example, with a maximum of 60 a 75-character
     * blurb keeps its first 60 characters. A null blurb throws.
     */
    static String truncateBlurb(final Context context, final String blurbText) {
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        if (blurbText.length() > maxBlurbLength) {
            return blurbText.substring(0, maxBlurbLength);
        }
        return blurbText;
    }

    /**
     * @return the blurb to display in the host app
     */
    protected abstract String getBlurb();

    /**
     * Checks the given bundle with the tile operation of this activity.
     *
     * @param pluginBundle bundle to check
     * @return true if the bundle is valid
     */
    protected boolean isBundleValid(final Bundle pluginBundle) {
        return operation.isValid(pluginBundle);
    }

    /**
     * @return plug-in's {@code Bundle} to be returned in the result, or {@code null} if there was an error that
     * prevented a bundle from being created.
     */
    protected abstract Bundle getPluginBundle();

    /**
     * @return the bundle keys whose values the host replaces variables in, or {@code null} for none
     */
    protected List<String> getVariableReplaceKeys() {
        return null;
    }

    /**
     * Returns how long the host should wait for the setting to finish, added to the result when the
     * host supports it and the value is above 0.
     * <p>
     * This method defaults to returning {@code 0}.
     *
     * @return the requested timeout in milliseconds
     */
    protected int getRequestedTimeoutMs() {
        return 0;
    }

    protected List<String> getExtraVariables() {
        return null;
    }

    /**
     * Inflates the menu resources into the provided {@code menu}.
     * <p>
     * By default, this implementation inflates the shared save/dontsave menu.
     *
     * @param menu menu provided by the OS
     */
    protected void inflateMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    /**
     * Finishes the {@code Activity} if the input is valid; otherwise returns without ending it.
     */
    protected void tryFinish() {
        if (!isInputValid()) {
            return;
        }
        finish();
    }

    /**
     * Finishes the {@code Activity}, indicating that the result should be saved.
     */
    @Override
    public void finish() {
        // A discarded session finishes without calling setResult, so the caller gets whatever
        // result was already set, by default canceled.
        if (!isDiscarded()) {

            /*
             * The parameters that will be used for the result Intent
             */
            final String blurb = getBlurb();
            final Intent resultIntent = new Intent();

            final Bundle resultBundle = getPluginBundle();

            // With no bundle the activity closes without a result, even though the user did not
            // discard.
            if (null == resultBundle) {
                super.finish();
                return;
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

            final String truncatedBlurb = truncateBlurb(this, blurb);

            // Replace keys go into the bundle itself, and only when the host supports them and the
            // list is non-empty.
            if (PluginIntents.Setting.hostSupportsOnFireVariableReplacement(this)) {
                final List<String> replaceKeys = getVariableReplaceKeys();
                if (replaceKeys != null && replaceKeys.size() > 0) {
                    PluginIntents.Setting.setVariableReplaceKeys(resultBundle, replaceKeys.toArray(new String[replaceKeys.size()]));
                }
            }

            // Variable names and the timeout depend on what the calling intent advertises, and they are
            // written to the result intent rather than the bundle.
            if (PluginIntents.supportsVariables(getIntent().getExtras())) {
                final List<String> variables = getExtraVariables();
                if (variables != null && variables.size() > 0) {
                    PluginIntents.setVariableNames(resultIntent, variables.toArray(new String[variables.size()]));
                }
            }

            if (PluginIntents.Setting.hostSupportsSynchronousExecution(getIntent().getExtras())) {
                final int timeoutMs = getRequestedTimeoutMs();
                // Zero and negative timeouts are never sent.
                if (timeoutMs > 0) {
                    PluginIntents.Setting.requestTimeoutMS(resultIntent, timeoutMs);
                }
            }

            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncatedBlurb);

            setResult(RESULT_OK, resultIntent);
        }

        super.finish();
    }

    /**
     * @return {@code true} if {@link #finish()} should not save changes. This is set from the "Don't Save" menu.
     */
    protected boolean isDiscarded() {
        return discardChanges;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes from the calling app's label, so it has to be set before the content is
        // configured.
        updateTitle();
        // Both checks run before the bundle is handed to onPluginCreate.
        BundleValidator.validateIntent(getIntent());
        final Bundle bundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleValidator.validateBundle(bundle);
        // Variables offered by the host come first, then the global ones. Both lists are empty
        // when the host lacks variable support.
        if (PluginIntents.supportsVariables(getIntent().getExtras())) {
            final String[] activityVariables = PluginIntents.getVariableNames(getIntent().getExtras());
            if (activityVariables != null) {
                for (String v : activityVariables) {
                    variables.add(new Variable(v, v));
                }
            }
            final String[] globalVariables = getResources().getStringArray(R.array.global_variables);
            for (String v : globalVariables) {
                variables.add(new Variable(v, v));
            }
        }

        // The bundle may be null for a new configuration, since the subclass receives it exactly
        // as read from the intent.
        onPluginCreate(savedInstanceState, bundle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        inflateMenu(menu);
        updateSubtitle();
        setupActionBarIcon();
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int id = item.getItemId();

        if (android.R.id.home == id) {
            tryFinish();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == id) {
            discardChanges = true;
            finish();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == id) {
            // Invalid input keeps the activity open, but the event still counts as handled.
            if (!isInputValid()) {
                return true;
            }
            finish();
            return true;
        } else {
            return handleOtherMenuItem(item);
        }
    }

    protected boolean handleOtherMenuItem(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSubtitle() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            final String subtitle = TitleUtil.buildSubtitle(getApplicationContext(), getIntent(), getString(R.string.app_name));
            actionBar.setSubtitle(subtitle);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateTitle() {
        CharSequence callingActivityLabel = null;
        try {
            // getCallingPackage() is null unless the activity was started for a result. In that
            // case, or when the package is unknown, the default title stays.
            callingActivityLabel = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        if (null != callingActivityLabel) {
            setTitle(callingActivityLabel);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBarIcon() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            if (actionBar != null) {
                actionBar.setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
    }

    @Override
    public void insertText(int id, String what) {
        final EditText text = textFields.get(id);
        if (text != null) {
            // The insert position is clamped to 0 because getSelectionStart returns -1 when there
            // is no selection.
            text.getText().insert(Math.max(text.getSelectionStart(), 0), what);
        }
    }

    /**
     * Both views need ids other than 0, because 0 means "no link" in showVariableDialog.
     */
    protected void linkButton(ImageButton button, EditText text) {
        buttonToTextIds.put(button.getId(), text.getId());
        textFields.put(text.getId(), text);
    }

    protected void showVariableDialog(int buttonId) {
        final int fieldId = buttonToTextIds.get(buttonId);
        if (fieldId != 0) {
            final VariableListDialog fragment = VariableListDialog.newInstance(fieldId, variables);
            fragment.show(getFragmentManager(), VariableListDialog.TAG);
        }
    }
}
