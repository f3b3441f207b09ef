/*
 * Keeps one eagerly created, process-wide instance holding an insertion-ordered list of scheme
 * activities. Callers register an activity, unregister it, and fetch the most recently added one
 * that is still registered. Every access locks on the list itself.
 */
package com.obdetro.react.modules.scheme;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录自定义的 SchemeActivity 对象实例
 */
public class SchemeActivityHolder
{
    private static SchemeActivityHolder sInstance = new SchemeActivityHolder();
    private final List<BaseReactSchemeActivity> mSchemeActivityList = new ArrayList<>();

    private SchemeActivityHolder()
    {

    }

    public static SchemeActivityHolder getInstance()
    {
        return sInstance;
    }

    public void addSchemeActivity(BaseReactSchemeActivity activity)
    {
        synchronized (mSchemeActivityList)
        {
            mSchemeActivityList.add(activity);
        }
    }

    public void removeSchemeActivity(BaseReactSchemeActivity activity)
    {
        synchronized (mSchemeActivityList)
        {
            mSchemeActivityList.remove(activity);
        }
    }

    public BaseReactSchemeActivity getLastSchemeActivity()
    {
        synchronized (mSchemeActivityList)
        {
            // Returns null when nothing is registered; otherwise returns the latest add not yet
            // removed. For example, add A, add B, then remove B returns A.
            return mSchemeActivityList.isEmpty() ? null : mSchemeActivityList.get(mSchemeActivityList.size() - 1);
        }
    }


}
