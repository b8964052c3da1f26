/*
 * Builds the app's root composable: one AppViewModel feeds a navigation host that starts on the
 * library, plus a shared file-picker launcher, a snackbar and a busy overlay. Imports pass through
 * pendingImportDoc: LaunchImportAction1 and LaunchImportAction2 receive the launcher and that
 * state, and the result callback acts only while it holds a document id. View-model messages go to
 * the snackbar and are then consumed. An update check is launched on each ON_START. The overlay is
 * declared after the Scaffold, so while busy is set it is drawn over every screen.
 */
package ma.solutions99.fieldscan.next

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.about.AboutScreen
import ma.solutions99.fieldscan.next.ui.capture.LiveCaptureScreen
import ma.solutions99.fieldscan.next.ui.crop.CropScreen
import ma.solutions99.fieldscan.next.ui.document.DocumentScreen
import ma.solutions99.fieldscan.next.ui.library.LibraryScreen
import ma.solutions99.fieldscan.next.ui.nav.FieldScanDestinations
import ma.solutions99.fieldscan.next.ui.nav.LaunchImportAction1
import ma.solutions99.fieldscan.next.ui.nav.LaunchImportAction2
import ma.solutions99.fieldscan.next.ui.nav.ObserverDisposable
import ma.solutions99.fieldscan.next.ui.nav.checkAppUpdate
import ma.solutions99.fieldscan.next.ui.theme.FieldScanNextTheme
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust
import ma.solutions99.fieldscan.next.ui.trash.TrashScreen

@Composable
fun FieldScanNextApp() {
    FieldScanNextTheme {
        // One view-model for the activity, shared by every screen.
        val vm: AppViewModel = viewModel()
        val nav = rememberNavController()
        // Coroutines launched from this scope are cancelled when FieldScanNextApp leaves the
        // composition.
        val scope = rememberCoroutineScope()
        val message by vm.message.collectAsState()
        val busy by vm.busy.collectAsState()
        val snackbar = remember { SnackbarHostState() }

        // The document the picked files go to; saveable, since the picker is another activity.
        val pendingImportDoc = rememberSaveable { mutableStateOf<String?>(null) }
        // One launcher serves both the library and the document editor, so the callback works out
        // where the pick came from by reading the current destination.
        val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris: List<Uri> ->
            val docId = pendingImportDoc.value ?: return@rememberLauncherForActivityResult
            // The id is cleared before the files are added, so one picker result is applied to one
            // document only.
            pendingImportDoc.value = null
            // The editor imports into the document it shows; the library's import made a new
            // document, which is opened, or dropped again when nothing was picked.
            val fromLibrary = nav.currentDestination?.route == FieldScanDestinations.LIBRARY
            if (uris.isNotEmpty()) {
                vm.addFiles(docId, uris)
                // Navigation is requested after addFiles is called, so the editor opens on the
                // document the files were sent to.
                if (fromLibrary) nav.navigate(FieldScanDestinations.document(docId))
            } else if (fromLibrary) {
                vm.discardIfEmpty(docId)
            }
        }

        // The silent update check runs each time the app comes to the foreground.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on the lifecycle owner, so the observer is registered again if the owner changes.
        DisposableEffect(lifecycleOwner) {
            val obs = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) scope.launch { checkAppUpdate(vm) }
            }
            lifecycleOwner.lifecycle.addObserver(obs)
            // The effect's last expression is its result; ObserverDisposable receives the owner
            // and the observer registered above.
            ObserverDisposable(lifecycleOwner, obs)
        }

        // Each message is shown once, then cleared.
        LaunchedEffect(message) {
            message?.let {
                // showSnackbar suspends until the snackbar goes away, so consumeMessage runs only
                // after the message has been shown. If a new message arrives first, the key
                // changes and this effect is cancelled before consumeMessage, and the new message
                // is shown instead.
                snackbar.showSnackbar(it)
                vm.consumeMessage()
            }
        }

        // The Scaffold's inner padding goes to the NavHost, so no screen is drawn under the
        // snackbar area.
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
            NavHost(nav, startDestination = FieldScanDestinations.LIBRARY, modifier = Modifier.padding(padding)) {
                composable(FieldScanDestinations.LIBRARY) {
                    // Scan and import both create a draft document first; scan opens live capture
                    // for its id, and import hands that id to LaunchImportAction2.
                    LibraryScreen(
                        vm = vm,
                        onScan = {
                            scope.launch { nav.navigate(FieldScanDestinations.live(vm.createDraft().id)) }
                        },
                        onImport = {
                            scope.launch { LaunchImportAction2(importer, pendingImportDoc)(vm.createDraft().id) }
                        },
                        onOpen = { nav.navigate(FieldScanDestinations.document(it)) },
                        onCombined = { nav.navigate(FieldScanDestinations.document(it)) },
                        onAbout = { nav.navigate(FieldScanDestinations.ABOUT) },
                        onTrash = { nav.navigate(FieldScanDestinations.TRASH) },
                    )
                }
                composable(FieldScanDestinations.DOCUMENT) {
                    // A missing docId argument becomes an empty string through orEmpty, never
                    // null.
                    DocumentScreen(vm, it.arguments?.getString("docId").orEmpty(), nav, LaunchImportAction1(importer, pendingImportDoc))
                }
                composable(FieldScanDestinations.CROP) {
                    // Both the document and the page id come from the route, each defaulting to an
                    // empty string.
                    CropScreen(vm, it.arguments?.getString("docId").orEmpty(), it.arguments?.getString("pageId").orEmpty(), nav)
                }
                composable(FieldScanDestinations.TRASH) { TrashScreen(vm) }
                // Back pops the stack and returns to the screen that opened About.
                composable(FieldScanDestinations.ABOUT) { AboutScreen(vm, onBack = { nav.popBackStack() }) }
                composable(FieldScanDestinations.LIVE) {
                    LiveCaptureScreen(vm, it.arguments?.getString("docId").orEmpty(), nav)
                }
            }
        }

        // While a task runs: a scrim that takes the taps, its label and, when counted, done/total.
        busy?.let { b ->
            Box(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).pointerInput(Unit) { detectTapGestures { } },
                contentAlignment = Alignment.Center,
            ) {
                Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
                    Column(
                        Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = workbenchRust)
                        Text(b.label, style = MaterialTheme.typography.titleMedium)
                        // The count appears only when total is above zero: done 2 of total 5 shows
                        // "2/5", while total 0 shows just the label.
                        if (b.total > 0) Text("${b.done}/${b.total}", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
