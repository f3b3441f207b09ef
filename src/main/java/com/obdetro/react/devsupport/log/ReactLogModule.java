/*
 * Plain mutable holder with public fields set by the constructor; nothing is checked, so null
 * strings pass through.
 */
package com.obdetro.react.devsupport.log;

/**
 * 一条待上传的日志：应用包名、设备型号、内容与时间，按 JSON 序列化上传。
 */
public class ReactLogModule {
    public String packageName;
    public String device;
    public String message;
    public long time;

    public ReactLogModule(String packageName, String device, String message, long time) {
        this.packageName = packageName;
        this.device = device;
        this.message = message;
        this.time = time;
    }
}
