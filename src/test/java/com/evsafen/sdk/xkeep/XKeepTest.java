/*
 * Checks that XKeepInt, XKeepLong and XKeepStr store values under a key, and that a new instance
 * with the same key reads them back.
 */
package com.evsafen.sdk.xkeep;

import static org.junit.Assert.assertEquals;

import com.evsafen.sdk.tinker.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XKeepTest {

    @Test
    public void storesAndReadsIntsLongsAndStrings() {
        XKeepInt counter = new XKeepInt("counter");
        counter.putInt(41);
        // autoIncrementInt returns the value after adding one: 41 becomes 42, and a fresh instance
        // then reads 42.
        assertEquals(42, counter.autoIncrementInt());
        assertEquals(42, new XKeepInt("counter").getInt());

        XKeepLong time = new XKeepLong("time");
        // 2 to the 40th does not fit in an int, so this checks that values beyond int range
        // survive.
        time.putLong(1L << 40);
        assertEquals(1L << 40, time.getLong());

        XKeepStr name = new XKeepStr("name");
        name.putStr("路由器-1");
        assertEquals("路由器-1", new XKeepStr("name").getStr());
    }
}
