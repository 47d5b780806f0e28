/*
 * Shows an alert with a title, a message whose web and email addresses are marked as links, and
 * one OK button that dismisses it.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;

public class MessageDialogFragment extends DialogFragment {

    public static MessageDialogFragment newInstance(int title, int message) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        // Resource ids are stored as fragment arguments, so the dialog can be rebuilt from them
        // after recreation.
        args.putInt("title", title);
        args.putInt("msg", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int msg = getArguments().getInt("msg");

        // The message id is resolved to text first, because linkifying needs a spannable string.
        SpannableString link = new SpannableString(getResources().getString(msg));
        Linkify.addLinks(link, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(link)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
