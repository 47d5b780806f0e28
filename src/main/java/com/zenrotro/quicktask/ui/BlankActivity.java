/*
 * Finishes itself as soon as it is created, so launching it shows nothing.
 */
package com.zenrotro.quicktask.ui;

import android.app.Activity;
import android.os.Bundle;

public class BlankActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
