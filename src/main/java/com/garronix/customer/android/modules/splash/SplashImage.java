/*
 * Plain bean holding one splash entry: a file path plus start and end times as long values.
 * Jackson fills it through the setters and skips unknown JSON properties instead of failing.
 */
package com.garronix.customer.android.modules.splash;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 配置的启动图：图片文件路径及生效的起止时间（毫秒时间戳），由 "splash_image" 配置读出。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SplashImage {
    private String filePath;
    /**
     * Primitive longs stay 0 when the JSON omits them.
     */
    private long startTime;
    private long endTime;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
