/*
 * Adds nothing; ActivityHolder loads it by name as transparent slot 4.
 */
package com.obdetro.react.activityfork;

import com.facebook.react.TransparentReactActivity;

public class TransparentReactActivity4 extends TransparentReactActivity {
}
