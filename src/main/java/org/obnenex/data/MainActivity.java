/*
 * Brings up the Cordova activity and then loads launchUrl, which super.onCreate reads from the
 * app's config, so the two calls must stay in this order.
 */
package org.obnenex.data;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: Cordova loads the plug-ins listed in res/xml/config.xml and the start page.
 */
public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
