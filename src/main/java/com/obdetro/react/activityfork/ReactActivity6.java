package com.obdetro.react.activityfork;

import com.facebook.react.ReactPageActivity;

/**
 * Page slot 6 of 20; ActivityHolder loads these classes by name, so the name must keep its number.
 */
public class ReactActivity6 extends ReactPageActivity {
}
