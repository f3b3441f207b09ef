/*
 * Verifies the packages in ResWizard's loaded-package map by comparing each package file's MD5
 * with an encrypted, Base64-encoded digest stored under the package id in a private
 * SharedPreferences file. startCheckAllPackage starts a FileObserver on the resource directory,
 * then checks every package on one background thread. When the remaining-count reaches zero, a
 * single thread removes failed packages, clears the updating flag and sends an update request. A
 * package's isSecurity moves from UNCHECKED to CHECK_SUCCESS or CHECK_FAILURE once. A watched
 * change to a verified package, or an event without a path, shows a toast and quits the app two
 * seconds later.
 */
package com.obdetro.reswizard.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.bianlifeng.porscheutil.EncryptionUtil;
import com.obdetro.reswizard.core.model.Package;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.AppUtils;
import com.evsafen.sdk.utils.ApplicationUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 管理包安全操作主要是MD5监测
 */

class PackageSecurityManager {
    public static final String TAG = "PkgSecurityManager";
    /**
     * Values of Package.isSecurity.
     */
    static final int UNCHECKED = 0;
    static final int CHECK_SUCCESS = 1;
    static final int CHECK_FAILURE = 2;

    /**
     * One worker thread, so packages in a scan are checked one at a time.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Packages in the initial scan still to be checked; reaching zero starts mUpdateThread.
     */
    private AtomicInteger mCheck;

