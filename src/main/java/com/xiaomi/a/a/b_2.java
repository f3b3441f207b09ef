/*
 * Event report that adds id, type, time and content fields to the base JSON built by d_2.
 */
package com.xiaomi.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class b_2 extends d_2 {

  public String a;
  public int b;
  public long c;
  public String d;

  public static  b_2 a(){
    return new b_2();
  }
  @Override
  public JSONObject b() {
    JSONObject jsonObject= null;
    try {
      // If the base build fails, null is returned before any event fields are added; a
      // JSONException here also gives null.
      jsonObject = super.b();
      if(jsonObject==null) return null;
      jsonObject.put("eventId", a);
      jsonObject.put("eventType", b);
      jsonObject.put("eventTime", c);
      jsonObject.put("eventContent", d);
    } catch (JSONException e) {
        com.xiaomi.channel.commonutils.b.c_2.a(e);
        jsonObject = null;
    }
    return jsonObject;
  }
  @Override
  public String c(){
    // super.c() calls b() on this object, so the string includes the event fields.
    return super.c();
  }
}
