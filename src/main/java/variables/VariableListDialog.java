package variables;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Lists the variables a config screen offers; picking one hands its name to the host activity,
 * which inserts it into the field the dialog was opened for.
 */
public class VariableListDialog extends DialogFragment {

    public static final String TAG = "VariableListDialog";

    private static final String ARG_FIELD_ID = "field_id";
    private static final String ARG_VARIABLES = "variables";

    /**
     * Implemented by the activity that shows the dialog.
     */
    public interface VariableSelectionListener {
        void insertText(int fieldId, String text);
    }

    /**
     * @param fieldId   id of the EditText the chosen variable goes into
     * @param variables the variables to list, in order
     */
    public static VariableListDialog newInstance(final int fieldId, final ArrayList<Variable> variables) {
        final Bundle args = new Bundle();
        args.putInt(ARG_FIELD_ID, fieldId);
        args.putSerializable(ARG_VARIABLES, variables);
        final VariableListDialog dialog = new VariableListDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int fieldId = getArguments().getInt(ARG_FIELD_ID);
        final ArrayList<Variable> variables = (ArrayList<Variable>) getArguments().getSerializable(ARG_VARIABLES);
        final CharSequence[] items = new CharSequence[variables.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = variables.get(i).getDescription();
        }
        return new AlertDialog.Builder(getActivity())
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((VariableSelectionListener) getActivity()).insertText(fieldId, variables.get(which).getName());
                }
            })
            .create();
    }
}
