/*
 * Builds the cleanup object a Compose DisposableEffect returns for a MapView. The observer is
 * removed first, so it receives no lifecycle events while the view is being destroyed.
 */
package sa.ralrelin.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

// Detaches the lifecycle observer and tears down the MapView.
private fun mapViewDisposable(
    owner: LifecycleOwner,
    observer: LifecycleEventObserver,
    view: MapView
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Pause, stop and destroy are called in the order the MapView lifecycle expects.
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}
