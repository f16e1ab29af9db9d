/*
 * Coroutine frame for FetchTask.fetch, which stores the resumed result and sets label's top bit as
 * a resume marker before calling fetch again with this frame.
 */
package app.image.fetch;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final FetchTask task;

    public FetchContinuation(FetchTask task, ContinuationImpl completion) {
        super(completion);
        this.task = task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.task.fetch(null, this);
    }
}
