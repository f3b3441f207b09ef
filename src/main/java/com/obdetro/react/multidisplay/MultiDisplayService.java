/*
 * A Service that opens Presentation windows on secondary displays when told to by intent commands.
 * An init command creates and shows a presentation for a display id. A later bind command hands
 * that presentation the React setup to show. A display id is taken only once, tracked both in a
 * static set and in a map of presentations. Dismissing a presentation frees its id in both, so
 * init for a given id must come before bind.
 */
package com.obdetro.react.multidisplay;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.view.Display;
import android.view.WindowManager;

import com.obdetro.react.init.ReactIniter;
import com.evsafen.sdk.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 创建android.app.Presentation实例，并显示react 页面
 */

@RequiresApi(api = 17)
public class MultiDisplayService extends Service {

    /**
     * Read with a default of 1 when absent.
     */
    public static final String EXTRA_DISPLAY_ID = "intent_display_id"; //int
    public static final String EXTRA_LAUNCH_IMAGE = "intent_launch_image";//int
    /**
     * A missing command reads as -1 and the intent is ignored.
     */
    public static final String EXTRA_DISPLAY_COMMAND = "intent_display_command";//int
    public static final int COMMAND_INIT_PRESENTATION  = 0; // 初始化一个presentation
    public static final int COMMAND_BIND_CONTEXT = 1; // 把Context绑定到相应的presentation
    /**
     * Static, so it outlives the service: it is cleared when the service is created, and an id is
     * removed when its presentation is dismissed.
     */
    private static final Set<Integer> initializedDisplays = new HashSet<>();
    private final String TAG = "SecondDisplayApp";
    private DisplayManager displayManager;
    /**
     * Lives only as long as this service instance, unlike initializedDisplays.
     */
    private final Map<Integer, SecondDisplayPresentation> presentations = new HashMap<>();

    public MultiDisplayService() {
        Logger.error(TAG,"SecondDisplayService: SecondDisplayService:");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.error(TAG,"SecondDisplayService: onCreate:");
        // A new service instance starts with no presentations, so the static set is emptied to
        // match its empty map.
        initializedDisplays.clear();
        displayManager = (DisplayManager) getSystemService(Service.DISPLAY_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.error(TAG,"SecondDisplayService: onStartCommand: intent=" + intent + " flags=" + flags + " startId=" + startId);

        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            int command = intent.getIntExtra(EXTRA_DISPLAY_COMMAND, -1);
            if (command >= 0) {
                switch (command) {
                    case COMMAND_INIT_PRESENTATION:
                        initPresentation(intent);
                        break;
                    case COMMAND_BIND_CONTEXT:
                        bindContext(intent);
                        break;
                    default:
                        // Any other non-negative command, such as 2, throws.
                        throw new RuntimeException("Unknown multi display command: " + command);
                }
            }
        }

        // Not recreated after being killed.
        return START_NOT_STICKY;
    }

    private void initPresentation(Intent intent) {
        Logger.error(TAG, "initPresentation: ");

        final int displayId = intent.getIntExtra(EXTRA_DISPLAY_ID, 1);
        final Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            Logger.error(TAG, "Cannot find display by id " + displayId);
        } else if (initializedDisplays.contains(displayId)) {
            Logger.error(TAG, "Cannot find display. id= " + displayId);
        } else {
            // The id is taken before show, so a repeated init for this display is refused from
            // here on.
            initializedDisplays.add(displayId);
            int launchImageRes = intent.getIntExtra(EXTRA_LAUNCH_IMAGE, 1);

            SecondDisplayPresentation presentation = new SecondDisplayPresentation(this, display, launchImageRes);
            presentations.put(displayId, presentation);

            presentation.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Both the map entry and the id in initializedDisplays are removed.
                    presentations.remove(displayId);
                    initializedDisplays.remove(displayId);
                }
            });
            // TYPE_SYSTEM_ALERT lets the window be shown from a Service without an Activity token,
            // which needs the system alert window permission. From Android 11 the presentation
            // made from a Service is a window context of its own type, which refuses another type.
            // From Android 8 apps must use TYPE_APPLICATION_OVERLAY instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                presentation.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            // show runs the presentation's onCreate, which sets the splash layout; bindContext is
            // handled later and replaces it.
            presentation.show();
        }
    }

    private void bindContext(Intent intent) {
        Logger.error(TAG, "bindRNXContextToPresentation: ");
        // Expects the extras and a ReactIniter under this key.
        ReactIniter reactIniter = (ReactIniter) intent.getExtras().getSerializable("INTENT_REACT_INITER");
        int displayId = intent.getIntExtra(EXTRA_DISPLAY_ID, 1);
        final Display display = displayManager.getDisplay(displayId);
        if (display == null) {
            Logger.error(TAG, "Cannot find display by id " + displayId);
        } else if (!initializedDisplays.contains(displayId)) {
            Logger.error(TAG, "Haven't init presentation. id=" + displayId);
        } else {
            // Guard against a missing presentation for this id.
            SecondDisplayPresentation presentation = presentations.get(displayId);
            if (presentation == null) {
                Logger.error(TAG, "Haven't init presentation. id=" + displayId);
            } else {
                presentation.bindReactIniter(reactIniter);
            }
        }
    }
}
