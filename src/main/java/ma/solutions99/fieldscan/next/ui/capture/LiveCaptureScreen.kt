/*
 * Captures pages into one document. LiveCaptureScreen owns a CaptureSession and counts saved
 * pages, and each stored page switches the screen to CaptureReview until the user continues.
 * CameraContent binds CameraX preview, still capture and RGBA analysis. Each analysed frame passes
 * through page detection, the capture gate, the outline stabilizer, the low-light advisor, the
 * shot settler and the metering policy, and its results reach the UI as a LiveState posted on the
 * main executor. A manual or auto shot first focuses on the page centre, then the settler's
 * outcome either takes the still or aborts. When permission is refused or binding fails, the
 * screen offers the system camera app, which writes into captureDir through a FileProvider.
 */
package ma.solutions99.fieldscan.next.ui.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.capture.CaptureGate
import ma.solutions99.fieldscan.next.core.capture.CaptureHint
import ma.solutions99.fieldscan.next.core.capture.CaptureSession
import ma.solutions99.fieldscan.next.core.capture.FrameObservation
import ma.solutions99.fieldscan.next.core.capture.LowLightAdvisor
import ma.solutions99.fieldscan.next.core.capture.MeteringPolicy
import ma.solutions99.fieldscan.next.core.capture.OutlineStabilizer
import ma.solutions99.fieldscan.next.core.capture.PageCoverage
import ma.solutions99.fieldscan.next.core.capture.PageFingerprint
import ma.solutions99.fieldscan.next.core.capture.Presence
import ma.solutions99.fieldscan.next.core.capture.PreviewMapping
import ma.solutions99.fieldscan.next.core.capture.Sharpness
import ma.solutions99.fieldscan.next.core.capture.ShotSettler
import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.TestTags
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.nav.FieldScanDestinations
import ma.solutions99.fieldscan.next.ui.theme.CaptureCanvasDark
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/**
 * Live capture into a document (route live/{docId}): CameraX preview with page outline, hint,
 * auto capture and shutter; without a camera, the system camera app. Every saved page is shown
 * in [CaptureReview] before the next one.
 */
@Composable
fun LiveCaptureScreen(vm: AppViewModel, docId: String, nav: NavController) {
    val context = LocalContext.current
    val docs by vm.documents.collectAsState()
    // Kept by remember only, so it survives recomposition but starts fresh if the activity is
    // recreated, while reviewPageId and batch are restored.
    val session = remember { CaptureSession() }
    // A non-null id replaces the whole camera UI with CaptureReview for that page.
    var reviewPageId by rememberSaveable { mutableStateOf<String?>(null) }
    // Counts the pages stored during this visit; it picks the plural status text and enables Done
    // once it is above zero.
    var batch by rememberSaveable { mutableIntStateOf(0) }
    // Set by a refused permission or a failed camera binding; it swaps the preview for the
    // system-camera fallback.
    val failed = remember { mutableStateOf(false) }
    val close: () -> Unit = { vm.discardIfEmpty(docId); nav.popBackStack() }
    // Finishes the draft, pops this screen, then opens the document; launchSingleTop keeps a
    // second copy off the stack if the document is already on top.
    val done: () -> Unit = {
        vm.finishDraft(docId)
        nav.popBackStack()
        nav.navigate(FieldScanDestinations.document(docId)) { launchSingleTop = true }
    }
    // Runs on the view-model's writer thread once the page is stored.
    val added: (String) -> Unit = { id -> batch++; session.saved(id); reviewPageId = id }

    // The system camera app writes into a file of captureDir that the FileProvider shares.
    val shot = remember { mutableStateOf<File?>(null) }
    // On success the file goes to addCapture; on cancel or failure it is deleted and the session
    // is told. With no recorded file the result is ignored.
    val systemCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = shot.value ?: return@rememberLauncherForActivityResult
        if (ok) vm.addCapture(docId, file, onFailed = { session.failed() }, onAdded = added)
        else { file.delete(); session.failed() }
    }
    // Launches only when the session accepts a new shot. Each file gets a timestamped name and is
    // shared under the authority of the package name plus .files.
    val openSystemCamera: () -> Unit = {
        if (session.beginShot()) {
            val file = File(vm.captureDir, "camera_${System.currentTimeMillis()}.jpg").also { shot.value = it }
            systemCamera.launch(FileProvider.getUriForFile(context, context.packageName + ".files", file))
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> if (!ok) failed.value = true }
    // Runs once on first composition and asks only when the permission is not yet granted.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.CAMERA)
        }
    }

    // While a review is open the function returns early, so CameraContent leaves composition, its
    // effects are disposed, and it is built again after Continue.
    reviewPageId?.let { id ->
        val page = docs.firstOrNull { it.id == docId }?.pages?.firstOrNull { it.id == id }
        // The id can arrive before the documents flow lists the page; a spinner shows until it
        // does.
        if (page == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = workbenchRust) }
        } else {
            // Continue closes the review in the session and clears the id, which brings the camera
            // back.
            CaptureReview(vm, docId, page, onContinue = { session.closeReview(); reviewPageId = null }, onDone = done)
        }
        return
    }
    // Registered only on the camera view, since the review returns before this line.
    BackHandler { close() }

    Box(Modifier.fillMaxSize().background(CaptureCanvasDark)) {
        if (failed.value) {
            Column(Modifier.align(Alignment.Center).padding(24.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
                Image(painterResource(R.drawable.art_camera_unavailable), null, Modifier.size(120.dp))
                Text("The camera is not available here.", Modifier.testTag(TestTags.CAMERA_UNAVAILABLE), color = Color.White)
                FsPrimaryButton("Use the camera app", openSystemCamera, Modifier.testTag(TestTags.CAMERA_SYSTEM_APP))
            }
        } else {
            CameraContent(vm, docId, session, failed, added)
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(close, Modifier.testTag(TestTags.CAMERA_CLOSE)) { Icon(FsIcons.close, stringResource(R.string.close), tint = Color.White) }
            Text(pluralStringResource(R.plurals.doc_scanning_saved, batch, batch), Modifier.weight(1f).testTag(TestTags.CAMERA_BATCH), color = Color.White)
            IconButton(done, Modifier.testTag(TestTags.CAMERA_DONE), enabled = batch > 0) { Icon(FsIcons.check, stringResource(R.string.done), tint = Color.White) }
        }
    }
}

