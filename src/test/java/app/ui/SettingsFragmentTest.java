/*
 * Builds MainActivity under Robolectric, finds settings rows by preference key in the list of the
 * fragment tagged settingsFrag, taps them, and checks what each tap produces: a started intent, a
 * toast or an alert dialog. setUp drains the activities started during startup, so the
 * started-activity queue that click reads holds only intents caused by clicks. The first test
 * registers fake package manager entries so the store search and the launcher component resolve.
 * The second test registers none, so the same two clicks fail and show a toast instead.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;

import com.zenrotro.quicktask.R;
import com.zenrotro.quicktask.ui.MainActivity;
import com.zenrotro.quicktask.ui.TileListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the entries of the settings list, clicked in MainActivity as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Source of the package manager and of the string resources the expected texts are read from.
     */
    private Application app;
    /**
     * A new MainActivity is built for each test; click reads both its fragment and its queue of
     * started activities.
     */
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during startup before any test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        // Drop what the permission flow started, so only the clicks' screens are left.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
    }

    /**
     * Returns the intent the tap started, or null when it started none, as for a toast or a
     * dialog. An unknown key throws instead of returning null, so a renamed preference fails
     * clearly and is not mistaken for a tap that did nothing.
     */
    private Intent click(String key) {
        final ListView list = activity.getFragmentManager().findFragmentByTag("settingsFrag")
                .getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // equals is called on the argument because a row's key may be null; the cast assumes
            // every adapter item is a Preference.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                // getNextStartedActivity removes the intent from the queue, so the next click sees
                // only the intents it caused itself.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Asserts that the tap went through a chooser and unwraps the intent offered inside it from
     * EXTRA_INTENT.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        // Without the entries below, neither the store search nor the launcher component resolves,
        // and those clicks toast instead of starting anything, as the next test shows.
        final PackageManager pm = app.getPackageManager();
        final ComponentName tasker = new ComponentName("net.dinglisch.android.taskerm", "net.dinglisch.android.taskerm.Tasker");
        // A launcher filter is added so the component looks like an installed app that can be
        // launched.
        shadowOf(pm).addActivityIfNotPresent(tasker);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(tasker, launcher);
        // The started intent's data is compared with this exact Uri later, so it must match what
        // the app builds character for character.
        final Uri market = Uri.parse("market://search?q=pub:Sample Publisher");
        // Makes ACTION_VIEW on the market Uri resolvable; a package and class name are enough for
        // resolution.
        final ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);

        final Intent share = chosen(click("share"));
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.zenrotro.quicktask",
                share.getStringExtra(Intent.EXTRA_TEXT));

        final Intent contact = chosen(click("contact"));
        assertEquals(Intent.ACTION_SENDTO, contact.getAction());
        assertEquals("mailto", contact.getData().getScheme());
        assertEquals("support@mail.example", contact.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.app_name), contact.getStringExtra(Intent.EXTRA_SUBJECT));

        // Unlike share and contact, the store search is started directly and not through a
        // chooser.
        assertEquals(market, click("other_apps").getData());

        final Intent openTasker = click("tasker");
        assertEquals(tasker, openTasker.getComponent());
        // Checks only the NEW_TASK bit, because the intent may carry other flags as well.
        assertTrue((openTasker.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        final Intent privacy = click("privacy");
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://apps.example/policy.html", privacy.getDataString());

        assertEquals(TileListActivity.class.getName(), click("manage_tiles").getComponent().getClassName());
    }

    @Test
    public void missingStoreOrTaskerSaysNoAppFound() {
        // No package manager entries exist in this test, so the click starts nothing and returns
        // null.
        assertNull(click("other_apps"));
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
        // Clears the recorded toast so the next assertion can only pass on the toast from the
        // tasker click.
        ShadowToast.reset();

        assertNull(click("tasker"));
        assertEquals(app.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceShowsDialogWithLinkedAddress() {
        // The license entry starts no activity; it shows a dialog instead.
        assertNull(click("license"));

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.license), shadowOf(dialog).getTitle().toString());
        final CharSequence message = shadowOf(dialog).getMessage();
        assertEquals(app.getString(R.string.lic_msg), message.toString());
        // The message must be a Spanned with exactly one URLSpan, the mail link; a plain String
        // message fails the cast.
        final URLSpan[] links = ((Spanned) message).getSpans(0, message.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("mailto:support@mail.example", links[0].getURL());
    }
}
