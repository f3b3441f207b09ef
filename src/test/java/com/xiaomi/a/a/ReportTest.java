/*
 * Checks that the string from b_2's c() parses as JSON carrying the four fields set on it under
 * production, clientInterfaceId, eventId and eventType, and that the JSONObject from c_2's b()
 * holds perfCounts and perfLatencies as -1 when nothing sets them.
 */
package com.xiaomi.a.a;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void reportsCarryTheCommonAndTheirOwnFields() throws Exception {
        b_2 event = b_2.a();
        event.e = 1;
        event.f = "if-1";
        event.a = "ev-9";
        event.b = 3;
        JSONObject json = new JSONObject(event.c());
        assertEquals(1, json.getInt("production"));
        assertEquals("if-1", json.getString("clientInterfaceId"));
        assertEquals("ev-9", json.getString("eventId"));
        assertEquals(3, json.getInt("eventType"));

        // count and latency not set stay -1
        json = c_2.a().b();
        assertEquals(-1L, json.getLong("perfCounts"));
        assertEquals(-1L, json.getLong("perfLatencies"));
    }
}
