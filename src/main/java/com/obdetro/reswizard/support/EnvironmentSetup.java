/*
 * Creates both folders under ROOT_DIR with any missing parents. The result of mkdirs is ignored,
 * so repeat calls are harmless.
 */
package com.obdetro.reswizard.support;

import com.obdetro.reswizard.core.QPIOUtils;

import java.io.File;

/**
 * 离线包目录准备：根目录下的下载、待生效目录。
 */
public class EnvironmentSetup {

    public static void init() {
        new File(QPIOUtils.ROOT_DIR, QPIOUtils.DOWNLOADED_DIR).mkdirs();
        new File(QPIOUtils.ROOT_DIR, QPIOUtils.PREPARED_DIR).mkdirs();
    }
}
