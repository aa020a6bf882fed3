// Stand-in for Google Play services' Task: the result of a finished piece of work, either a value or
// an exception. The sign-in stand-ins do their work at once, so a Task is complete when it is made.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    final TResult result;
    final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /** The value of a successful task; a failure is thrown wrapped. */
    public TResult getResult() {
        if (exception != null) {
            // The SDK throws RuntimeExecutionException here, not IllegalStateException.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /** The value; a failure of the given type is thrown as it is, any other one wrapped. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    /** The listener is called on the main thread. */
    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        // The activity is ignored, whereas the SDK drops an activity-scoped listener when that
        // activity stops.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
