package ma.solutions99.fieldscan.next.ui.document

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ma.solutions99.fieldscan.next.R
import ma.solutions99.fieldscan.next.ui.components.FsIcons

/**
 * Each lambda below is cast unchecked to Function2<Composer, Int, Unit>, so that warning is
 * suppressed for the whole object.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$DocumentScreenKt` {
    /**
     * Each lambda is created once and shared, so every use gets the same instance. The number is
     * the lambda's group key and false marks it untracked. A null content description makes screen
     * readers announce nothing for this icon.
     */
    internal val `lambda$-562169411` = composableLambdaInstance(-562169411, false, @Composable { Icon(FsIcons.trash, null) }) as Function2<Composer, Int, Unit>

    internal val `lambda$595362879` = composableLambdaInstance(595362879, false, @Composable { Text("The page and its original image are removed from this document.") }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1348805026` = composableLambdaInstance(-1348805026, false, @Composable { Icon(FsIcons.back, "Back to library") }) as Function2<Composer, Int, Unit>

    internal val `lambda$223665` = composableLambdaInstance(223665, false, @Composable { Icon(FsIcons.more, "More document actions") }) as Function2<Composer, Int, Unit>

    internal val `lambda$-837660310` = composableLambdaInstance(-837660310, false, @Composable { Icon(FsIcons.up, "Move page up") }) as Function2<Composer, Int, Unit>

    internal val `lambda$-374956383` = composableLambdaInstance(-374956383, false, @Composable { Icon(FsIcons.down, "Move page down") }) as Function2<Composer, Int, Unit>

    /**
     * Decorative art with no content description, drawn at a fixed 56 dp.
     */
    internal val `lambda$311027237` = composableLambdaInstance(311027237, false, @Composable { Image(painterResource(R.drawable.art_rename), null, Modifier.size(56.dp)) }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1627512060` = composableLambdaInstance(-1627512060, false, @Composable { Text("Rename document") }) as Function2<Composer, Int, Unit>

    internal val `lambda$1733341961` = composableLambdaInstance(1733341961, false, @Composable { Text("Title") }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1104868433` = composableLambdaInstance(-1104868433, false, @Composable { Image(painterResource(R.drawable.tool_export), null, Modifier.size(64.dp)) }) as Function2<Composer, Int, Unit>

    internal val `lambda$-1182858704` = composableLambdaInstance(-1182858704, false, @Composable { Text("Export PDF") }) as Function2<Composer, Int, Unit>
}
