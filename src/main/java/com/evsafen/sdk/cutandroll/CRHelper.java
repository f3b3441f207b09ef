/*
 * Per-directory front end over shared static helpers: configuration setters and queries go to the
 * preferences manager, writes are queued as byte arrays on the data manager, and reads and
 * deletions go straight to the file system. Subclasses decide through needsEncryption whether JSON
 * records are encrypted before they are queued.
 */
package com.evsafen.sdk.cutandroll;

import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.uelog.UELogHelper;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * 滚动存储的一个目录（name）：写入经CRDataManager排队由CRWorker落盘，读取和删除走CRFileSystem，
 * 目录配置存于CRSPManager。使用前需调用CRDataManager.init。
 */
public class CRHelper {

    /**
     * Static and shared by every helper; they must be assigned before any instance method that
     * uses them, or that call throws NullPointerException.
     */
    static CRSPManager spManager;
    static CRFileSystem mCRFileSystem;

    public enum CRType {
        STRIP, SIZE
    }

    public enum UpperLimitThrowType {
        THROW_NEW, THROW_OLD
    }

    public interface OnCheckHasSendListener {
        void onHasSendFile(String dirName);
    }

    private final String name;

    protected CRHelper(String name) {
        this.name = name;
    }

    /**
     * Subclasses return true to route writeJson through EncryptionHelper.encryptDefault.
     */
    protected boolean needsEncryption() {
        return false;
    }

    public void setType(CRType type) {
        spManager.setDirType(name, type);
    }

    public void setFileSize(int size) {
        spManager.setDirFileSize(name, size);
    }

    public int getItemId() {
        return spManager.getDirItemId(name);
    }

    public File getDir() {
        return mCRFileSystem.createCRDir(name);
    }

    public void registerListener(OnCheckHasSendListener listener) {
        CRDataManager.getInstance().addCheckHasSendListeners(listener);
    }

    protected void save(String data) {
        // getBytes uses the platform default charset; when this returns, the data has been queued
        // but not yet written.
        CRDataManager.getInstance().addDataBeanToList(name, data.getBytes());
    }

    protected void writeJson(JSONObject jsonObject) {
        String data = jsonObject.toString();
        if (needsEncryption()) {
            // Encryption runs on the caller's thread and needs UELogHelper.registry to be set.
            data = EncryptionHelper.getInstance(UELogHelper.registry.context).encryptDefault(data);
        }
        save(data);
    }

    /**
     * Asks the file system directly for num sendable files of this directory, bypassing the write
     * queue.
     */
    protected Map<Integer, byte[]> read(int num) {
        return mCRFileSystem.readCanSend(name, num);
    }

    /**
     * 删除最早的num个可发送文件
     */
    public void markUploaded(int num) {
        mCRFileSystem.clear(name, num);
    }

    /**
     * 当前文件不再追加，下次写入新文件，当前文件可发送
     */
    public void flushLogs() {
        CRDataManager.getInstance().addForceBeanToList(name);
    }

    public boolean hasData() {
        // Answers from the list stored in preferences, not by scanning the directory.
        return spManager.getDirCanSendFiles(name).length > 0;
    }
}
