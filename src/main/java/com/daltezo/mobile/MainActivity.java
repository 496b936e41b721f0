package com.daltezo.mobile;

import com.getcapacitor.BridgeActivity;

/**
 * Since we're using capacitor, the native code of the app is minimal. So this is a noop :).
 */
public class MainActivity extends BridgeActivity {}
