package com.facebook.react;

/**
 * A React page in a transparent window (the theme the manifest gives it); ActivityHolder keeps
 * these classes in a pool of their own.
 */
public class TransparentReactActivity extends ReactPageActivity {
}
