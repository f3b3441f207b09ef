/*
 * Adds nothing; ActivityHolder loads it by name as transparent slot 3.
 */
package com.obdetro.react.activityfork;

import com.facebook.react.TransparentReactActivity;

public class TransparentReactActivity3 extends TransparentReactActivity {
}
