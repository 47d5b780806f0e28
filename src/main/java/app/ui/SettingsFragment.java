/*
 * Builds the settings screen from an XML resource and routes clicks on its preferences. Most go to
 * this fragment, which opens a web page, a store search, a mail chooser, a share chooser, another
 * app, a license dialog or the tile list. The two grant preferences are handled by the host
 * activity, which must implement the click listener interface; their listeners are set in onCreate
 * and in either attach callback once the preferences exist, and are cleared on detach. When no app
 * can handle a request, most cases show a short toast.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.ui.TileListActivity;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Kept as fields so attach and detach can rebind or clear their listeners; null until onCreate
     * finds them, or if the XML lacks them.
     */
    private Preference grantPrimaryPref;
    private Preference grantSdcardPref;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (grantSdcardPref != null) {
            // The cast throws ClassCastException if the host does not implement the click
            // listener.
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Every key looked up here must exist in the XML, since findPreference returns null for a
        // missing key and the call would then throw.
        findPreference("share").setOnPreferenceClickListener(this);
        findPreference("contact").setOnPreferenceClickListener(this);
        findPreference("other_apps").setOnPreferenceClickListener(this);
        findPreference("tasker").setOnPreferenceClickListener(this);
        findPreference("manage_tiles").setOnPreferenceClickListener(this);
        findPreference("license").setOnPreferenceClickListener(this);
        findPreference("privacy").setOnPreferenceClickListener(this);
        grantPrimaryPref = findPreference("grant_primary");
        if (grantPrimaryPref != null) {
            // The grant preferences go to the host activity, not this fragment, so
            // onPreferenceClick never sees them.
            grantPrimaryPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
        grantSdcardPref = findPreference("grant_sdcard");
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listeners drops the references to the detached host.
        if (grantPrimaryPref != null) {
            grantPrimaryPref.setOnPreferenceClickListener(null);
        }
        if (grantSdcardPref != null) {
            grantSdcardPref.setOnPreferenceClickListener(null);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys not matched below, and the privacy, tasker, license and tile list cases, return
        // false; only the store, contact and share cases return true.
        String key = preference.getKey();
        switch (key) {
            case "privacy":
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Any exception from starting the viewer, such as when no browser is present,
                    // is swallowed with no message.
                    intent.setData(Uri.parse("http://apps.example/policy.html"));
                    startActivity(intent);
                } catch (Exception e) {
                    // browser doesn't exist
                }
                break;
            case "other_apps":
                // This declaration stays in scope for the later cases, which assign to it instead
                // of declaring their own.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pub:Sample Publisher"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // The store intent is only started when at least one activity resolves it; an
                // empty list shows the not-found toast instead.
                List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
                if (list.size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "contact":
                // A SENDTO intent with a mailto address targets apps that handle mail; the subject
                // is the app name.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.send_with)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "share":
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String title = getActivity().getResources().getString(R.string.share_pref_title);
                // Subject is the share title, a space and the app name; the chooser is titled with
                // the share title alone.
                intent.putExtra(Intent.EXTRA_SUBJECT, title + " " + getActivity().getResources().getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.quicktask");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                try {
                    startActivity(Intent.createChooser(intent, title));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                return true;
            case "tasker":
                PackageManager pm = getActivity().getPackageManager();
                try {
                    // The first package name is tried before the second; a null launch intent
                    // means that package is not installed or has no launcher entry.
                    Intent launchTasker = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                    if (launchTasker == null) {
                        launchTasker = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
                    }
                    if (launchTasker != null) {
                        // NEW_TASK starts the other app in its own task rather than on top of this
                        // one.
                        launchTasker.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchTasker);
                    } else {
                        Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case "license":
                // Shown through the child fragment manager so the dialog belongs to this fragment.
                MessageDialogFragment newFragment = MessageDialogFragment.newInstance(R.string.license, R.string.lic_msg);
                newFragment.show(getChildFragmentManager(), "LicenseDialog");
                break;
            case "manage_tiles":
                startActivity(new Intent(getContext(), TileListActivity.class));
                break;
        }
        return false;
    }
}
