package com.pritano.android.base;

import android.os.Handler;
import android.os.Looper;

import com.pritano.android.util.Util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This is to mimic the behaviour of <code>CountDownLatch</code>.
 * 
 * It provides <code>onFinish(Runnable runnable)</code> to register the runnable which will be run when the counter
 * counted back to zero or timeout.
 * 
 * The runnable passed in will be run on UI thread.
 */
public class CallbackLatch {

    private static final int TIMEOUT_MILLIS = 10000;

    private CountDownLatch countDownLatch = null;

    private long durationMillis = 0;

    private long startTime = 0;

    /**
     * A count of 0 or less leaves countDownLatch null, and countDown() then throws
     * NullPointerException. A duration of 0 or less means no minimum wait.
     */
    private CallbackLatch(int count, long durationMillis) {
        if (count > 0) {
            countDownLatch = new CountDownLatch(count);
        }

        if (durationMillis > 0) {
            this.durationMillis = durationMillis;
            this.startTime = System.currentTimeMillis();
        }
    }

    public static CallbackLatch createCounterLatch(int count) {
        return new CallbackLatch(count, 0);
    }

    public static CallbackLatch createTimerLatch(long timeInMillis) {
        return new CallbackLatch(0, timeInMillis);
    }

    public static CallbackLatch create(int count, long timeInMillis) {
        // Only this factory rejects a non-positive count. createTimerLatch always builds a latch
        // with no counter.
        Util.check(count > 0);
        return new CallbackLatch(count, timeInMillis);
    }

    public void countDown() {
        countDownLatch.countDown();
    }

    /**
     * Each call starts a new single-thread executor, shut down after its one task. The minimum duration is waited out first,
     * then the counter for up to TIMEOUT_MILLIS more. Example: a 400 ms timer latch whose onFinish
     * is called 150 ms after creation sleeps 250 ms.
     */
    public void onFinish(final Runnable runnable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (durationMillis > 0) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - startTime < durationMillis) {
                            Thread.sleep(durationMillis - (currentTime - startTime));
                        }
                    }

                    if (countDownLatch != null) {
                        countDownLatch.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    }

                } catch (InterruptedException e) {
                    Clog.e("Potential bug, Takes too long time to run");
                } finally {
                    // Posted in finally, so the runnable reaches the main looper even after an
                    // interrupt or a counter timeout.
                    handler.post(runnable);
                }
            }
        });
        // the worker thread ends once the runnable above is done
        executor.shutdown();
    }
}
