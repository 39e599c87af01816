package com.brarilor;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.androidassistant.free.R;
import com.mopub.ad.AdControl;
import com.tools.tools.ThemeUtils;

public class SettingsTabActivity extends TabActivity {
	LinearLayout adContainer;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.settings_main);
		TabHost tabHost = getTabHost(); // The activity TabHost
		TabHost.TabSpec spec; // Resusable TabSpec for each tab
		Intent intent; // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent(this, SettingsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec("").setIndicator("")
				.setContent(intent);
		tabHost.addTab(spec);
		// Looked up after setContentView. It is null if settings_main has no adLinearLayout.
		adContainer = (LinearLayout) findViewById(R.id.adLinearLayout);
		AdControl.getAdForHome(this, adContainer, true);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
