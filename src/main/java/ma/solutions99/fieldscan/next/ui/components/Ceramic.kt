package ma.solutions99.fieldscan.next.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ma.solutions99.fieldscan.next.ui.theme.Copper
import ma.solutions99.fieldscan.next.ui.theme.CopperInk
import ma.solutions99.fieldscan.next.ui.theme.CopperOnDark

/** Desaturates an image via a saturation matrix (saturation = 0 → grayscale). */
private val Grayscale = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(0f) },
)

/**
 * One key of the key bar. Reads top-to-bottom:
 *
 *   1. the key art (raster or vector),
 *   2. a short copper underline bar beneath the art, visible only when [selected],
 *   3. the label, when [showLabel] is true.
 *
 * - [selected] keys tint vector art and the label with the copper accent and show the
 *   underline bar, so selection is not conveyed by colour alone.
 * - Disabled keys fade to 0.38 alpha and raster art is grayscaled (see [enabled]).
 * - A 2dp accent ring is drawn around the tile while it has focus.
 * - The tile is at least 56dp wide (bounded by [tile]) and at least 48dp tall.
 * - On wide screens the art grows to at least 48dp (≥ 600dp) or 60dp (≥ 840dp).
 *
 * When [showLabel] is false the label is exposed as the content description instead.
 * [smallLabel] renders the label in the small label style.
 */
@Composable
fun CeramicKey(
    art: KeyArt,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onDark: Boolean = false,
    tile: Dp = 52.dp,
    artSize: Dp = 34.dp,
    showLabel: Boolean = true,
    smallLabel: Boolean = false,
) {
    // This one source feeds both the clickable and the press/focus states. Indication is null, so
    // the scale and flash below replace the ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Slight shrink on press; disabled keys don't scale.
    val pressedScale by animateFloatAsState(
        targetValue = if (isPressed && enabled) 0.96f else 1f,
        label = "keyScale",
    )

    // This is the whole screen's width, not the space given to this key. A narrow key on a wide
    // screen still gets the larger art and label.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp

    // Larger label on the widest screens unless a small label is requested.
    val labelStyle = if (smallLabel) {
        MaterialTheme.typography.labelSmall
    } else if (screenWidthDp >= 840) {
        MaterialTheme.typography.labelLarge
    } else {
        MaterialTheme.typography.labelMedium
    }

    val minTileW = 56.dp
    val accentColor = if (onDark) CopperOnDark else CopperInk
    val contentColor = when {
        selected -> accentColor
        // This colour is only used on dark backgrounds when the key is not selected; selected keys
        // use the accent.
        onDark -> Color(0xFFE9E2D6) // light warm tone used as label colour on dark
        else -> MaterialTheme.colorScheme.onSurface
    }

    // Wider screens get larger art.
    val artBoxSize = when {
        // The size is raised, never shrunk. For example, artSize 34dp on a 700dp screen becomes
        // 48dp, making the art box 56dp.
        screenWidthDp >= 840 -> maxOf(artSize, 60.dp)
        screenWidthDp >= 600 -> maxOf(artSize, 48.dp)
        else -> artSize
    }
    val labelGap = 2.dp
    val underlineHeight = 3.dp
    val defaultUnderlineWidth = 22.dp
    // The alpha covers the whole column, label included. Only raster art is also grayscaled;
    // vector art just fades.
    val disabledAlpha = 0.38f

    // The bar is 22dp wide when selected and 0dp otherwise, so it takes no width but keeps its 3dp
    // height.
    val underlineWidth = if (selected) defaultUnderlineWidth else 0.dp
    // Minimum height of the click region.
    val clickMin = 48.dp

    // Minimum width is maxOf(56dp, minOf(tile, art + 16dp)). With the defaults, minOf(52, 34 + 16)
    // = 50, so the floor of 56dp wins. tile only widens the key when both it and art + 16dp exceed
    // 56dp.
    Column(
        modifier = modifier
            .sizeIn(minWidth = maxOf(minTileW, minOf(tile, artBoxSize + 16.dp)), minHeight = clickMin)
            // Focus ring: a 2dp accent ring on the clipped tile, shown only while focused.
            .clip(RoundedCornerShape(16.dp))
            .then(
                if (isFocused) {
                    // The ring comes after clip, so it follows the 16dp rounded corners.
                    Modifier.border(
                        BorderStroke(2.dp, accentColor),
                        RoundedCornerShape(16.dp),
                    )
                } else Modifier,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            // Expose the selection state; when the label isn't shown, it becomes the
            // content description.
            .semantics(mergeDescendants = true) {
                // mergeDescendants lets the art and label be announced as one button carrying this
                // selected state.
                this.selected = selected
                if (!showLabel) {
                    // The art has a null description, so without this a label-less key would have
                    // no spoken name.
                    contentDescription = label
                }
            }
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .alpha(if (enabled) 1f else disabledAlpha),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // ── Art tile ─────────────────────────────────────────────────
        Box(
            modifier = Modifier
                .scale(pressedScale)
                .size(8.dp + artBoxSize),
            contentAlignment = Alignment.Center,
        ) {
            // Subtle press flash behind the art.
            if (isPressed && enabled) {
                // The flash matches the outer art box, 8dp larger than the art, and is only drawn
                // while an enabled key is pressed.
                Box(
                    modifier = Modifier
                        .size(8.dp + artBoxSize)
                        .clip(CircleShape)
                        .background(
                            color = (if (onDark) Color.White else Copper).copy(alpha = 0.14f),
                        ),
                )
            }
            // Raster art fills artBoxSize, but vector art is capped at 28dp. At 840dp a raster key
            // draws 60dp art while an icon stays at 28dp.
            when (art) {
                is KeyArt.Art -> {
                    // Raster art is grayscaled when the key is disabled.
                    Image(
                        painter = painterResource(art.res),
                        contentDescription = null,
                        modifier = Modifier.size(artBoxSize),
                        colorFilter = if (enabled) null else Grayscale,
                    )
                }
                is KeyArt.Vector -> {
                    // Vector art is tinted with the accent when selected, otherwise
                    // with the content colour.
                    Icon(
                        imageVector = art.icon,
                        contentDescription = null,
                        modifier = Modifier.size(minOf(artBoxSize, 28.dp)),
                        tint = if (selected) accentColor else contentColor,
                    )
                }
            }
        }

        // ── Selection indicator: copper underline bar ───────────────
        Box(
            modifier = Modifier
                .padding(top = 2.dp)
                .height(underlineHeight)
                .size(
                    width = if (selected) underlineWidth else 0.dp,
                    height = underlineHeight,
                )
                .clip(RoundedCornerShape(2.dp))
                .background(
                    color = if (selected) Copper else Color.Transparent,
                ),
        )

        // ── Label, fitted to the available width ────────────────────
        if (showLabel) {
            // This gap only exists with a label, so label-less keys end right after the underline
            // bar.
            Spacer(Modifier.height(labelGap))
            FitText(
                text = label,
                style = labelStyle,
                color = contentColor,
                fontWeight = if (selected) FontWeight.Bold else null,
            )
        }
    }
}
