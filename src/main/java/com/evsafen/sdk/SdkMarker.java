/*
 * Empty class with no members, state or behavior.
 */
package com.evsafen.sdk;

public class SdkMarker {
}
