/*
 * Effect cleanup that detaches the lifecycle observer from its owner, then stops the compass.
 */
package sa.ralrelin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import sa.ralrelin.location.Compass

class LifecycleCompassDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val compass: Compass,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // The observer is removed first, so no later lifecycle event reaches it.
        compass.stop()
    }
}
