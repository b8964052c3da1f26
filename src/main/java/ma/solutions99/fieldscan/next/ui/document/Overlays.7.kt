package ma.solutions99.fieldscan.next.ui.document

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.Paraphs
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.fsShape
import ma.solutions99.fieldscan.next.ui.theme.workbenchRust

/**
 * Dialog body for placing paraphs. Every setting lives in caller-owned state, so the preview and
 * controls recompose from the same values the caller reads on confirm.
 */
@Composable
private fun ParaphDialogContent(
    document: Document,
    page: Page,
    ink: Ink,
    bitmap: Bitmap?,
    pageId: String,
    selectedPages: MutableState<Set<String>>,
    position: MutableState<Paraphs.Position>,
    size: MutableState<Double>,
    margin: MutableState<Double>,
    inkArgb: MutableState<Int>,
) {
  Column(
      Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Without a bitmap the preview is skipped, but the page and ink controls still show.
    bitmap?.let { current ->
      val imageRatio = current.width.toDouble() / current.height.toDouble()
      // Places a single paraph on this page only, to preview where it lands.
      val signature =
          Paraphs.apply(
                  listOf(page),
                  setOf(page.id),
                  ink,
                  "preview",
                  { "preview" },
                  position.value,
                  size.value,
                  margin.value,
                  inkArgb.value,
                  { _: Page -> imageRatio },
              )
              .first()
              .signatures
              .last()
      Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Height stays fixed at 220 dp and width follows the ratio; at 0.707 the box is about 156
        // dp wide.
        Box(
            Modifier.height(220.dp).aspectRatio(imageRatio.toFloat(), matchHeightConstraintsFirst = true),
            contentAlignment = Alignment.TopStart,
        ) {
          // FillBounds does not distort, because the box already has the bitmap's ratio. The
          // Canvas covers the same bounds.
          Image(
              current.asImageBitmap(),
              contentDescription = "Preview of page ${document.pages.indexOf(page) + 1}",
              modifier = Modifier.matchParentSize(),
              contentScale = ContentScale.FillBounds,
          )
          Canvas(Modifier.matchParentSize()) {
            drawPreview(signature, inkArgb)
          }
        }
      }
    }
    Text("Pages", style = MaterialTheme.typography.titleSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
      // This compares only counts, so it assumes the selection holds only this document's page
      // ids.
      val allSelected = selectedPages.value.size == document.pages.size
      Checkbox(
          checked = allSelected,
          onCheckedChange = { checked ->
            selectedPages.value =
                if (checked) document.pages.map { it.id }.toSet() else setOf(pageId)
          },
      )
      Text("All ${document.pages.size} pages of this document")
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      pageChips(document, selectedPages)
    }
    Text("Position", style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      positionChips(position)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Size", modifier = Modifier.width(64.dp))
      Slider(
          value = size.value.toFloat(),
          onValueChange = { size.value = it.toDouble() },
          modifier = Modifier.weight(1f).semantics { contentDescription = "Paraph size" },
          valueRange = 0.06f..0.30f,
          colors = SliderDefaults.colors(thumbColor = workbenchRust, activeTrackColor = workbenchRust),
      )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("Margin", modifier = Modifier.width(64.dp))
      Slider(
          value = margin.value.toFloat(),
          onValueChange = { margin.value = it.toDouble() },
          modifier = Modifier.weight(1f).semantics { contentDescription = "Paraph margin" },
          valueRange = 0.01f..0.12f,
          colors = SliderDefaults.colors(thumbColor = workbenchRust, activeTrackColor = workbenchRust),
      )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      // Exact ARGB match, so any other colour leaves both chips unselected.
      listOf("Blue ink" to InkColors.BLUE, "Black ink" to InkColors.BLACK).forEach { (label, value) ->
        FilterChip(
            selected = inkArgb.value == value,
            onClick = { inkArgb.value = value },
            label = { Text(label) },
            modifier = Modifier.height(44.dp),
            shape = fsShape,
            colors = chipColors(),
        )
      }
    }
    Hint("Only the selected pages of this document get initials. You can remove this batch later.")
  }
}
