/*
 * Handles the Locale/Tasker fire-setting broadcast. After the intent and its bundle are validated,
 * it reads an operation index from the bundle and turns it into a HelperService intent for the
 * named tile. Each handled operation starts the service through PluginReceiver.startServiceCompat
 * and calls setSuccess(false) if starting throws. Tile info is only requested on an ordered
 * broadcast, and the incoming intent travels with that request so the service can answer the host
 * later.
 */
package com.zenrotro.quicktask.receivers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tile.extras.BundleValidator;
import tile.extras.OperationType;

import com.zenrotro.quicktask.services.HelperService;

import plugin.PluginReceiver;

public class FireReceiver extends PluginReceiver {

  public FireReceiver() {
    super(true);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final String action = intent.getAction();
    // Any other action is ignored without setting a result.
    if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action)) {
      return;
    }

    BundleValidator.validateIntent(intent);

    final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    BundleValidator.validateBundle(bundle);
    // Ends here unless the operation registry accepts the bundle, so the operation index read below
    // comes from a checked bundle.
    if (!operationRegistry.isBundleValid(bundle)) {
      return;
    }
    // The stored int is an index into OperationType.values(), so reordering that enum changes
    // which operation a saved bundle means.
    OperationType operation = OperationType.values()[bundle.getInt("com.zenrotro.quicktask.extra.OPERATION")];
    switch (operation) {
      case GET_TILE_INFO: {
        // The reply goes back through the broadcast, so without an ordered broadcast the info
        // request is dropped.
        if (!isOrderedBroadcast()) {
          return;
        }
        // Result code 3 is set before the service starts, and the incoming intent becomes the
        // feedback target that replyTileInfo answers.
        setResultCode(3);
        Intent in = HelperService.createInfoIntent(context, bundle.getString("com.zenrotro.quicktask.extra.TILE"),
            intent);
        try {
          PluginReceiver.startServiceCompat(context, in);
        } catch (Exception e) {
          setSuccess(false);
        }
        break;
      }
      case HIDE_TILE: {
        // The bundle stores a hide flag, so it is inverted: HIDE true becomes visible false.
        Intent in = HelperService.createVisibilityIntent(context, bundle.getString("com.zenrotro.quicktask.extra.TILE"),
            !bundle.getBoolean("com.zenrotro.quicktask.extra.HIDE"));
        try {
          PluginReceiver.startServiceCompat(context, in);
        } catch (Exception e) {
          setSuccess(false);
        }
        break;
      }
      case CHANGE_LABEL: {
        Intent in = HelperService.createLabelIntent(context, bundle.getString("com.zenrotro.quicktask.extra.TILE"),
            bundle.getString("com.zenrotro.quicktask.extra.LABEL"), bundle.getString("com.zenrotro.quicktask.extra.SUBTEXT"));
        try {
          PluginReceiver.startServiceCompat(context, in);
        } catch (Exception e) {
          setSuccess(false);
        }
        break;
      }
      case CHANGE_IMAGE: {
        String image = bundle.getString("com.zenrotro.quicktask.extra.IMAGE");
        // When no state was stored, -1 is passed on to the service unchanged.
        int state = bundle.getInt("com.zenrotro.quicktask.extra.STATE", -1);
        Intent in = HelperService.createImageIntent(context, bundle.getString("com.zenrotro.quicktask.extra.TILE"), image, state);
        try {
          PluginReceiver.startServiceCompat(context, in);
        } catch (Exception e) {
          setSuccess(false);
        }
        break;
      }
      default:
        break;
    }
  }
}
