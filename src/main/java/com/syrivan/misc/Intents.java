/*
 * Wraps a URL string in an ACTION_VIEW intent for the system to resolve.
 */
package com.syrivan.misc;

import android.content.Intent;
import android.net.Uri;

public class Intents {

	public static Intent createMarketIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

}
