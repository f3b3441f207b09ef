// Stand-in for the Megface face SDK's tracker: an outside engine that takes camera frames and
// reports the faces in each to its listener (kept in the field "tl", which callers set by
// reflection). This plain stand-in has no detection model: once started it answers every frame
// it is given, on its own thread, with an empty face list, as the engine does for a frame with no
// detectable face. Frames given before start() are dropped.
package megvii.megfaceandroid;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import megvii.megfaceandroid.a.c_2;

public class MegfaceCompleteTracker {

    public interface MegfaceTrackerListener {
        void onDetect(List<MegfaceFace> faces, c_2 transportFrame, c_2 detectedFrame);
    }

    private final String modelName;
    private final int maxFaces;
    private final List<MegfaceAttribute.MegfaceAttributeType> attributeTypes;
    private MegfaceTrackerListener tl;
    private Handler handler;

    public MegfaceCompleteTracker(Context context, String modelName, MegfaceTrackerListener listener,
                                  int maxFaces, List<MegfaceAttribute.MegfaceAttributeType> attributeTypes) {
        this.modelName = modelName;
        this.tl = listener;
        this.maxFaces = maxFaces;
        this.attributeTypes = new ArrayList<>(attributeTypes);
    }

    public synchronized void start() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("MegfaceTracker");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized void track(final c_2 frame) {
        if (handler == null || frame == null || frame.a == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                MegfaceTrackerListener listener = tl;
                if (listener != null) {
                    listener.onDetect(new ArrayList<MegfaceFace>(), frame, frame);
                }
            }
        });
    }
}
