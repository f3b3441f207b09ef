package com.garronix.customer.android;

import com.obdetro.react.modules.scheme.BaseReactSchemeActivity;

/**
 * Entry activity for links using the "garronix" scheme and "garronix-app" host; changing either breaks
 * existing links that target this app.
 */
public class SchemeActivity extends BaseReactSchemeActivity {
    @Override
    protected String getScheme() {
        return "garronix";
    }

    @Override
    protected String getHostName() {
        return "garronix-app";
    }

    @Override
    protected int getLaunchImageRes() {
        return R.drawable.launchimage;
    }
}
