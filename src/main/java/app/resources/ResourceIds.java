/*
 * Holds one constant integer resource identifier inside a nested attribute class.
 */
package app.resources;

public final class ResourceIds {
	
	public static final class Attrs {
		public static final int aar_name = 0x7f080042;
	}
}
