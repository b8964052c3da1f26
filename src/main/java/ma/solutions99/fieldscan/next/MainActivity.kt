/*
 * Hosts the whole app: edge-to-edge drawing is enabled before setContent, then FieldScanNextApp
 * composes every screen.
 */
package ma.solutions99.fieldscan.next

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { FieldScanNextApp() }
    }
}
