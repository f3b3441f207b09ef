// Stand-in for the Megface face SDK's mono (grey image) attribute of a face.
package megvii.megfaceandroid;

public class MegfaceAttributeMono extends MegfaceAttribute {
    public float mono;
}
