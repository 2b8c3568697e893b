/*
 * Runs an abstract suspending step through one reusable continuation frame. On first entry execute
 * creates the frame, records the flag, moves the frame to label 1 and calls step. When it later
 * receives a SuspendContinuation whose label has the sign bit set, it clears the bit and returns
 * the stored result, rethrowing a stored failure.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

/** A service whose suspending step runs through execute with a SuspendContinuation frame. */
public abstract class SuspendingService {
    protected abstract Object step(boolean flag, Continuation<Object> frame);

    public static Object execute(SuspendingService service, boolean flag, Continuation<Object> completion) {
        SuspendContinuation frame;
        // The sign bit marks re-entry: a label of Integer.MIN_VALUE plus 1 becomes 1 after the
        // subtraction and takes the result path.
        if (completion instanceof SuspendContinuation && (((SuspendContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            frame = (SuspendContinuation) completion;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new SuspendContinuation(service, completion);
        }
        if (frame.label == 0) {
            frame.flagSlot = flag;
            frame.label = 1;
            return service.step(flag, frame);
        }
        ResultKt.throwOnFailure(frame.result);
        return frame.result;
    }
}
