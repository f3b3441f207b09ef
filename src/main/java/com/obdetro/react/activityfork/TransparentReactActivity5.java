/*
 * Adds nothing; ActivityHolder loads it by name as transparent slot 5.
 */
package com.obdetro.react.activityfork;

import com.facebook.react.TransparentReactActivity;

public class TransparentReactActivity5 extends TransparentReactActivity {
}
