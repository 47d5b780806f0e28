/*
 * Answers Locale/Tasker condition queries about tile events. A query can only match when it
 * carries pass-through data, which TileReceiver and HelperService.sendRequery attach with the tile
 * name, click flag, status and double-tap flag; otherwise result code 17 is set. For a QUERY_TILE
 * bundle, the event tile must be in the configured tile list and the event kind must pass the
 * configured filter. In that case code 16 is set and, when the host takes variables back, %qtname,
 * %qtstatus and %qtevent are returned.
 */
package com.zenrotro.quicktask.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tile.extras.BundleValidator;
import tile.extras.OperationType;

import com.zenrotro.quicktask.R;

import plugin.PluginIntents;
import plugin.PluginReceiver;

import java.util.ArrayList;

public class QueryReceiver extends PluginReceiver {

  public QueryReceiver() {
    super(false);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(action)) {
      setResultCode(17);
      return;
    }

    BundleValidator.validateIntent(intent);

    final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    BundleValidator.validateBundle(bundle);

    // Queries without pass-through data skip this block and end at the final code 17 below.
    if (PluginIntents.Event.hasPassThroughData(intent.getExtras())) {
      Bundle passThroughData = PluginIntents.Event.retrievePassThroughData(intent);
      if (passThroughData == null) {
        setResultCode(17);
        return;
      }
      BundleValidator.validateBundle(passThroughData);
      String eventTile = passThroughData.getString("com.zenrotro.quicktask.extra.TILE");
      // Missing flags default to a plain single click with status -1.
      boolean click = passThroughData.getBoolean("com.zenrotro.quicktask.extra.CLICK", true);
      int status = passThroughData.getInt("com.zenrotro.quicktask.extra.STATUS", -1);
      boolean doubleTap = passThroughData.getBoolean("com.zenrotro.quicktask.extra.DOUBLE_TAP", false);
      if (eventTile == null) {
        setResultCode(17);
        return;
      }
      if (!operationRegistry.isBundleValid(bundle)) {
        setResultCode(17);
        return;
      }
      OperationType operation = OperationType.values()[bundle.getInt("com.zenrotro.quicktask.extra.OPERATION")];
      switch (operation) {
        case QUERY_TILE: {
          ArrayList<String> tiles = bundle.getStringArrayList("com.zenrotro.quicktask.extra.TILES");
          int events = bundle.getInt("com.zenrotro.quicktask.extra.EVENTS", -1);
          // events -1 or 0 accept any event, 1 only a single click, 2 only a long click (click
          // false, no double tap) and 3 only a double tap with click false. For example, events 2
          // with click true fails the test and gives code 17.
          if (tiles != null && tiles.contains(eventTile) && (events == -1 || events == 0 ||
              (events == 1 && click && !doubleTap) || (events == 2 && !click && !doubleTap) ||
              (events == 3 && !click && doubleTap))) {
            // Result variables are filled in only when the host takes variables back from the
            // condition. Code 16 is still returned even if it does not.
            if (PluginIntents.Condition.hostSupportsVariableReturn(intent.getExtras())) {
              Bundle bundleOut = new Bundle();
              bundleOut.putString("%qtname", eventTile);
              // Status 0 gives the enabled string, and 1 and 2 both give the disabled string; any
              // other value, such as the default -1, leaves %qtstatus unset.
              switch (status) {
                case 0:
                  bundleOut.putString("%qtstatus", context.getString(R.string.state_enabled));
                  break;
                case 1:
                  bundleOut.putString("%qtstatus", context.getString(R.string.state_disabled));
                  break;
                case 2:
                  bundleOut.putString("%qtstatus", context.getString(R.string.state_disabled));
                  break;
              }
              if (click && !doubleTap) {
                bundleOut.putString("%qtevent", context.getString(R.string.click).toLowerCase());
              } else if (!click && !doubleTap) {
                bundleOut.putString("%qtevent", context.getString(R.string.long_click).toLowerCase());
              } else {
                bundleOut.putString("%qtevent", context.getString(R.string.double_tap).toLowerCase());
              }
              PluginIntents.addResultBundle(getResultExtras(true), bundleOut);
            }
            setResultCode(16);
            return;
          }
          setResultCode(17);
          break;
        }
        // Other operations leave the result code as it was.
        default:
          break;
      }
      return;
    }
    setResultCode(17);
  }
}
