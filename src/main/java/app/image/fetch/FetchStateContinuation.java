/*
 * Coroutine frame for FetchTask.execute, whose spilled fields keep the task, request and a value
 * across suspension. On resume it stores the result, sets label's top bit and calls execute again.
 */
package app.image.fetch;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import coil.request.ImageRequest;

public final class FetchStateContinuation extends ContinuationImpl {
    public FetchTask spilledTask;
    public ImageRequest request;
    public Object spilledValue;
    public Object result;
    public int label;
    public final FetchTask task;

    public FetchStateContinuation(FetchTask task, ContinuationImpl completion) {
        super(completion);
        this.task = task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.task.execute(this);
    }
}
