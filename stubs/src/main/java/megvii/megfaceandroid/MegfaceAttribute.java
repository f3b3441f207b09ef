// Stand-in for the Megface face SDK's face attribute: the base of the attribute values a tracker
// can give per face, and the kinds it can be asked for.
package megvii.megfaceandroid;

public abstract class MegfaceAttribute {

    public enum MegfaceAttributeType {
        QUALITY, POSE, BRIGHTNESS, EYESTATUS, MONO
    }
}
