/*
 * Records, per activity token, which React project and module names a page shows, and reports the
 * current activity stack as page descriptions. Setters map an Activity to its ActivityStackUtil
 * token, create a state entry if needed and drop entries whose token is no longer on the stack.
 * getPages walks a stack snapshot: pages with no project are reported as "native", a project
 * without modules gives one entry named after the activity class, and each module gives its own
 * entry. Every public method synchronizes on the singleton.
 */
package com.obdetro.react.init;

import android.app.Activity;
import android.util.SparseArray;

import com.evsafen.sdk.utils.ActivityStackUtil;

import java.util.ArrayList;
import java.util.List;

public class ReactPageStack {

    private static final String TAG = "RNPageStack";

    private static final boolean DEBUG = false;

    private static final ReactPageStack INSTANCE = new ReactPageStack();

    public static ReactPageStack getInstance() {
        return INSTANCE;
    }

    private ReactPageStack() {
    }

    private SparseArray<PageState> pageStates = new SparseArray<>();

    public synchronized void setProjectId(Activity activity, String projectId) {
        // Activities not found on the stack are ignored.
        ActivityStackUtil.ActivityRecord record = ActivityStackUtil.findRecord(activity);
        if (null != record) {
            setProjectId(record.token, projectId);
        }
    }

    public synchronized void setProjectId(int token, String projectId) {
        getOrCreatePage(token).projectId = projectId;
    }

    public synchronized void setModuleNames(Activity activity, List<String> moduleNames) {
        ActivityStackUtil.ActivityRecord record = ActivityStackUtil.findRecord(activity);
        if (null != record) {
            setModuleNames(record.token, moduleNames);
        }
    }

    public synchronized void setModuleNames(int token, List<String> moduleNames) {
        // The list is kept by reference, so later changes by the caller show in getPages.
        getOrCreatePage(token).moduleNames = moduleNames;
    }

    public synchronized List<PageInfo> getPages() {
        List<PageInfo> result = new ArrayList<>();
        List<ActivityStackUtil.ActivityRecord> records = ActivityStackUtil.getStackSnapshot();
        for (ActivityStackUtil.ActivityRecord r : records) {
            PageState page = pageStates.get(r.token);
            if ((null == page || null == page.projectId)) {
                result.add(new PageInfo("native", r.activityClass.getSimpleName(), r.token, r.activityClass.getSimpleName()));
            } else {
                // E.g. modules ["A", "B"] on one activity give two entries that share the same
                // token.
                if (page.moduleNames == null || page.moduleNames.size() == 0) {
                    result.add(new PageInfo(page.projectId, r.activityClass
                            .getSimpleName(), r.token,
                            r.activityClass.getSimpleName()));
                } else {
                    for (String moduleName : page.moduleNames) {
                        result.add(new PageInfo(page.projectId, moduleName, r.token,
                                r.activityClass.getSimpleName()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs on every getOrCreatePage, so stale entries are removed only when a page is set.
     */
    private void removeStalePages() {
        List<ActivityStackUtil.ActivityRecord> records = ActivityStackUtil.getStackSnapshot();
        for (int i = 0; i < pageStates.size(); i++) {
            int token = pageStates.keyAt(i);
            boolean found = false;
            for (ActivityStackUtil.ActivityRecord record : records) {
                if (token == record.token) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                pageStates.remove(token);
            }
        }
    }

    private PageState getOrCreatePage(int token) {
        PageState state = pageStates.get(token);
        if (null == state) {
            state = new PageState();
            pageStates.put(token, state);
        }
        // Runs after creation, so a token that is not on the stack gets a state that is returned
        // but not kept.
        removeStalePages();
        return state;
    }

    private class PageState {
        public String projectId;
        public List<String> moduleNames;
    }

    public static class PageInfo {
        public final String projectId;
        public final String moduleName;
        /**
         * Holds the activity token.
         */
        public final int viewId;
        public final String viewName;

        public PageInfo(String projectId, String moduleName, int viewId, String viewName) {
            this.projectId = projectId;
            this.moduleName = moduleName;
            this.viewId = viewId;
            this.viewName = viewName;
        }
    }
}