    /**
     * 更新检查线程，用于在全部检查完毕后启动更新查询线程
     */
    private Thread mUpdateThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Failed packages are dropped first, so the map holds none of them when the update
            // request goes out.
            cleanCheckFailurePackage();
            PackageUpdateManager.isUpdating.set(0);
            ResWizard.getInstance().mPackageUpdateManager.sendUpdateRequest();
        }
    });

    /**
     * Built when this object is constructed, so ResWizard and its scan manager must already exist.
     * FileObserver watches only the directory itself, not its subdirectories.
     */
    private FileObserver mFileObserver = new FileObserver(ResWizard.getInstance().mPackageScanManager.resDir.getAbsolutePath(), FileObserver.DELETE | FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
        @Override
        public void onEvent(int event, String path) {
            // Temporary and cache files in the directory are ignored.
            if (path != null && (path.endsWith(".tmp") || path.endsWith(".cache") || path.endsWith(".cache2"))) {
                return;
            }

            String eventName = null;
            // Only exact event values get a name; any other value leaves it null, and the log
            // shows "null".
            switch (event) {
                case FileObserver.MODIFY:
                    eventName = "MODIFY";
                    break;
                case FileObserver.DELETE:
                    eventName = "DELETE";
                    break;
                case FileObserver.DELETE_SELF:
                    eventName = "DELETE_SELF";
                    break;
                case FileObserver.MOVED_FROM:
                    eventName = "MOVED_FROM";
                    break;
                case FileObserver.MOVE_SELF:
                    eventName = "MOVE_SELF";
                    break;
            }

            // The event path is a name inside the watched directory and is used as the map key.
            // Changes to unknown or unverified packages are ignored. A null path, e.g. from
            // DELETE_SELF, skips the lookup and goes straight to the exit.
            if (path != null) {
                Package changePackage;
                synchronized (ResWizard.resourceLock) {
                    changePackage = ResWizard.getInstance().mLoadedPackage.get(path);
                    if (changePackage == null || changePackage.isSecurity != CHECK_SUCCESS) {
                        return;
                    }
                }
            }

            // The toast and the delayed quit both run on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Utils.getContext(), "关键性文件遭篡改, 请重启App", Toast.LENGTH_LONG).show();
                }
            });
            String reportContent = String.format("FileObserver.onEvent: event=%s path=%s", eventName, path);
            Log.e("QP>" + PackageSecurityManager.TAG, reportContent);
            UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog("QPPackage", reportContent);
            // 篡改文件提示，两秒后强制退出
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.quitApp(ApplicationUtil.getApplication());
                }
            }, 2000);
        }
    };
    private SharedPreferences mSharedPreferences;

    private static final String PREFERENCE_FILE = "reswizard_config";

    /**
     * The same preferences file supplies the stored digests, keyed by package id.
     */
    public PackageSecurityManager(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * 清除检测错误的包
     */
    private void cleanCheckFailurePackage() {
        // Removing through the iterator keeps the loop valid while entries are deleted.
        Iterator<Map.Entry<String, Package>> iterator = ResWizard.getInstance().mLoadedPackage.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Package> loadedPackage = iterator.next();
            if (loadedPackage.getValue().isSecurity == CHECK_FAILURE) {
                iterator.remove();
            }
        }
    }

    /**
     * 开启文件监听，并在后台校验所有已加载包的MD5
     */
    void startCheckAllPackage() {
        // Watching starts before verification, but only packages already marked CHECK_SUCCESS
        // trigger the exit.
        mFileObserver.startWatching();

        final Map<String, Package> loadedPackage = ResWizard.ourInstance.mLoadedPackage;
        // The counter must equal the number of packages before the worker runs, because the scan
        // decrements it once for each. With no packages, the update thread is started directly.
        mCheck = new AtomicInteger(loadedPackage.size());
        if (loadedPackage.size() == 0) {
            // Thread.start throws if called twice, so this method can run only once per instance.
            mUpdateThread.start();
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                for (Package uncheckedPackage : loadedPackage.values()) {
                    syncCheckFileCorrect(uncheckedPackage);
                    // 全部检查完毕后启动更新线程
                    if (mCheck.decrementAndGet() == 0) {
                        mUpdateThread.start();
                    }
                }
            }
        });
    }

    /**
     * Only the initial scan counts its calls toward starting the update thread; a call from
     * outside it checks the package alone.
     */
    boolean syncCheckFileCorrect(Package uncheckedPackage) {
        // Already-decided states are read without a lock. For UNCHECKED, the package is locked and
        // the state re-read, so two threads never both hash one file. If another thread recorded a
        // failure, the method returns false.
        boolean result = false;
        if (uncheckedPackage.isSecurity == CHECK_SUCCESS) {
            Log.i("QP>" + TAG, String.format("Check %s's MD5: Already checked (Success)", uncheckedPackage.packageId));
            result = true;
        } else if (uncheckedPackage.isSecurity == CHECK_FAILURE) {
            Log.i("QP>" + TAG, String.format("Check %s's MD5: Already checked (Failure)", uncheckedPackage.packageId));
        } else if (uncheckedPackage.isSecurity == UNCHECKED) {
            synchronized (uncheckedPackage) {
                if (uncheckedPackage.isSecurity == UNCHECKED) {
                    // A package with no stored digest gets null and fails the check.
                    if (checkFileCorrect(ResWizard.ourInstance.mPackageScanManager.getPackageFile(uncheckedPackage.packageId), mSharedPreferences.getString(uncheckedPackage.packageId, null))) {
                        Log.i("QP>" + TAG, String.format("Check %s's MD5: Success", uncheckedPackage.packageId));
                        uncheckedPackage.isSecurity = CHECK_SUCCESS;
                        result = true;
                    } else {
                        Log.e("QP>" + TAG, String.format("Check %s's MD5: Failure", uncheckedPackage.packageId));
                        // The package stays in the map until cleanCheckFailurePackage runs.
                        uncheckedPackage.isSecurity = CHECK_FAILURE;
                        // 在其他地方进行资源列表同步更新
                    }
                } else if (uncheckedPackage.isSecurity == CHECK_SUCCESS) {
                    // 其他线程已完成校验
                    Log.i("QP>" + TAG, String.format("Check %s's MD5: Already checked (Success2)", uncheckedPackage.packageId));
                    result = true;
                }
            }
        }
        return result;
    }

    public SharedPreferences getMD5SharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * 检查文件和已知的正确MD5是否相同
     *
     * @return true only if they are equal
     */
    static boolean checkFileCorrect(File file, String encryptedMD5) {
        StringBuilder msg = new StringBuilder("CheckFileCorrect").append("(")
                .append(file == null ? "null" : file.getName()).append(")");
        boolean isSuccess;
        // A null file, a missing file or a directory, and an empty digest each fail before any
        // hashing.
        if (file == null) {
            Log.e("QP>" + PackageSecurityManager.TAG, msg.toString());
            isSuccess = false;
        } else if (!file.isFile()) {
            msg.append(" File not found or is dic! Cannot verify ").append(file.getName());
            Log.e("QP>" + PackageSecurityManager.TAG, msg.toString());
            isSuccess = false;
        } else if (encryptedMD5 == null || encryptedMD5.length() == 0) {
            msg.append(" encryptedMD5 is null while checking ").append(file.getName());
            Log.e("QP>" + PackageSecurityManager.TAG, msg.toString());
            isSuccess = false;
        } else {
            // 保存的MD5经过加密和Base64编码，需先解密
            byte[] encryptedMD5Bytes = Base64.decode(encryptedMD5, 0);
            byte[] decryptedMD5Bytes = EncryptionUtil.md5Decrypt(encryptedMD5Bytes);
            String decryptedMD5 = new String(decryptedMD5Bytes, Charset.forName("UTF-8"));
            String fileMD5 = Utils.calculateMD5(file);

            // The comparison ignores case, so upper- and lower-case hex digests match.
            if (decryptedMD5.equalsIgnoreCase(fileMD5)) {
                isSuccess = true;
            } else {
                String result = String.format("Check MD5 fail!file=%s, encryptedMD5=%s, decryptedMD5=%s, file MD5=%s", file.getName(), encryptedMD5, decryptedMD5, fileMD5);
                Log.e("QP>" + PackageSecurityManager.TAG, result);
                UELogHelper.getInstance(ApplicationUtil.getApplication()).saveLog("QPPackage", result);
                // 验证失败删除文件
                Utils.deleteFile(file, "Cannot delete fail checking file " + file.getName());

                // The mismatched file has just been deleted, so a later check of it fails at the
                // isFile test.
                isSuccess = false;
            }
        }
        return isSuccess;
    }
}
