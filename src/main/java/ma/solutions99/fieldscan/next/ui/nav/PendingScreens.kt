// Temporary stand-ins for the four screens other helpers write (ui.document.DocumentScreen,
// ui.crop.CropScreen, ui.capture.LiveCaptureScreen, ui.about.AboutScreen), in the root's package
// so the NavHost compiles. This file goes when the real screens land; MainActivityKt.kt then
// imports each one from its package.
package ma.solutions99.fieldscan.next

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import ma.solutions99.fieldscan.next.ui.AppViewModel

@Composable
fun CropScreen(vm: AppViewModel, docId: String, pageId: String, nav: NavController) {
}

@Composable
fun LiveCaptureScreen(vm: AppViewModel, docId: String, nav: NavController) {
}

@Composable
fun AboutScreen(vm: AppViewModel, onBack: () -> Unit) {
}
