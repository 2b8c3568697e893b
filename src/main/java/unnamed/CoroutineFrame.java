/*
 * One step of a hand-written suspend function: invokeSuspend runs the body, and resumeWith decides
 * whether the caller continues now or later.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * A suspended call's frame: resuming runs invokeSuspend and hands a finished result (or failure)
 * on to the caller's continuation.
 */
public abstract class CoroutineFrame implements Continuation<Object> {
    public final Continuation<Object> completion;

    public CoroutineFrame(Continuation<Object> completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
            // The suspended marker means the body is waiting on another continuation, which will
            // call resumeWith again, so the caller is not resumed yet.
            if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return;
            }
        } catch (Throwable t) {
            // A thrown exception becomes a failed Result, so the caller receives it through its
            // own resumeWith and it does not escape here.
            outcome = ResultKt.createFailure(t);
        }
        completion.resumeWith(outcome);
    }
}
