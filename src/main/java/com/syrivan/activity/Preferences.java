package com.syrivan.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ru.evsaria.syrivan.R;

/**
 * The settings screen. Its values live in the default shared preferences, where the rest of the
 * app reads them.
 */
public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		addPreferencesFromResource(R.xml.preferences);
	}
}
