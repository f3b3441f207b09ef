/*
 * Holds one detected code: its type, decoded text, location points, and extra fields for a source
 * tag, two timings and a frame path. parseDecodedData fills in the type, text and points, and the
 * other setters are left to callers. Equality and hash depend only on type and text, so the same
 * code found at different positions counts as one in sets and maps.
 */
package com.syletix;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class DecodeCodeInfo {

  public static final int SOURCE_NONE = 0;

  public static final int SOURCE_All = 1;

  public static final int SOURCE_BELRITRA = 2;

  public static final int SOURCE_WSCAN = 3;


  /**
   * Starts empty with room for four points; addPoint appends them in the order it is called.
   */
  private List<Point> location = new ArrayList<Point>(4);
  private int codeType;
  /**
   * Stays SOURCE_NONE until setSource is called.
   */
  private int source = SOURCE_NONE;
  private String decodeResult = null;//解码结果
  private long belritraTime;//扫点耗时
  private long wscanTime;//wscan解析耗时
  private String frameSavePath;
  public void setCodeType(int type){
      codeType = type;
  }

  public int getCodeType(){return codeType;}

  public void addPoint(int x,int y){
      Point point = new Point();
      point.set(x,y);
      location.add(point);
  }

  public void addPoint(Point p){
      location.add(p);
  }

  /**
   * Returns the live list, so changes made by the caller show up in this object.
   */
  public List<Point> getLocation() {
    return location;
  }

  public void setDecodeResult(String result) {
      this.decodeResult = result;
  }

  public String getDecodeResult() {
      return decodeResult;
  }

  /**
   * Stores the caller's list reference itself; later addPoint calls append to that list.
   */
  public void setLocation(List<Point> location) {
    this.location = location;
  }

  public int getSource() {
    return source;
  }

  public void setSource(int source) {
    this.source = source;
  }


  public long getBelritraTime() {
    return belritraTime;
  }

  public void setBelritraTime(long belritraTime) {
    this.belritraTime = belritraTime;
  }

  public long getWscanTime() {
    return wscanTime;
  }

  public void setWscanTime(long wscanTime) {
    this.wscanTime = wscanTime;
  }

  public String getFrameSavePath() {
    return frameSavePath;
  }

  public void setFrameSavePath(String frameSavePath) {
    this.frameSavePath = frameSavePath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DecodeCodeInfo info = (DecodeCodeInfo) o;

    if (codeType != info.codeType) return false;
    if (decodeResult != null ? !decodeResult.equals(info.decodeResult) : info.decodeResult != null)
      return false;

    return true;

  }

  @Override
  public int hashCode() {
    int result = codeType;
    result = 31 * result + (decodeResult != null ? decodeResult.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // frameSavePath is not included in the text.
    return "DecodeCodeInfo{" +
        "location=" + location +
        ", codeType=" + codeType +
        ", source=" + source +
        ", decodeResult='" + decodeResult + '\'' +
        ", belritraTime=" + belritraTime +
        ", wscanTime=" + wscanTime +
        '}';
  }
}
