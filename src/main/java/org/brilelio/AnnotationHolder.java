/*
 * Declares fifteen empty annotation types nested in a holder class, none with elements, a target
 * or a retention policy.
 */
package org.brilelio;

public class AnnotationHolder {

    public @interface Marker {}

    public @interface Tag {}

    public @interface Flag {}

    public @interface Label {}

    public @interface Note {}

    public @interface Hint {}

    public @interface Stamp {}

    public @interface Sign {}

    public @interface Token {}

    public @interface Badge {}

    public @interface Seal {}

    public @interface Mark {}

    public @interface Pin {}

    public @interface Emblem {}

    public @interface Brand {}

}
