/*
 * Routes a long-press launch. Below API level 26, with no intent, or with no component name extra,
 * it opens TileListActivity; otherwise it passes the component name to
 * HelperService.startLongPress. It finishes itself in every case.
 */
package com.zenrotro.quicktask.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenrotro.quicktask.services.HelperService;

public class LongPressActivity extends Activity
{
    @Override
	@TargetApi(Build.VERSION_CODES.O)
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // Older systems go straight to the tile list and finish here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            startActivity(new Intent(this, TileListActivity.class));
            finish();
            return;
        }

        Intent intent = getIntent();

        if (intent == null)
        {
            startActivity(new Intent(this, TileListActivity.class));
        }
        else
		{
			ComponentName cn = intent.getParcelableExtra(Intent.EXTRA_COMPONENT_NAME);

			if (cn != null)
			{
		        HelperService.startLongPress(this, cn);
			}
			else
			{
				startActivity(new Intent(this, TileListActivity.class));
			}
		}

		finish();
    }
}
