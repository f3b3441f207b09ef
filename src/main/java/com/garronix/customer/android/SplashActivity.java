/*
 * Declares the app's splash activity with all behavior inherited unchanged.
 */
package com.garronix.customer.android;

import com.obdetro.kit.splash.BaseSplashActivity;

public class SplashActivity extends BaseSplashActivity {
}
