/*
 * Adds nothing; ActivityHolder loads it by name as transparent slot 1.
 */
package com.obdetro.react.activityfork;

import com.facebook.react.TransparentReactActivity;

public class TransparentReactActivity1 extends TransparentReactActivity {
}
