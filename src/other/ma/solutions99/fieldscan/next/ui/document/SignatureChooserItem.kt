/*
 * Draws one entry of a lazy list of saved signatures, looked up from the list by index, as a
 * fixed-size preview box with a delete action beneath it. The pen color and thickness states are
 * read only when the preview is tapped, so a pick always uses the latest settings. Each callback
 * lambda is remembered, keyed on the callback and the asset, so it is reused across
 * recompositions.
 */
package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.core.model.SignatureAsset
import ma.solutions99.fieldscan.next.ui.components.FsIcons
import ma.solutions99.fieldscan.next.ui.components.FsTextAction

/**
 * One tile of the saved-signature chooser: tapping the preview places the signature,
 * a separate action below it deletes the saved signature.
 */
@Composable
internal fun LazyItemScope.SignatureChooserItem(
    items: List<SignatureAsset>,
    index: Int,
    title: String,
    onPick: (SignatureAsset, Color, Float) -> Unit,
    onDelete: (SignatureAsset) -> Unit,
    colorState: MutableState<Color>,
    thicknessState: MutableState<Float>,
) {
    // Throws if index is outside items, so the caller must pass an index within the list.
    val asset: SignatureAsset = items[index]
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // At 150dp wide with ratio 2.2 the box is about 68dp tall. Fill and border share the 8dp
        // rounded shape. The click label embeds title, so "signature" reads "Place this
        // signature".
        Box(((Modifier.width(150.dp)).aspectRatio(2.2f)).background(Color.White, RoundedCornerShape(8.dp)).border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)).clickable(
            onClickLabel = "Place this $title",
            onClick = remember(onPick, asset) {
                // Places the signature with the currently chosen pen color and thickness.
                { onPick(asset, colorState.value, thicknessState.value) }
            },
        ).semantics(
            mergeDescendants = false,
            properties = remember<SemanticsPropertyReceiver.() -> Unit> { { role = Role.Button } },
        ), contentAlignment = Alignment.TopStart) {
            // Padding comes after aspectRatio, so the canvas keeps the box size and the drawing is
            // inset 6dp per side: 138dp wide.
            Canvas(
                modifier = (Modifier.fillMaxWidth().aspectRatio(2.2f)).padding(6.dp),
                onDraw = remember<DrawScope.() -> Unit>(asset) {
                    { drawSignaturePreview(asset) }
                },
            )
        }
        // Deletion goes through onDelete with this asset, separately from the preview's pick
        // action.
        FsTextAction("Delete", remember(onDelete, asset) { { onDelete(asset) } }, icon = FsIcons.trash, tint = MaterialTheme.colorScheme.error)
    }
}
