// Stand-in for the Megface face SDK's eye status attribute of a face (a status code per eye).
package megvii.megfaceandroid;

public class MegfaceAttributeEyeStatus extends MegfaceAttribute {
    public int leftEye;
    public int rightEye;
}
