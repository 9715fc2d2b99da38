/*
 * Reuses ComBuffers under a single lock. reqBuffer hands out the first free buffer that is large
 * enough; otherwise it allocates a new one, which joins the free list only when relBuffer returns
 * it. relBuffer keeps the list in ascending order of capacity. checkAndFreeIdleBuffer trims the
 * list once it grows past 60 buffers.
 */
package com.ixtavik.cbox.module;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A channel's pool of ComBuffers. Free buffers are kept in ascending order of capacity, so a
 * request takes the smallest free buffer that fits, and allocates a new one when none does.
 */
public class ComBufferPool {
    private LinkedList<ComBuffer> bufferPoolList = new LinkedList<ComBuffer>();

    /**
     * Only ever grows, so trimming keeps buffers at least as large as the biggest request seen so
     * far.
     */
    private int Maxsize = 0; //请求过的Buffer最大size

    /**
     * freeBufNum counts the buffers in the list; totalBufNum counts buffers allocated minus those
     * trimmed.
     */
    private int freeBufNum = 0;
    private int totalBufNum = 0;

    private ReentrantLock lock = new ReentrantLock();

    public ComBufferPool() {
    }

    private ComBuffer allocBuffer(int size) {
        // The new buffer is owned by the caller and is not put in the list here.
        ComBuffer comBuffer = new ComBuffer(size);
        totalBufNum++;
        return comBuffer;
    }

    public ComBuffer reqBuffer(int size) {
        lock.lock();
        // The largest size is recorded even when the request is served from the list.
        if (Maxsize < size) {
            Maxsize = size;
        }
        try {
            Iterator<ComBuffer> temp = bufferPoolList.iterator();
            while (temp.hasNext()) {
                ComBuffer comBuffer = temp.next();
                // Because the list is sorted, the first match is the smallest one that fits. For
                // example, with free buffers of 100 and 200 and a request for 150, the 200 buffer
                // is taken; a request for 300 allocates a new buffer.
                if (comBuffer.getCap() >= size) {
                    temp.remove();
                    freeBufNum--;
                    // A reused buffer is reset before it is handed out.
                    comBuffer.reset();
                    return comBuffer;
                }
            }
            //没有刚好适合的
            return allocBuffer(size);
        } finally {
            lock.unlock();
        }
    }

    public void relBuffer(ComBuffer buf) {
        lock.lock();
        try {
            freeBufNum++;
            // 按容量从小到大有序插入
            ListIterator<ComBuffer> temp = bufferPoolList.listIterator();
            while (temp.hasNext()) {
                ComBuffer comBuffer = temp.next();

                // For example, releasing 150 into the list [100, 200] stops at 200, steps back and
                // inserts it before 200, giving [100, 150, 200].
                if (comBuffer.getCap() >= buf.getCap()) {
                    if (temp.hasPrevious()) {
                        temp.previous();
                        temp.add(buf);
                    } else {
                        bufferPoolList.addFirst(buf);
                    }
                    return;
                }
            }

            // Reached when the buffer is larger than every free one, or the list is empty.
            bufferPoolList.add(buf);
        } finally {
            lock.unlock();
        }
    }

    /**
     * When more than 60 buffers lie free, drops the free ones smaller than the largest size ever
     * requested.
     */
    public void checkAndFreeIdleBuffer() {
        lock.lock();
        try {
            if (bufferPoolList.size() > 60) {
                ListIterator<ComBuffer> temp = bufferPoolList.listIterator();
                while (temp.hasNext()) {
                    ComBuffer buffer = temp.next();
                    // For example, with a largest request of 4096 and 61 free buffers, every free
                    // buffer smaller than 4096 is dropped, and both counters go down by one for
                    // each.
                    if (buffer.getCap() < Maxsize) {
                        totalBufNum--;
                        freeBufNum--;
                        temp.remove();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public String toStatString() {
        return "ComBufferPool [totalBufNum=" + totalBufNum + " freeNum="
                + freeBufNum + "]";
    }
}
