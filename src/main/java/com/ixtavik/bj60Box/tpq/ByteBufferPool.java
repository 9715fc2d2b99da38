/*
 * A process-wide pool of heap ByteBuffers, kept in a list sorted by ascending capacity and guarded
 * by one ReentrantLock. reqBuffer hands out the smallest pooled buffer that is large enough, or
 * allocates a new one. relBuffer puts a returned buffer back into its sorted place. toStatString
 * reports the counters, and it also prunes the pool once the pool grows large.
 */
package com.ixtavik.bj60Box.tpq;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

public class ByteBufferPool {
    /**
     * Holder idiom: INSTANCE is created on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final ByteBufferPool INSTANCE = new ByteBufferPool();
    }

    private LinkedList<ByteBuffer> bufferPoolList = new LinkedList<ByteBuffer>();

    private int audioSize = 102400;
    private int Maxsize = 0; //请求过的Buffer最大size

    private int freeBufNum = 0;
    private int totalBufNum = 0;

    private ReentrantLock lock = new ReentrantLock();

    public static ByteBufferPool getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ByteBufferPool() {
    }

    private ByteBuffer allocBuffer(int size) {

        ByteBuffer comBuffer = ByteBuffer.allocate(size);
        totalBufNum++;
        return comBuffer;
    }

    /**
     * Empties the list without taking the lock or changing freeBufNum and totalBufNum.
     */
    void relaseAll() {
        bufferPoolList.clear();
    }

    ByteBuffer reqBuffer(int size) {
        lock.lock();
        if (Maxsize < size) {
            Maxsize = size;
        }
        try {
            Iterator<ByteBuffer> temp = bufferPoolList.iterator();
            while (temp.hasNext()) {
                ByteBuffer comBuffer = temp.next();
                // The list is sorted ascending, so the first fit is also the smallest fit. With
                // capacities 1024 and 4096, a request for 2000 takes the 4096 buffer.
                if (comBuffer.capacity() >= size) {
                    temp.remove();
                    freeBufNum--;
                    return comBuffer;
                }
            }
            //没有刚好适合的
            ByteBuffer buffer = allocBuffer(size);
            return buffer;
        } finally {
            lock.unlock();
        }
    }


    void relBuffer(ByteBuffer buf) {
        lock.lock();
        try {
            freeBufNum++;
            // 按容量从小到大有序插入
            ListIterator<ByteBuffer> temp = bufferPoolList.listIterator();
            while (temp.hasNext()) {
                ByteBuffer comBuffer = temp.next();

                // Inserts buf before the first entry that is at least as large. Stepping back with
                // previous() puts the cursor just before that entry, so add() places buf there.
                // Returning 3000 into a list of 1024, 4096 gives 1024, 3000, 4096.
                if (comBuffer.capacity() >= buf.capacity()) {
                    if (temp.hasPrevious()) {
                        temp.previous();
                        temp.add(buf);
                    } else {
                        bufferPoolList.addFirst(buf);
                    }
                    return;
                }
            }

            bufferPoolList.add(buf);
        } finally {
            lock.unlock();
        }
    }

    public String toStatString() {
        lock.lock();
        try {
        // Once more than 60 buffers are pooled, every buffer smaller than the largest size ever
        // requested is removed. So reading the stats can also shrink the pool and lower both
        // counters.
        if (bufferPoolList.size() > 60) {
            ListIterator<ByteBuffer> temp = bufferPoolList.listIterator();
            while (temp.hasNext()) {
                ByteBuffer buffer = temp.next();
                if (buffer.capacity() < Maxsize) {
                    totalBufNum--;
                    freeBufNum--;
                    temp.remove();
                }
            }
        }
        return "ComBufferPool [totalBufNum=" + totalBufNum + " freeNum="
                + freeBufNum + "]";
        } finally {
            lock.unlock();
        }

    }
}
