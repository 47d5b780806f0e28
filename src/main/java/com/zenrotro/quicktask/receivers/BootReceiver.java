/*
 * On any broadcast it receives, starts HelperService with a load intent so that the stored tiles
 * are published again; the broadcast's action is not checked.
 */
package com.zenrotro.quicktask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrotro.quicktask.services.HelperService;

import plugin.PluginReceiver;

public class BootReceiver extends BroadcastReceiver {

  public BootReceiver() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    PluginReceiver.startServiceCompat(context, HelperService.createLoadIntent(context));
  }
}
