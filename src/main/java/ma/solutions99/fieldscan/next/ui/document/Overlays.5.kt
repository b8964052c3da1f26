package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.core.model.InkColors
import ma.solutions99.fieldscan.next.ui.Hint
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsOutlineButton
import ma.solutions99.fieldscan.next.ui.components.fsShape

// Content of the stamp dialog: the text field, the date switch, the colour
// chips, the stamp preview and the image import row.
@Composable
private fun StampDialogContent(
    dateText: MutableState<String>,
    date: String,
    stampOn: MutableState<Boolean>,
    stampColor: MutableState<Int>,
    lines: List<String>,
    onPickImage: () -> Unit,
) {
    // Scrolling keeps the import button reachable when the dialog is shorter than its content.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Text is stored exactly as typed, with no format check here.
        OutlinedTextField(
            value = dateText.value,
            onValueChange = { dateText.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Date") },
            singleLine = true,
            shape = fsShape
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Add today's date ($date)", modifier = Modifier.weight(1f))
            // The label Text is a separate node, so the switch gets its own description for screen
            // readers.
            Switch(
                checked = stampOn.value,
                onCheckedChange = { stampOn.value = it },
                modifier = Modifier.semantics { contentDescription = "Add today's date" }
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A chip shows as selected only when stampColor holds exactly STAMP_RED or
            // InkColors.BLUE. Any other int, such as one set elsewhere, leaves both chips
            // unselected while the preview still draws in that colour.
            listOf("Red" to STAMP_RED, "Blue" to InkColors.BLUE).forEach { (nm, c) ->
                FilterChip(
                    selected = stampColor.value == c,
                    onClick = { stampColor.value = c },
                    label = { Text(nm) },
                    modifier = Modifier.height(48.dp),
                    shape = fsShape,
                    colors = chipColors()
                )
            }
        }
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            // The border and the text both read stampColor, so a chip tap recolours the whole
            // preview at once. Color(Int) reads the value as packed ARGB.
            Column(
                Modifier
                    .border(
                        2.5.dp,
                        Color(stampColor.value),
                        RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the first line gets titleLarge and every later line gets bodyMedium, so the
                // order of lines matters. An empty list leaves just the bordered frame.
                lines.forEachIndexed { i, l ->
                    Text(
                        l,
                        color = Color(stampColor.value),
                        style = if (i == 0) MaterialTheme.typography.titleLarge
                        else MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        Hint("The text and date are fixed when you add the stamp; they never change later. FieldScan adds no official or certified status.")
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The image is decorative, so it has no description; the button below carries the
            // label.
            Image(
                painter = painterResource(R.drawable.art_stamp_import),
                contentDescription = null,
                modifier = Modifier.size(56.dp)
            )
            FsOutlineButton("Use my own image (PNG)…", onClick = onPickImage, modifier = Modifier.fillMaxWidth(), icon = FsIcons.imageFile)
        }
    }
}
