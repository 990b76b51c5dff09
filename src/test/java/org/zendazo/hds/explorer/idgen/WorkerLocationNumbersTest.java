/*
 * Checks how per-worker location numbers are read from text and written back to it. It also covers
 * advancing them, merging them, and holding numbers beyond the current run as reserved.
 */
package org.zendazo.hds.explorer.idgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class WorkerLocationNumbersTest {

    @Test
    void memoryIsReadSeenMergedAndWrittenBack() {
        // Blank names, the non-numeric "x" and the entry without a colon are dropped. The rest are
        // trimmed and written sorted by worker.
        WorkerLocationNumbers memory = new WorkerLocationNumbers("B:7:10,14; A::1,4 ;:3;C:x;D");
        assertEquals("A::1,4;B:7:10,14", memory.text());
        assertEquals(8, memory.of("B").next(1, null));
        // Seeing 8 and 9 lets the run reach the reserved 10, so B's highest becomes 10. next then
        // returns 12, passing over the listed 11, and records nothing.
        assertEquals(12, memory.see("B", 8, 1).see("B", 9, 1).of("B").next(1, Arrays.asList(11L)));
        assertEquals("A::1,4;B:10:14", memory.text());

        // Merging highest 3 into A's reserved 1 and 4 drops 1 and joins 4 to the run, leaving A:4.
        memory.merge(new WorkerLocationNumbers("A:3;E:2:9"));
        assertEquals("A:4;B:10:14;E:2:9", memory.text());
        assertEquals(1, memory.of("unknown").next(1, null));
        assertEquals(0, memory.of("unknown").next(0, null));
        // Null text stays null, and a blank worker or negative number is ignored.
        assertNull(new WorkerLocationNumbers(null).see(" ", 3, 1).see("F", -1, 1).text());
    }

    @Test
    void numbersBeyondTheReachAreReservedUntilTheRunMeetsThem() {
        LocationNumbers numbers = new LocationNumbers(null, null);
        numbers.see(100, 1).see(250, 1);
        assertEquals(100, numbers.highest());
        assertEquals("250", numbers.reservedText());
        numbers.see(200, 1).see(249, 1);
        assertEquals(250, numbers.highest());
        assertNull(numbers.reservedText());
        assertEquals(101, new LocationNumbers(-1L, "101,x").see(100, 1).highest());
        // With step 0, the seen 100 is reserved instead of extending the run.
        assertEquals("100,101", new LocationNumbers(-1L, "101").see(100, 0).reservedText());
        assertEquals("5", new LocationNumbers(2L, "1,2,5").reservedText());
    }
}
