// Stand-in for the Megface face SDK's quality attribute of a face.
package megvii.megfaceandroid;

public class MegfaceAttributeQuality extends MegfaceAttribute {
    public float quality;
}