/** Preview, analysis (outline and hint), auto capture, shutter, torch and tap to meter. */
@Composable
private fun CameraContent(vm: AppViewModel, docId: String, session: CaptureSession, failed: MutableState<Boolean>, added: (String) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Analysis coordinates are mapped into this view's pixels with PreviewMapping.toView for
    // focusing, metering and the outline.
    val previewView = remember { PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER } }
    val capture = remember {
        ImageCapture.Builder().setCaptureMode(
            if (CaptureTuning.latencyMode) ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY else ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
        ).build()
    }
    // KEEP_ONLY_LATEST drops frames that arrive while one is being analysed, so analysis never
    // queues behind the camera.
    val analysis = remember {
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888).build()
    }
    // A single thread, so frames are analysed one at a time and the times window below is touched
    // only from here.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }
    val camera = remember { mutableStateOf<Camera?>(null) }
    // A one-slot holder. It starts as a no-op, and bindCameraContent replaces it with the toggle
    // that unbinds or rebinds analysis.
    val exclusive = remember { arrayOf<() -> Unit>({}) }
    val gate = remember { CaptureGate(minSharpness = CaptureTuning.MIN_SHARPNESS) }
    val settler = remember { ShotSettler() }
    val stabilizer = remember { OutlineStabilizer() }
    val metering = remember { MeteringPolicy() }
    val advisor = remember { LowLightAdvisor() }
    // Holds the last analysed frame's stabilised outline, hint, median analysis time, frame count
    // and analysis size (aw, ah); it is written only through the main executor.
    val live = remember { mutableStateOf(LiveState()) }
    // Saved across recreation; auto capture starts on.
    val auto = rememberSaveable { mutableStateOf(true) }
    val lowLight = remember { mutableStateOf(false) }
    val torch = remember { mutableStateOf(false) }
    val focusRing = remember { mutableStateOf<Offset?>(null) }
    // pageFocusedAt and pageFocusedQuad are written by cameraContentMeterAt and the metering step,
    // and both are also passed to CameraTapHandler.
    val pageFocusedAt = remember { mutableStateOf(0L) }
    val pageFocusedQuad = remember { mutableStateOf<Quad?>(null) }
    // Counts consecutive aborted shots, in a one-slot array so the nested functions can change it;
    // a saved still resets it.
    val aborts = remember { intArrayOf(0) }
    val main = ContextCompat.getMainExecutor(context)

    fun still() {
        val file = File(vm.captureDir, "live_${System.currentTimeMillis()}.jpg")
        // In exclusive mode analysis is unbound for the still and bound again after it.
        if (CaptureTuning.exclusiveStill) exclusive[0]()
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), main, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                // Both callbacks call the toggle, so analysis is bound again after a failed still
                // as well as after a saved one.
                if (CaptureTuning.exclusiveStill) exclusive[0]()
                // The gate is released and the abort streak cleared before the file is handed on;
                // addCapture's onAdded then bumps batch and opens the review.
                gate.endCapture()
                aborts[0] = 0
                vm.addCapture(docId, file, onFailed = { session.failed() }, onAdded = added)
            }

            override fun onError(exception: ImageCaptureException) {
                if (CaptureTuning.exclusiveStill) exclusive[0]()
                file.delete(); gate.endCapture(); session.failed()
                vm.say("The photo could not be taken: ${exception.message}")
            }
        })
    }
    // Any outcome other than SHOOT releases the gate and fails the session's shot; manual shots
    // count toward the abort streak as well.
    fun settle(outcome: ShotSettler.Outcome) {
        if (outcome == ShotSettler.Outcome.SHOOT) return still()
        gate.endCapture(); session.failed()
        // Auto capture turns itself off after too many aborted shots in a row.
        if (++aborts[0] >= CaptureTuning.MAX_AUTO_ABORTS) { auto.value = false; aborts[0] = 0 }
    }
    // Focuses on the page (or the middle of the view), then lets the settler decide when to shoot.
    fun shoot(isAuto: Boolean, q: Quad?) {
        // When the session refuses the shot, the capture the gate just began is ended at once.
        if (!session.beginShot()) { gate.endCapture(); return }
        // The token returned here is passed to both the focus callback and the timeout callback
        // below.
        val token = settler.start(isAuto, q)
        val s = live.value
        // The centre is the mean of the four corners in analysis pixels: x values of 100, 500, 500
        // and 100 give 300.
        val c = q?.let { Pt(it.points.sumOf { p -> p.x } / 4, it.points.sumOf { p -> p.y } / 4) }
        // Mapped with the last frame's analysis size; without a quad, the centre of the preview
        // view is used.
        val p = c?.let { PreviewMapping.toView(it, s.aw, s.ah, previewView.width.toFloat(), previewView.height.toFloat()) }
            ?: Pt(previewView.width / 2.0, previewView.height / 2.0)
        // With no bound camera, focus is null and only the timeout below can settle the shot.
        val focus = camera.value?.cameraControl?.startFocusAndMetering(
            FocusMeteringAction.Builder(previewView.meteringPointFactory.createPoint(p.x.toFloat(), p.y.toFloat())).build()
        )
        focus?.addListener({
            // If the future's result cannot be read, ok is null and the settler receives null.
            val ok = runCatching { focus.get().isFocusSuccessful }.getOrNull()
            settler.onFocus(token, ok, SystemClock.elapsedRealtime())?.let { settle(it) }
        }, main)
        // Posted on the view after CaptureTuning.SETTLE_MS, so a shot still reaches the settler
        // when focus never reports.
        previewView.postDelayed({ settler.onTimeout(token)?.let { settle(it) } }, CaptureTuning.SETTLE_MS)
    }

    DisposableEffect(Unit) { CameraExecutorDisposable(analysisExecutor) }
    DisposableEffect(previewView) {
        // Checked by each frame; once it is set, frames are closed without being analysed.
        val disposed = AtomicBoolean(false)
        val future = ProcessCameraProvider.getInstance(context)
        // Holds the analysis times of at most the last 30 frames, used for the median.
        val times = ArrayDeque<Double>()
        analysis.setAnalyzer(analysisExecutor) { frame ->
            frame.use {
                // use closes the frame on every return, including this early one, and the next
                // frame is delivered only after the current one is closed.
                if (disposed.get() || session.analysisPaused) return@use
                val t = SystemClock.elapsedRealtime()
                val raster = frame.toUprightRaster()
                val detection = vm.learned.detect(raster)
                val presence = Presence.of(detection)
                // The quad counts only when presence is PRESENT. The gate still learns whether
                // anything page-like is seen, and it gets a fingerprint only when there is a quad.
                val q = detection?.quad?.takeIf { presence == Presence.PRESENT }
                val sharpness = Sharpness.laplacianVariance(raster)
                val hint = gate.observe(FrameObservation(q, sharpness, t, presence != Presence.ABSENT, q?.let { PageFingerprint.of(raster, it) }))
                // The overlay draws this stabilised outline, not the raw detection.
                val shown = stabilizer.push(q, t)
                // The advisor judges darkness from the mean luma, and its answer enables the torch
                // button.
                val dark = advisor.observe(raster.luma().average().toFloat())
                // The main executor acts on any outcome the settler returns for this frame.
                settler.onFrame(q, sharpness >= CaptureTuning.MIN_SHARPNESS, t)?.let { o -> main.execute { settle(o) } }
                // When the metering policy returns a quad, its centre is mapped to the view and
                // metered on the main thread. That quad is then recorded as the focused page,
                // after cameraContentMeterAt has cleared it.
                metering.observe(q, t)?.let { mq ->
                    val c = Pt(mq.points.sumOf { it.x } / 4, mq.points.sumOf { it.y } / 4)
                    val v = PreviewMapping.toView(c, raster.width, raster.height, previewView.width.toFloat(), previewView.height.toFloat())
                    main.execute {
                        cameraContentMeterAt(previewView, camera, context, pageFocusedAt, pageFocusedQuad, v.x.toFloat(), v.y.toFloat())
                        pageFocusedQuad.value = mq
                    }
                }
                // Auto capture fires only when the page is large enough in the still.
                val stillShort = capture.resolutionInfo?.resolution?.let { minOf(it.width, it.height) } ?: 0
                // Auto capture needs auto on, a CAPTURE hint, a detected quad and enough page
                // coverage; even then the gate may refuse by returning null.
                if (auto.value && hint == CaptureHint.CAPTURE && q != null && PageCoverage.enough(q, raster.width, raster.height, stillShort)) {
                    gate.beginAutoCapture(t, SystemClock.elapsedRealtime())?.let { aq -> main.execute { shoot(true, aq) } }
                }
                times.addLast((SystemClock.elapsedRealtime() - t).toDouble())
                if (times.size > 30) times.removeFirst()
                // The median is the sorted window's element at size / 2; with 30 entries that is
                // index 15, the upper of the two middle values.
                val s = LiveState(shown, hint, times.sorted()[times.size / 2], live.value.frames + 1, raster.width, raster.height)
                if (s.frames % 100 == 0) Log.i("FieldScanCapture", "live_ms median=${s.medianMs} frames=${s.frames}")
                // UI state is posted to the main thread rather than written from the analysis
                // thread.
                main.execute { live.value = s; lowLight.value = dark }
            }
        }
        // Binding is left to a listener on the preview view's layout changes, which receives this
        // effect scope and the failed flag.
        previewView.addOnLayoutChangeListener(
            CameraLayoutListener(future, analysis, previewView, lifecycleOwner, capture, exclusive, camera, this, failed)
        )
        // This object is the effect's dispose result and holds the disposed flag, the settler, the
        // analysis and the provider future.
        CameraDisposable(disposed, settler, analysis, this, future)
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView({ previewView }, Modifier.fillMaxSize())
        // Taps on the overlay go to CameraTapHandler, together with the metering policy, the focus
        // ring and the focus state.
        Canvas(Modifier.fillMaxSize().pointerInput(Unit,
            CameraTapHandler(metering, focusRing, previewView, camera, context, pageFocusedAt, pageFocusedQuad))) {
            val s = live.value
            // The outline joins the four corners in order and then closes, with each corner mapped
            // from the analysis size (aw, ah) to the canvas size.
            s.quad?.let { q ->
                val path = Path()
                q.points.forEachIndexed { i, p ->
                    val v = PreviewMapping.toView(p, s.aw, s.ah, size.width, size.height)
                    if (i == 0) path.moveTo(v.x.toFloat(), v.y.toFloat()) else path.lineTo(v.x.toFloat(), v.y.toFloat())
                }
                path.close()
                drawPath(path, workbenchRust, style = Stroke(3.dp.toPx()))
            }
            // A white ring marks the last tap while focusRing is set.
            focusRing.value?.let { drawCircle(Color.White, 28.dp.toPx(), it, style = Stroke(2.dp.toPx())) }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(16.dp),
            Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
            Text(hintText(live.value.hint, auto.value), Modifier.testTag(TestTags.CAMERA_HINT), color = Color.White,
                style = MaterialTheme.typography.titleMedium)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                IconButton({ auto.value = !auto.value }, Modifier.testTag(TestTags.CAMERA_AUTO)) {
                    Icon(FsIcons.autoCapture, if (auto.value) "Auto capture on" else "Auto capture off",
                        tint = if (auto.value) workbenchRust else Color.White)
                }
                // The gate must accept a manual capture before shoot runs, and the button is
                // enabled only while the session can shoot.
                IconButton({ if (gate.beginManualCapture(live.value.quad, SystemClock.elapsedRealtime())) shoot(false, live.value.quad) },
                    Modifier.size(72.dp).testTag(TestTags.CAMERA_SHUTTER), enabled = session.canShoot) {
                    Icon(FsIcons.shutter, "Take photo", Modifier.size(56.dp), tint = Color.White)
                }
                // The torch is offered once the picture has stayed dark.
                IconButton({ torch.value = !torch.value; camera.value?.cameraControl?.enableTorch(torch.value) },
                    enabled = lowLight.value || torch.value) {
                    // The button stays enabled while the torch is on, so the torch can be switched
                    // off after the picture brightens.
                    Icon(if (torch.value) FsIcons.flashOff else FsIcons.flashOn, "Torch", tint = Color.White)
                }
            }
        }
    }
}

