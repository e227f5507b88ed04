package com.android.api.uart;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * AsyncTask that hands its work to a listener: onWorkerThread runs in the background, then
 * onResult, or onCancel once cancle() was called, runs on the main thread. The tag is passed to
 * each listener call.
 */
public class AsyncTaskWrapper<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    // Unbounded, so a long receive loop holds up no other task.
    public static final Executor THREAD_POOL_CACHED = Executors.newCachedThreadPool();

    private Object mTag;
    private OnLoadListener<Params, ?, Result> mListener;

    public interface OnLoadListener<Params, Progress, Result> {
        Result onWorkerThread(Object tag, Params... params);

        void onResult(Object tag, Result result);

        void onCancel(Object tag);
    }

    public void setTaskTag(Object tag) {
        mTag = tag;
    }

    public void setOnTaskListener(OnLoadListener<Params, ?, Result> listener) {
        mListener = listener;
    }

    /**
     * Interrupts the worker, so a sleep in onWorkerThread ends at once.
     */
    public void cancle() {
        cancel(true);
    }

    public boolean hasCancelled() {
        return isCancelled();
    }

    @Override
    protected Result doInBackground(Params... params) {
        return mListener.onWorkerThread(mTag, params);
    }

    @Override
    protected void onPostExecute(Result result) {
        mListener.onResult(mTag, result);
    }

    @Override
    protected void onCancelled(Result result) {
        mListener.onCancel(mTag);
    }
}
