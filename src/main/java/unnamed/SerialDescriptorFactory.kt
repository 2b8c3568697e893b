package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

object SerialDescriptorFactory {
    /** "name(element: elementType, ...)". */
    fun describe(descriptor: SerialDescriptorElement): String =
        (0 until descriptor.elementsCount).joinToString(", ", descriptor.serialName + "(", ")") {
            descriptor.getElementName(it) + ": " + descriptor.getElementDescriptor(it).serialName
        }

    /** The owner's coroutine scope on the main thread, cancelled when its lifecycle is destroyed. */
    fun lifecycleScope(owner: LifecycleOwner): CoroutineScope {
        val lifecycle = owner.lifecycle
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            scope.cancel()
        } else {
            lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        lifecycle.removeObserver(this)
                        scope.cancel()
                    }
                }
            })
        }
        return scope
    }
}
