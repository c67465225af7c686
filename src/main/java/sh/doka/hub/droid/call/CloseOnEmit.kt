package sh.doka.hub.droid.call

import kotlinx.coroutines.flow.FlowCollector

/** Calls [onClose] on every emitted value. */
internal class CloseOnEmit(private val onClose: () -> Unit) : FlowCollector<Unit> {
    /**
     * Every emission calls onClose again; nothing here limits it to once.
     */
    override suspend fun emit(value: Unit) = onClose()
}
