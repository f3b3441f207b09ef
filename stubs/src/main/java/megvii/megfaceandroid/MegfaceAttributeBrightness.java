// Stand-in for the Megface face SDK's brightness attribute of a face: mean and standard deviation.
package megvii.megfaceandroid;

public class MegfaceAttributeBrightness extends MegfaceAttribute {
    public float brightness;
    public float std;
}
