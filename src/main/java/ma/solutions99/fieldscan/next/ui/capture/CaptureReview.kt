package ma.solutions99.fieldscan.next.ui.capture

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.ui.AppViewModel
import ma.solutions99.fieldscan.next.ui.TestTags
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton
import ma.solutions99.fieldscan.next.ui.components.FsPrimaryButton
import ma.solutions99.fieldscan.next.ui.components.canvasColor
import ma.solutions99.fieldscan.next.ui.enhance.EnhanceControls
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/**
 * Full-screen page review for the capture flow. Shows the captured page preview (a progress
 * indicator until one is available), plus two CTAs: Continue scanning and Done. Uses the shared
 * [EnhanceControls] for the preview and its controls.
 */
@Composable
fun CaptureReview(vm: AppViewModel, docId: String, page: Page, onContinue: () -> Unit, onDone: () -> Unit) {
  // Holds the latest bitmap reported by EnhanceControls through onPreview. It stays null until the
  // first preview arrives, and while null the image box shows the progress indicator.
  val enhanced = remember { mutableStateOf<ImageBitmap?>(null) }
  // System back acts as "Continue scanning" rather than leaving through Done.
  BackHandler { onContinue() }

  // maxWidth is measured after the status and navigation bar insets, so the 600 dp check uses the
  // width left inside those insets.
  BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).statusBarsPadding().navigationBarsPadding()) {
    // Wide screens (>= 600 dp) use the two-pane layout.
    val twoPane = maxWidth >= 600.dp
    // Both layouts show this above the controls. The caller's modifier is applied before the canvas
    // background and padding.
    val imageBox: @Composable (Modifier) -> Unit = { mod ->
      Box(mod.background(canvasColor()).padding(12.dp), Alignment.Center) {
        enhanced.value?.let { Image(it, stringResource(R.string.cam_captured_preview), Modifier.fillMaxSize()) }
          ?: CircularProgressIndicator(color = workbenchRust)
      }
    }
    // Both layouts call the same onContinue and onDone. Only the order, labels and sizing differ.
    val actions: @Composable () -> Unit = {
      if (twoPane) {
        // Stacked actions. "Done" first (primary), then "Continue".
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
          // Both layouts carry the "review_done" tag, so a test finds Done whichever layout is
          // active.
          FsPrimaryButton(stringResource(R.string.done), onDone, Modifier.fillMaxWidth().testTag(TestTags.REVIEW_DONE), FsIcons.check, sprite = R.drawable.key_done)
          FsOutlineButton(stringResource(R.string.continue_scanning), onContinue, Modifier.fillMaxWidth(), FsIcons.continueScan, sprite = R.drawable.key_scan)
        }
      } else {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
          // Continue and Done split the row width evenly. Continue sits on the left, and its label
          // is doc_next_page instead of continue_scanning.
          FsOutlineButton(stringResource(R.string.doc_next_page), onContinue, Modifier.weight(1f), FsIcons.continueScan, sprite = R.drawable.key_scan)
          FsPrimaryButton(stringResource(R.string.done), onDone, Modifier.weight(1f).testTag(TestTags.REVIEW_DONE), FsIcons.check, sprite = R.drawable.key_done)
        }
      }
    }
    // Single pane: actions are capped at 380 dp wide.
    val actionsInBox: @Composable () -> Unit = {
      Box(Modifier.widthIn(max = 380.dp), Alignment.TopStart) { actions() }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // Header: saved-page art and title.
      Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.art_page_saved), null, Modifier.size(40.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title whatever width remains after the 40 dp art and the 10 dp
        // spacer.
        Text(text = stringResource(R.string.cam_page_saved_look), modifier = Modifier.weight(1f).testTag(TestTags.REVIEW_TITLE), style = MaterialTheme.typography.titleMedium)
      }
      if (twoPane) {
        // The two-pane layout uses the compact controls and shows the stacked actions as they
        // are.
        imageBox(Modifier.weight(1f).fillMaxWidth())
        EnhanceControls(
          vm = vm, docId = docId, page = page, compact = true,
          onPreview = { enhanced.value = it },
          modifier = Modifier.weight(1f).fillMaxWidth(),
        ); actions()
      } else {
        // The single-pane layout shows every slider, and its actions are capped at 380
        // dp.
        imageBox(Modifier.weight(1f).fillMaxWidth())
        EnhanceControls(
          vm = vm, docId = docId, page = page, compact = false,
          onPreview = { enhanced.value = it },
          modifier = Modifier.weight(1f).fillMaxWidth(),
        ); actionsInBox()
      }
    }
  }
}
