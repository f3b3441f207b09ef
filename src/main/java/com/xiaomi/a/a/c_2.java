/*
 * Performance report that adds a code plus count and latency values to the base JSON built by d_2.
 */
package com.xiaomi.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class c_2 extends  d_2{
  /**
   * -1 is the default for both perf fields until a caller sets them.
   */
  private static final long d = -1L;
  public int a;
  public long b = d;
  public long c = d;

  public static  c_2 a(){
    return new c_2();
  }
  @Override
  public JSONObject b() {
    JSONObject jsonObject= null;
    try {
      jsonObject = super.b();
      if(jsonObject==null) return null;
      jsonObject.put("code", a);
      jsonObject.put("perfCounts", b);
      // A JSONException discards the partly built object and returns null.
      jsonObject.put("perfLatencies", c);
    } catch (JSONException e) {
      com.xiaomi.channel.commonutils.b.c_2.a(e);
      jsonObject = null;
    }
    return jsonObject;
  }

  @Override
  public String c() {
    return super.c();
  }


}
