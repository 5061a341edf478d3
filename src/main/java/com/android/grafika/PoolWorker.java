package com.android.grafika;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread on which photos are processed, so that the GL context that
 * SaveOriginalImage sets up lives on one thread. Jobs run in the order they are queued.
 */
public class PoolWorker {
    private ExecutorService mThread;

    public void start() {
        mThread = Executors.newSingleThreadExecutor();
    }

    public void execute(Runnable job) {
        mThread.execute(job);
    }

    /**
     * Releases the jobs' GL context as the thread's next job; the thread lives on, and the next
     * job sets the context up again.
     */
    public void uninit() {
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                SaveOriginalImage.release();
            }
        });
    }
}
