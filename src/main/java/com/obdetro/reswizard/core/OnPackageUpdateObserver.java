package com.obdetro.reswizard.core;

import com.obdetro.reswizard.core.model.Package;

/**
 * A callback listener. Invoke when callback {@link PackageUpdateManager}.
 * Used for notifying UI what's progress now.
 *
 */
public abstract class OnPackageUpdateObserver {

    /**
     * 观察者名称
     **/
    public abstract String getName();

    /**
     * 更新请求发送失败
     */
    public void onSendUpdateRequestFailure(String exceptionMessage) {

    }

    /**
     * 有新的包，需要更新
     */
    public void onPackageShouldUpdate(Package oldPackage, Package newPackage) {

    }


    /**
     * 下载进度回调
     */
    public void onPackageUpdateProgress(Package newPackage, long haveReadBytesCount, long totalBytesCount) {

    }

    /**
     * 下载失败
     *
     * @param exceptionMessage 失败原因
     */
    public void onPackageUpdateFailure(Package newPackage, String exceptionMessage) {

    }

    /**
     * Return true to accept the update immediately.
     * If not implement it, default return true.
     */
    public boolean onPackageUpdateImmediately(Package newPackage, Package currentPackage) {
        // Returning false lets an observer postpone replacing the current package.
        return true;
    }

    /**
     * 包替换成功
     */
    public void onPackageReplaceSuccess(Package newPackage) {

    }

    /**
     * 当前包已是最新
     */
    public void onPackageIsLatest(Package currentPackage) {

    }
}
