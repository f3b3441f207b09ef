// Stand-in for the Megface face SDK's tracked face. The rect and pose members carry the shrunk
// field names the callers use: rect a/b/c/d are left/top/right/bottom in frame pixels, pose a/b/c
// are roll/pitch/yaw.
package megvii.megfaceandroid;

import java.util.EnumMap;
import java.util.Map;

public class MegfaceFace {

    public static class Rect {
        public int a;
        public int b;
        public int c;
        public int d;
    }

    public static class Pose {
        public float a;
        public float b;
        public float c;
    }

    public Rect rect;
    public Pose pose;
    public Map<MegfaceAttribute.MegfaceAttributeType, MegfaceAttribute> attributes =
            new EnumMap<>(MegfaceAttribute.MegfaceAttributeType.class);
    public int trackID;
}
