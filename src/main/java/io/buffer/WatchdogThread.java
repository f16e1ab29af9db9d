package io.buffer;

import java.util.concurrent.locks.ReentrantLock;

public final class WatchdogThread extends Thread {
    public WatchdogThread(String str) {
        super(str);
    }

    @Override
    public final void run() {
        // The outer loop only restarts after an interrupt. The thread ends only through the return
        // below.
        while (true) {
            try {
                while (true) {
                    AsyncTimeout asyncTimeoutPopHead;
                    ReentrantLock reentrantLock = AsyncTimeout.lock;
                    reentrantLock.lock();
                    try {
                        asyncTimeoutPopHead = Util.popHead();
                        // When popHead returns the head node itself, head is reset to null and
                        // this thread ends.
                        if (asyncTimeoutPopHead == AsyncTimeout.head) {
                            AsyncTimeout.head = null;
                            return;
                        }
                    } finally {
                        reentrantLock.unlock();
                    }
                    // The timeout callback runs outside the lock.
                    if (asyncTimeoutPopHead != null) {
                        asyncTimeoutPopHead.timedOut();
                    }
                }
            } catch (InterruptedException e) {
                // Interrupted while waiting; keep watching.
            }
        }
    }
}
