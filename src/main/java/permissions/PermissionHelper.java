package permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.ui.MainActivity;

import app.tile.NotificationChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks and asks for runtime permissions on behalf of an activity. The answer to a request
 * arrives in the activity's onRequestPermissionsResult.
 */
public class PermissionHelper {

    /**
     * Id of the "tap here" notification posted when a service finds a permission missing.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Activity activity;

    /**
     * Can be built before the activity's onCreate; the activity is only used later.
     */
    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The permission that lets the app read images on this Android version.
     */
    public static String getPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Manifest.permission.READ_MEDIA_IMAGES;
        }
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * The permissions that tiles with a custom image need.
     */
    public static String[] getRequiredPermissions() {
        return new String[]{getPermission()};
    }

    /**
     * Returns true when the permission is granted. Otherwise posts a notification on the
     * permission channel, with the given text, that opens MainActivity to ask for it.
     */
    public static boolean hasPermission(Context context, String permission, int textId) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        NotificationChannels.createChannel(context, NotificationChannels.ChannelType.PERM_CHANNEL);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationChannels.ChannelType.PERM_CHANNEL.getChannelId())
                .setSmallIcon(R.drawable.ic_settings)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textId))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
        return false;
    }

    public boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions of the map that are not granted yet. Each maps to the id of a
     * string that tells why it is needed, or 0. Returns true when all are granted already;
     * otherwise the answer arrives in onRequestPermissionsResult with the request code. When
     * Android says a reason should be shown, a dialog shows it before the request.
     */
    public boolean requestPermissions(Map<String, Integer> permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        ArrayList<Integer> reasons = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : permissions.entrySet()) {
            String permission = entry.getKey();
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            missing.add(permission);
            Integer reason = entry.getValue();
            if (reason != null && reason != 0 && !reasons.contains(reason)
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                reasons.add(reason);
            }
        }

        if (missing.isEmpty()) {
            return true;
        }

        String[] toAsk = missing.toArray(new String[0]);
        if (reasons.isEmpty()) {
            ask(toAsk, requestCode);
        } else {
            ReasonDialog.newInstance(toAsk, requestCode, reasons)
                    .show(activity.getFragmentManager(), ReasonDialog.TAG);
        }
        return false;
    }

    void ask(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Shows why the permissions are needed, then asks for them. It cannot be cancelled, so the
     * request always follows. Its host must implement {@link PermissionHelperProvider}.
     */
    public static class ReasonDialog extends DialogFragment {

        static final String TAG = "permission_reason";

        static ReasonDialog newInstance(String[] permissions, int requestCode, ArrayList<Integer> reasons) {
            ReasonDialog dialog = new ReasonDialog();
            Bundle args = new Bundle();
            args.putStringArray("permissions", permissions);
            args.putInt("code", requestCode);
            args.putIntegerArrayList("reasons", reasons);
            dialog.setArguments(args);
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle args = getArguments();
            StringBuilder message = new StringBuilder();

            for (int reason : args.getIntegerArrayList("reasons")) {
                if (message.length() > 0) {
                    message.append("\n\n");
                }
                message.append(getString(reason));
            }

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (d, which) ->
                            ((PermissionHelperProvider) getActivity()).getPermissionHelper()
                                    .ask(args.getStringArray("permissions"), args.getInt("code")))
                    .create();
        }
    }
}
