package com.obvara.baridbankmobile;

import com.getcapacitor.BridgeActivity;

/**
 * The host app's start: Capacitor's bridge activity. It loads the Capacitor plugins listed in
 * assets/capacitor.plugins.json (IonicSKY) and the Cordova plugins in res/xml/config.xml
 * (SkyIDCordovaPlugin).
 */
public class MainActivity extends BridgeActivity {
}
