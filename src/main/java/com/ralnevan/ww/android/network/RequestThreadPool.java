package com.ralnevan.ww.android.network;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The threads of an AsyncHttpClient (ten, as its own pool). android-async-http posts an answer to
 * the main looper through a Handler that refers to the response handler only weakly, so a handler
 * that nothing else holds could be collected before the looper runs it, and the answer be lost.
 * Each request is held here until the main looper has run what the request posted.
 */
public class RequestThreadPool extends ThreadPoolExecutor {
    /**
     * Shared by all pools, and touched from worker threads and the main thread, hence
     * synchronized.
     */
    private static final Set<Runnable> answering = Collections.synchronizedSet(new HashSet<Runnable>());

    public RequestThreadPool() {
        // Always ten threads. The unbounded queue holds the rest, so more threads never start and
        // the keep-alive never applies.
        super(10, 10, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /** A client whose requests run on a new pool of this kind. */
    public static AsyncHttpClient newAsyncHttpClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setThreadPool(new RequestThreadPool());
        return client;
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Runnable request, T value) {
        answering.add(request);
        return new FutureTask<T>(request, value) {
            @Override
            protected void done() {
                // Posted after whatever the request itself posted, so the main looper runs the
                // answer first. Until then the set keeps the request reachable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        answering.remove(request);
                    }
                });
            }
        };
    }
}
