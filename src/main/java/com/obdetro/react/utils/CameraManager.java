/*
 * Arbitrates a single camera between clients, allowing one holder at a time and telling later
 * requesters no while queuing them in arrival order. Both entry points are static synchronized, so
 * they serialise on the class and client callbacks run while that lock is held. When the holder
 * releases, the camera goes directly to the oldest waiter.
 */
package com.obdetro.react.utils;

import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;

public class CameraManager {

    private static final String TAG = CameraManager.class.getSimpleName();

    private static Object LOCK = new Object();

    private static CameraClient currentUser;

    private static ArrayList<CameraClient> waitingQueue = new ArrayList<>();

    public static synchronized void requestCamera(CameraClient client) {
        // A repeat request from the current holder is ignored, with no callback.
        if (currentUser == client) {
            Logger.info(TAG, String.format("current Biz %s is alread use camera"
                    , currentUser.getBizName()));
            return;
        }

        Logger.info(TAG, String.format("Biz %s request start Camera", client.getBizName()));
        if (currentUser == null) {
            Logger.info(TAG, String.format("current no client use camera,Biz %s can use camera", client.getBizName()));
            currentUser = client;
            client.onCameraGranted(true);
        } else {
            Logger.info(TAG, String.format("current has client use camera for Biz %s,so Biz %s must wait",
                    currentUser.getBizName(), client.getBizName()));
            // A refused client is queued at most once, even if it asks again.
            client.onCameraGranted(false);
            if (!waitingQueue.contains(client)) {
                waitingQueue.add(client);
            }
        }
    }

    public static synchronized void releaseCamera(CameraClient client) {
        if (client == null) {
            Logger.info(TAG, "sendStopCameraRequest param listener is null");
            return;
        }

        // A waiting client that releases only leaves the queue, and a client that never requested
        // causes nothing.
        if (currentUser != client) {
            Logger.info(TAG, String.format("not current camera user request stop,so just remove from cache for "
                    + "Biz %s", client.getBizName()));
            waitingQueue.remove(client);
            return;
        }

        CameraClient current = currentUser;
        Logger.info(TAG, "Biz " + current.getBizName() + " stop use camera");
        currentUser = null;
        if (waitingQueue.size() > 0) {
            // First-in-first-out handoff: the head of the queue becomes holder and is granted
            // without asking again.
            CameraClient client1 = waitingQueue.remove(0);
            currentUser = client1;
            Logger.info(TAG, String.format("current Biz %s stop use camera ,so next Biz %s can use camera",
                    current != null ? current.getBizName() : "no Biz", client1.getBizName()));
            client1.onCameraGranted(true);
        }
    }


    public interface CameraClient {
        String getBizName();

        void onCameraGranted(boolean granted);
    }
}
