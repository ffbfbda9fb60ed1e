/*
 * Opens the URL that a tapped notification put in the NotificationClickURL extra; launched any
 * other way, it opens nothing.
 */
package com.test.push.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The launcher activity and the target of a tapped notification, which opens the URL that the
 * push carried.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String clickURL = getIntent().getStringExtra("NotificationClickURL");
		// Covers a missing extra (null) as well as an empty one.
		if(!TextUtils.isEmpty(clickURL))
		{
			Utilities.openURLInBrowser(clickURL, this);
		}
	}
}
