/*
 * Base class for listeners to package update events; every callback is an empty no-op except
 * getObserverName, which subclasses must supply, and shouldReplacePackage.
 */
package com.obdetro.reswizard.core;

import com.obdetro.reswizard.core.model.Package;

import java.util.Collection;

public abstract class PackageUpdateObserver {
  public abstract String getObserverName();

  public void onMessage(String msg) {
  }

  public void onPackagesChanged(Collection<Package> updateBatch, Collection<Package> staleBatch, String reason) {

  }

  public void onDownloadProgress(Package pkg, long downloaded, long total) {

  }

  public void onPackageLoaded(Package pkg) {

  }

  public void onPackageUpdated(Package pkg, String fingerPrintJson) {

  }

  public void onPackageReady(Package pkg) {

  }

  public void onPackageRemoved(Package pkg) {

  }

  /**
   * The default allows every replacement; override to refuse swapping currentPkg for newPkg.
   */
  public boolean shouldReplacePackage(Package currentPkg, Package newPkg) {
    return true;
  }

  public void onPackageInstalling(Package pkg) {

  }

  public void onPackageFailed(Package pkg) {

  }
}