/**
 * Binds preview, still capture and analysis to the lifecycle once the provider is ready; with no
 * usable camera it marks the screen [failed]. [exclusive] gets the action that unbinds analysis
 * for a still, or binds it again after one.
 */
internal fun bindCameraContent(
    future: ListenableFuture<ProcessCameraProvider>, analysis: ImageAnalysis, previewView: PreviewView,
    lifecycleOwner: LifecycleOwner, capture: ImageCapture, exclusive: Array<() -> Unit>,
    camera: MutableState<Camera?>, scope: DisposableEffectScope, failed: MutableState<Boolean>,
) {
    // The listener runs on the main executor once the provider future completes, and any exception
    // inside it marks the screen failed.
    future.addListener({
        try {
            val provider = future.get()
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // Unbinds every use case from the provider first, so a rebind does not stack on top of
            // earlier bindings.
            provider.unbindAll()
            // Throws when the back camera cannot be bound, which sends control to the catch.
            val cam = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture, analysis)
            camera.value = cam
            // Each call flips analysis: it is unbound if bound, and otherwise bound again to the
            // back camera; runCatching swallows any error.
            exclusive[0] = {
                runCatching {
                    if (provider.isBound(analysis)) provider.unbind(analysis)
                    else provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
                }
            }
            logStillCapabilities(cam, capture)
        } catch (e: Exception) {
            Log.w("FieldScanCapture", "camera unavailable", e)
            failed.value = true
        }
    }, ContextCompat.getMainExecutor(previewView.context))
}

/** Focuses and meters at ([x], [y]) in the preview's pixels; the page counts as focused from now. */
internal fun cameraContentMeterAt(
    previewView: PreviewView, camera: MutableState<Camera?>, context: Context,
    pageFocusedAt: MutableState<Long>, pageFocusedQuad: MutableState<Quad?>, x: Float, y: Float,
) {
    // Without a bound camera nothing happens, and pageFocusedQuad keeps its value.
    val cam = camera.value ?: return
    // The time is stored when the request completes, whatever its result.
    cam.cameraControl.startFocusAndMetering(FocusMeteringAction.Builder(previewView.meteringPointFactory.createPoint(x, y)).build())
        .addListener({ pageFocusedAt.value = SystemClock.elapsedRealtime() }, ContextCompat.getMainExecutor(context))
    // Cleared at once; the metering step in the analyzer sets it to the new quad right after this
    // call.
    pageFocusedQuad.value = null
}
