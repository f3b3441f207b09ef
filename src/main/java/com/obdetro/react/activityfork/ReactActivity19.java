package com.obdetro.react.activityfork;

import com.facebook.react.ReactPageActivity;

/**
 * Page slot 19 of 20; ActivityHolder loads these classes by name, so the name must keep its number.
 */
public class ReactActivity19 extends ReactPageActivity {
}
