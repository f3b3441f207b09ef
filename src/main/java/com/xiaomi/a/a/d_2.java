/*
 * Base report object: b() builds a JSONObject with production, report type, interface id and two
 * values captured at construction, and c() turns it into a string. Subclasses extend b(), and c()
 * picks up their override through virtual dispatch.
 */
package com.xiaomi.a.a;

import com.xiaomi.channel.commonutils.android.f_2;

import org.json.JSONException;
import org.json.JSONObject;

public class d_2 {
  public int e;
  public int g;
  public String f;

  /**
   * Both values are read once, when each report object is created.
   */
  private String a = com.xiaomi.a.e.a_2.a();
  private String b = f_2.d();

  public JSONObject b() {
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("production", e);
      jsonObject.put("reportType", g);
      jsonObject.put("clientInterfaceId", f);
      jsonObject.put("os", a);
      jsonObject.put("miuiVersion", b);
    } catch (JSONException e) {
      com.xiaomi.channel.commonutils.b.c_2.a(e);
      return null;
    }

    return jsonObject;
  }

  public String c(){
    JSONObject jsonObject = b();
    // A failed build gives an empty string rather than null.
    return jsonObject == null ? "" : jsonObject.toString();
  }
}
