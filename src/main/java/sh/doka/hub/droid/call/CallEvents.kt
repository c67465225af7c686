package sh.doka.hub.droid.call

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * App-wide call events. [declined] is emitted after the call notification is
 * declined, so an open call screen can close.
 */
object CallEvents {
    /**
     * One buffer slot lets tryEmit succeed without suspending; with no subscriber the value is
     * dropped.
     */
    val declined = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}
