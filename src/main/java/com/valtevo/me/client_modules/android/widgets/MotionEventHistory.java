package com.valtevo.me.client_modules.android.widgets;

import android.view.MotionEvent;

/**
 * This class is used to store x and the y of the event that was registered in a specific time.
 */

public class MotionEventHistory {

    public class HistoryMotionEvent {
        public float x;
        public float y;
        public long time;
    }

    /**
     * Ring buffer whose slots are created once and reused, so an entry returned by get is
     * overwritten in place by a later add.
     */
    private HistoryMotionEvent[] buffer;
    private int nextWriteIndex = 0;
    private int count = 0;

    /**
     * maxCapacity must be at least 1, or add fails on the first call.
     */
    public MotionEventHistory(int maxCapacity) {
        buffer = new HistoryMotionEvent[maxCapacity];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = new HistoryMotionEvent();
    }

    /**
     * Clears the motion event history.
     */
    public void clear() {
        count = 0;
        nextWriteIndex = 0;
    }


    /**
     * Once the buffer is full, each add overwrites the oldest slot, and count stays at the
     * capacity.
     */
    public void add(MotionEvent nuEntry) {
        // get the slot in which newEntry may be written
        HistoryMotionEvent toChange = buffer[nextWriteIndex];
        // write new data
        toChange.time = nuEntry.getEventTime();
        toChange.x = nuEntry.getX();
        toChange.y = nuEntry.getY();
        // advance write pointer
        nextWriteIndex = (nextWriteIndex + 1) % buffer.length;
        count++;
        if (count >= buffer.length)
            count = buffer.length;
    }

    public int size() {
        return buffer == null ? 0 : count;
    }

    /**
     * Returns a previously added motion event, counted back from the last one.
     *
     * @param pos the position to return, 0 being the last added event.
     * @return the element at that position, or null if there is none.
     */
    public HistoryMotionEvent get(int pos) {
        if (pos >= count)
            return null;
        // Adding buffer.length keeps the index non-negative. For example, with capacity 4,
        // nextWriteIndex 1 and pos 2, the result is (1-1+4-2)%4 = 2.
        int retIndex = nextWriteIndex - 1 + buffer.length - pos;
        retIndex = retIndex % buffer.length;
        return buffer[retIndex];
    }


}
