/*
 * Tests the log id range set by reading its private range list through reflection and printing
 * each range as start..end. Sorted consecutive ids collapse into one range, and a repeated id
 * starts a second run of ranges. A range also merges with a neighbouring range on either side,
 * whether it is a lone range or one inside a set.
 */
package com.evsafen.sdk.blog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LogIdRangeSetTest {

    /**
     * The list field is private, so it is read through reflection; List.toString then prints two
     * ranges as [1..3, 7..7].
     */
    private static String ranges(BLogRecorder.LogIdRangeSet set) throws Exception {
        Field field = BLogRecorder.LogIdRangeSet.class.getDeclaredField("ranges");
        field.setAccessible(true);
        List<String> ranges = new ArrayList<>();
        for (Object range : (List<?>) field.get(set)) {
            BLogRecorder.LogIdRange r = (BLogRecorder.LogIdRange) range;
            ranges.add(r.startId + ".." + r.endId);
        }
        return ranges.toString();
    }

    @Test
    public void idsMakeRangesAndDuplicatesAnotherPass() throws Exception {
        // Ids 3, 7, 1, 2 sort to 1, 2, 3, 7: the first three are consecutive, and the gap before 7
        // opens a new range.
        assertEquals("[1..3, 7..7]", ranges(new BLogRecorder.LogIdRangeSet(new int[]{3, 7, 1, 2})));
        // Ids 2, 1, 3, 2 give 1..3 from one 1, one 2 and the 3, and the leftover 2 becomes its own
        // range after it.
        assertEquals("[1..3, 2..2]", ranges(new BLogRecorder.LogIdRangeSet(new int[]{2, 1, 3, 2})));
        assertEquals("[5..5]", ranges(new BLogRecorder.LogIdRangeSet(new int[]{5})));
    }

    @Test
    public void aRangeMergesWithOneThatFollowsOrPrecedesIt() throws Exception {
        // 4..6 takes in 7..9, which follows it, and then 1..3, which precedes it, ending as 1..9.
        BLogRecorder.LogIdRange range = new BLogRecorder.LogIdRange(4, 6);
        range.tryMerge(new BLogRecorder.LogIdRange(7, 9));
        range.tryMerge(new BLogRecorder.LogIdRange(1, 3));
        assertEquals("1..9", range.startId + ".." + range.endId);
        // a set built from ids takes in the ranges of another set that it touches
        BLogRecorder.LogIdRangeSet set = new BLogRecorder.LogIdRangeSet(new int[]{2, 1});
        set.collectMergeable(new BLogRecorder.LogIdRangeSet(new int[]{3, 4}));
        assertEquals("[1..4]", ranges(set));
    }
}
