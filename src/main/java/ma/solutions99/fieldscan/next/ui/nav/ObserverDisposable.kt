/*
 * Serves as a DisposableEffect result that removes the given observer from the owner's lifecycle
 * when the effect is disposed.
 */
package ma.solutions99.fieldscan.next.ui.nav

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val obs: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
