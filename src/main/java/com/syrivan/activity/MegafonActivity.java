/*
 * Shows a bundled HTML page from the raw resources in a WebView as tab 4; tapped links open in an
 * external viewer instead of in place, but only after the user confirms through
 * Utils.confirmForIntenet.
 */
package com.syrivan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrivan.misc.Utils;

import ru.evsaria.syrivan.R;

public class MegafonActivity extends BaseTabActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.megafon_activity);
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Utils.confirmForIntenet(MegafonActivity.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
						startActivity(intent);
					}
				});
				// Returning true stops the WebView from navigating itself, whether or not the user
				// confirms.
				return true;
			}
		});

		webView.loadUrl("file:///android_res/raw/m.html");
	}

	@Override
	protected int getSelectedTabIndex()
	{
		return 4;
	}
}
