package com.fenraro.tv

/**
 * Observable state of the TV side. Listeners get the current snapshot when
 * they start observing and every new one after that.
 */
object TVState {

    data class Snapshot(
        val serving: Boolean = false,
        val phone: String? = null,
        val pin: String = "",
        val qrText: String = "",
        val address: String? = null,
        val subtitle: String? = null,
        val serverFailed: Boolean = false,
    )

    var snapshot: Snapshot = Snapshot()
        private set

    private val listeners = mutableSetOf<(Snapshot) -> Unit>()

    fun update(change: (Snapshot) -> Snapshot) {
        // The change receives the current snapshot; listeners only ever see the value it returns.
        snapshot = change(snapshot)
        // Listeners are invoked on whatever thread moved the state; a copy is
        // iterated so a listener may stop observing from inside the callback.
        listeners.toList().forEach { it(snapshot) }
    }

    fun observe(listener: (Snapshot) -> Unit) {
        // Added before the first call, so a listener that stops observing from inside that call is
        // removed again. Adding the same listener twice keeps one entry.
        listeners.add(listener)
        listener(snapshot)
    }

    fun stopObserving(listener: (Snapshot) -> Unit) {
        listeners.remove(listener)
    }
}
