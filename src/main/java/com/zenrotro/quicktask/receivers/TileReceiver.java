/*
 * Turns a tile click or long-click broadcast into a Locale/Tasker REQUEST_QUERY broadcast for
 * QueryTileActivity. The tile name, click flag and status go along as pass-through data, which
 * QueryReceiver later matches against its conditions. No double-tap flag is added, so
 * QueryReceiver reads these events as not double taps.
 */
package com.zenrotro.quicktask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenrotro.quicktask.ui.QueryTileActivity;

import plugin.PluginIntents;

public class TileReceiver extends BroadcastReceiver {

  public TileReceiver() {
  }

  private Intent createQueryIntent() {
    return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
        .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", QueryTileActivity.class.getName());
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Needs a CLICK or LONG_CLICK action and both the CLICK and TILE extras; anything else is
    // dropped.
    if (intent.getAction() == null || !(intent.getAction().equals("com.zenrotro.quicktask.action.CLICK") ||
        intent.getAction().equals("com.zenrotro.quicktask.action.LONG_CLICK")) || !intent.hasExtra
        ("com.zenrotro.quicktask.extra.CLICK") || !intent.hasExtra("com.zenrotro.quicktask.extra.TILE")) {
      return;
    }

    // When the tile asks for collapse, system dialogs are closed before the query is sent.
    if (intent.getBooleanExtra("com.zenrotro.quicktask.extra.COLLAPSE", false)) {
      context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    Bundle bundle = new Bundle();
    bundle.putString("com.zenrotro.quicktask.extra.TILE", intent.getStringExtra("com.zenrotro.quicktask.extra.TILE"));
    bundle.putBoolean("com.zenrotro.quicktask.extra.CLICK", intent.getBooleanExtra("com.zenrotro.quicktask.extra.CLICK", true));
    bundle.putInt("com.zenrotro.quicktask.extra.STATUS", intent.getIntExtra("com.zenrotro.quicktask.extra.STATUS", -1));

    Intent query = createQueryIntent();
    PluginIntents.Event.addPassThroughData(query, bundle);
    context.sendBroadcast(query);
  }
}
