/*
 * Adds nothing; ActivityHolder loads it by name as transparent slot 2.
 */
package com.obdetro.react.activityfork;

import com.facebook.react.TransparentReactActivity;

public class TransparentReactActivity2 extends TransparentReactActivity {
}
