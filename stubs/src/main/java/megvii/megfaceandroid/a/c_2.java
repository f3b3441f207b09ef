// Stand-in for the Megface face SDK's frame type, under the shrunk name its callers use
// (megvii.megfaceandroid.a.c_2): one camera frame as given to the tracker. a is the NV21 data,
// b the width and c the height in pixels.
package megvii.megfaceandroid.a;

public class c_2 {
    public byte[] a;
    public int b;
    public int c;
    private final int rotation;
    private final boolean mirrored;

    public c_2(byte[] data, int width, int height, int rotation, boolean mirrored) {
        this.a = data;
        this.b = width;
        this.c = height;
        this.rotation = rotation;
        this.mirrored = mirrored;
    }
}
