package ma.solutions99.fieldscan.next.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.vector.ImageVector

/** What a key shows: raster [Art] from a drawable, or a [Vector] icon. */
sealed interface KeyArt {
    data class Art(@DrawableRes val res: Int) : KeyArt
    data class Vector(val icon: ImageVector) : KeyArt
}
