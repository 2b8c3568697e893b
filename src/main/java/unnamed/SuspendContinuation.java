/*
 * Stores the state of one SuspendingService.execute call across suspensions. The slot fields hold
 * values that execute keeps between steps, and label records its step. When resumed, invokeSuspend
 * stores the result, sets the high bit of label, and calls execute again with this frame.
 */
package unnamed;

import java.io.Serializable;
import kotlin.coroutines.Continuation;

public final class SuspendContinuation extends CoroutineFrame {
    public boolean flagSlot;
    public Object objectSlot;
    public IntHolder stateSlot;
    public Serializable serializableSlot;
    public int intSlot;
    public Object result;
    public int label;
    public final SuspendingService owner;

    public SuspendContinuation(SuspendingService service, Continuation<Object> completion) {
        super(completion);
        this.owner = service;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit while keeping the lower step bits, so execute can see that it got an
        // existing frame rather than a new call.
        this.label |= Integer.MIN_VALUE;
        return SuspendingService.execute(this.owner, false, this);
    }
}
