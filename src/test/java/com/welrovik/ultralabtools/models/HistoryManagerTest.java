/*
 * Checks the shared undo stack: its cleared state, how many steps three added entries count as,
 * and that reverting stops at the first entry.
 */
package com.welrovik.ultralabtools.models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** Job 18: the undo stack keeps its first entry as the base. */
public class HistoryManagerTest {

    @Test
    public void revertDropsStepsButKeepsTheBaseEntry() {
        HistoryManager history = HistoryManager.getInstance();
        // The manager is one shared instance, so the test clears it first to start from a known
        // state whatever ran before.
        history.clearHistory();
        assertEquals(HistoryManager.EMPTY_HISTORY, history.getHistoryCount());
        assertNull(history.revert());

        HistoryData base = new HistoryData();
        HistoryData first = new HistoryData();
        history.addToHistory(base);
        history.addToHistory(first);
        history.addToHistory(new HistoryData());
        // Three entries count as two steps, because the first entry is not counted.
        assertEquals(2, history.getHistoryCount());

        // Each revert drops the newest entry and returns the one now on top.
        assertSame(first, history.revert());
        assertSame(base, history.revert());
        // With only the base left, a revert returns the base again and the count stays at 0.
        assertSame(base, history.revert());
        assertEquals(0, history.getHistoryCount());

        history.clearHistory();
        assertEquals(HistoryManager.EMPTY_HISTORY, history.getHistoryCount());
    }
}
