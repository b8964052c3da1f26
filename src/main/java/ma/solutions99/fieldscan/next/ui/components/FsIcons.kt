/*
 * Builds each icon once, when the object is first accessed, as a stroke-only ImageVector. Each
 * public property passes one or more SVG path strings to the private icon helper. The helper
 * parses each string with addPathNodes and adds it as a black, round-capped, 2-unit stroke on a 24
 * by 24 viewport. The DOC constant supplies a shared page outline, and larger reuses an existing
 * icon. strokeThickness is the one icon built without the helper, because it needs a different
 * width for each line.
 */
package ma.solutions99.fieldscan.next.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The app's icon set: round-capped line marks on a 24dp grid, drawn as
 * ImageVectors.
 */
object FsIcons {

    /** Standard document border: a page with a folded top-right corner. */
    private const val DOC = "M14 3H7a2 2 0 0 0-2 2v14a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V8z " +
        "M14 3v5h5"

    /**
     * The lens is two half-circle arcs, from (12,10) down 6.4 to (12,16.4) and back up, which
     * close into a circle of radius 3.2 centred at (12,13.2).
     */
    val scan: ImageVector = icon(
        "Scan",
        "M4 8h3l1.8-3h6.4L17 8h3a1 1 0 0 1 1 1v9a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1z",
        "M12 10a3.2 3.2 0 1 0 0 6.4a3.2 3.2 0 1 0 0-6.4z",
    )

    /**
     * Import and export share DOC and differ only in their arrow strokes, so an edit to DOC
     * changes both icons.
     */
    val import: ImageVector = icon("Import", DOC, "M12 11v6", "M9 14.5l3 3 3-3")

    val library: ImageVector = icon(
        "Library",
        "M5 4h14a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V5a1 1 0 0 1 1-1z",
        "M4 12h16",
        "M12 4v16",
    )

    val crop: ImageVector = icon("Crop", "M6 2v14a2 2 0 0 0 2 2h14", "M2 6h14a2 2 0 0 1 2 2v14")

    /**
     * The arc has radius 8 and runs with the large-arc flag from (20,12) to about (17.4,6.1),
     * leaving the top-right gap where the separate corner stroke sits.
     */
    val rotate: ImageVector = icon("Rotate", "M20 12a8 8 0 1 1-2.6-5.9", "M20 3v5h-5")

    val enhance: ImageVector = icon(
        "Enhance",
        "M4 7h9", "M17 7h3", "M4 17h3", "M11 17h9",
        "M15 5a2 2 0 1 0 0 4a2 2 0 1 0 0-4z",
        "M9 15a2 2 0 1 0 0 4a2 2 0 1 0 0-4z",
    )

    /** A signature line with a pen flourish — the "sign" action. */
    val sign: ImageVector = icon(
        "Sign",
        "M3 17c2.5-7 4.5-11 6-11c2 0-1 9 1 9c1.5 0 2-4 3.2-4c1.1 0 .8 3 2.6 3" +
            "c1.4 0 2.6-1 4.2-2",
        "M3 21h18",
    )

    val combine: ImageVector = icon(
        "Combine",
        "M9 8h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H9a1 1 0 0 1-1-1V9a1 1 0 0 1 1-1z",
        "M16 8V5a1 1 0 0 0-1-1H5a1 1 0 0 0-1 1v10a1 1 0 0 0 1 1h3",
    )

    val export: ImageVector = icon("Export", DOC, "M8.5 14h6", "M12.5 11l3 3-3 3")

    val share: ImageVector = icon(
        "Share",
        "M18 3a3 3 0 1 0 0 6a3 3 0 1 0 0-6z",
        "M6 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z",
        "M18 15a3 3 0 1 0 0 6a3 3 0 1 0 0-6z",
        "M8.6 13.5l6.8 4",
        "M15.4 6.5l-6.8 4",
    )

    val trash: ImageVector = icon(
        "Trash",
        "M4 7h16",
        "M9 7V4h6v3",
        "M6 7l1 13h10l1-13",
        "M10 11v6",
        "M14 11v6",
    )

    /**
     * Each dot is a 0.01-unit line. With round caps and width 2, that stroke becomes a disc about
     * 2 units across.
     */
    val more: ImageVector = icon("More", "M5 12h.01", "M12 12h.01", "M19 12h.01")

    /**
     * mirror = true sets autoMirror, so a right-to-left layout flips the arrow horizontally. Only
     * back, earlier, later and undo use this; up, down and the other arrows keep their drawn
     * direction.
     */
    val back: ImageVector = icon("Back", "M19 12H5", "M11 6l-6 6 6 6", mirror = true)

    val add: ImageVector = icon("Add", "M12 5v14", "M5 12h14")

    val search: ImageVector = icon("Search", "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14z", "M20 20l-4-4")

    val close: ImageVector = icon("Close", "M6 6l12 12", "M18 6L6 18")

    val check: ImageVector = icon("Check", "M5 12.5l4.5 4.5L19 7")

    val rename: ImageVector = icon("Rename", "M4 20h4L19 9l-4-4L4 16z", "M13.5 6.5l4 4")

    /** Previous / next chevrons. */
    val earlier: ImageVector = icon("Earlier", "M15 6l-6 6 6 6", mirror = true)
    /**
     * Both chevrons mirror, so in right-to-left layouts earlier points right and later points
     * left.
     */
    val later: ImageVector = icon("Later", "M9 6l6 6-6 6", mirror = true)

    /** Up / down arrows. */
    val up: ImageVector = icon("Up", "M12 19V5", "M6 11l6-6 6 6")
    val down: ImageVector = icon("Down", "M12 5v14", "M6 13l6 6 6-6")

    val restore: ImageVector = icon("Restore", "M4 12a8 8 0 1 0 2.6-5.9", "M4 3v5h5")

    /** "Auto-detect": a corner frame with a spark. */
    val autoDetect: ImageVector = icon(
        "AutoDetect",
        "M3 8V3h5M16 3h5v5M3 16v5h5M16 21h5v-5",
        "M12 7l1.5 3.5L17 12l-3.5 1.5L12 17l-1.5-3.5L7 12l3.5-1.5Z",
    )

    /** Camera chrome — capture, flash, and shutter cues, linear on the grid. */
    val camera: ImageVector = icon(
        "Camera",
        "M3 7h4l2-3h6l2 3h4v13H3Z",
        "M16 13a4 4 0 1 1-8 0 4 4 0 0 1 8 0",
    )
    val systemCamera: ImageVector = icon(
        "SystemCamera",
        "M3 8h4l2-3h5l2 3h3v12H3Z",
        "M14 13a3 3 0 1 1-6 0 3 3 0 0 1 6 0",
        "M18 3h3v3",
    )
    val continueScan: ImageVector = icon(
        "ContinueScan",
        "M3 8V4h4M17 4h4v4M3 16v4h4",
        "M12 7v10M8 13l4 4 4-4",
        "M18 17h4M20 15v4",
    )
    val newScan: ImageVector = icon(
        "NewScan",
        "M3 8V3h5M16 3h5v5M3 16v5h5M16 21h5v-5",
        "M12 8v8M8 12h8",
    )
    val autoCapture: ImageVector = icon("AutoCapture", "M4 8a9 9 0 1 1-1 8", "M3 3v5h5", "M8 12l3 3 6-6")
    /**
     * The rim is two half arcs of radius 9, from (21,12) to (3,12) and back. The six blade strokes
     * all meet at the centre (12,12).
     */
    val shutter: ImageVector = icon(
        "Shutter",
        "M21 12a9 9 0 1 1-18 0 9 9 0 0 1 18 0",
        "M7 4l5 8M17 4l-5 8M21 12H12M17 20l-5-8M7 20l5-8M3 12h9",
    )
    val flashOn: ImageVector = icon("FlashOn", "M13 2 5 14h6l-1 8 9-13h-7Z")
    val flashOff: ImageVector = icon("FlashOff", "M3 3l18 18M9 7l4-5-1 7h7l-3 4M7 10l-2 4h6l-1 8 4-6")

    /**
     * The dot at (12,7.5) uses the same 0.01-unit round-cap trick as more.
     */
    val info: ImageVector = icon("Info", "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18z", "M12 11v5", "M12 7.5h.01")

    val compare: ImageVector = icon("Compare", "M4 5h16v14H4z", "M12 5v14")

    /** Stroke thickness: three lines of increasing stroke width. */
    val strokeThickness: ImageVector = run {
        // This icon calls ImageVector.Builder directly because icon applies the single STROKE
        // width to every path.
        val builder = androidx.compose.ui.graphics.vector.ImageVector.Builder(
            name = "StrokeThickness",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // The widths 1, 2 and 3.5 are viewport units. The thickest line, at y 19, spans 17.25 to
        // 20.75, and its round caps reach x 2.25 and 21.75, so it stays inside the 24-unit
        // viewport.
        listOf(1f to "M4 5h16", 2f to "M4 12h16", 3.5f to "M4 19h16").forEach { (w, d) ->
            builder.addPath(
                pathData = addPathNodes(d),
                fill = null,
                stroke = androidx.compose.ui.graphics.SolidColor(androidx.compose.ui.graphics.Color.Black),
                strokeLineWidth = w,
                strokeLineCap = androidx.compose.ui.graphics.StrokeCap.Round,
                strokeLineJoin = androidx.compose.ui.graphics.StrokeJoin.Round,
            )
        }
        // autoMirror is left at its default of false, so this icon keeps its orientation in every
        // layout direction.
        builder.build()
    }

    val undo: ImageVector = icon("Undo", "M9 14L4 9l5-5", "M4 9h10.5a5.5 5.5 0 0 1 0 11H11", mirror = true)

    val reset: ImageVector = icon("Reset", "M4 10a8 8 0 1 1 1 9", "M4 4v6h6")

    val clearDrawing: ImageVector = icon("ClearDrawing", "M4 14l9-10 7 6-9 10H8Z", "M9 9l7 6M12 20h9")

    /** "Larger" reuses the Add mark. */
    val larger: ImageVector = add
    /**
     * larger above is the same instance as add. That works only because add is initialized earlier
     * in the object; declared above add, it would read null. smaller is add's horizontal bar on
     * its own.
     */
    val smaller: ImageVector = icon("Smaller", "M5 12h14")

    val fit: ImageVector = icon(
        "Fit",
        "M4 9V4h5", "M20 9V4h-5", "M4 15v5h5", "M20 15v5h-5",
    )

    val save: ImageVector = icon("Save", "M12 4v11", "M7.5 10.5L12 15l4.5-4.5", "M5 19h14")

    /**
     * These are eight separate short strokes around (12,12): four axis ticks from 6 to 9 units out
     * and four diagonal ticks.
     */
    val auto: ImageVector = icon(
        "Auto",
        "M12 3v3", "M12 18v3", "M3 12h3", "M18 12h3",
        "M6 6l2 2", "M16 16l2 2", "M6 18l2-2", "M16 8l2-2",
    )

    val corners: ImageVector = icon(
        "Corners",
        "M4 9V4h5", "M15 4h5v5", "M20 15v5h-5", "M9 20H4v-5",
    )

    val curvedEdges: ImageVector = icon(
        "CurvedEdges",
        "M4 16c3-7 13-7 16 0",
        "M2.6 16a1.4 1.4 0 1 0 2.8 0a1.4 1.4 0 1 0-2.8 0",
        "M10.6 10.8a1.4 1.4 0 1 0 2.8 0a1.4 1.4 0 1 0-2.8 0",
        "M18.6 16a1.4 1.4 0 1 0 2.8 0a1.4 1.4 0 1 0-2.8 0",
    )

    /**
     * One string with three M commands gives one path of three unconnected strokes. Under the
     * helper's uniform style, this draws the same as three separate strings.
     */
    val resetCurves: ImageVector = icon(
        "ResetCurves",
        "M4 8V3h5M4 8c5-8 16-3 16 6M6 21c5-7 8-7 13-1",
    )

    val expandMore: ImageVector = icon("ExpandMore", "M6 9l6 6 6-6")
    val expandLess: ImageVector = icon("ExpandLess", "M6 15l6-6 6 6")

    val move: ImageVector = icon(
        "Move",
        "M12 3v18M3 12h18M9 6l3-3 3 3M9 18l3 3 3-3M6 9l-3 3 3 3M18 9l3 3-3 3",
    )
    val checkUpdates: ImageVector = icon(
        "CheckUpdates",
        "M4 9a8 8 0 0 1 13-4l3 3M20 3v5h-5M20 15a8 8 0 0 1-13 4l-3-3M4 21v-5h5",
    )
    val inkColor: ImageVector = icon("InkColor", "M12 3l7 12-7 6-7-6Z", "M12 3v9M10 15h4")
    val rotateLeft: ImageVector = icon("RotateLeft", "M4 9a8 8 0 1 1-1 7M4 3v6h6")
    val rotateRight: ImageVector = icon("RotateRight", "M20 9a8 8 0 1 0 1 7M20 3v6h-6")
    val scaleDown: ImageVector = icon(
        "ScaleDown",
        "M16 10a6 6 0 1 1-12 0 6 6 0 0 1 12 0M15 15l6 6M7 10h6",
    )
    /**
     * This is scaleDown plus the vertical bar M10 7v6, which crosses the horizontal bar at the
     * lens centre (10,10).
     */
    val scaleUp: ImageVector = icon(
        "ScaleUp",
        "M16 10a6 6 0 1 1-12 0 6 6 0 0 1 12 0M15 15l6 6M7 10h6M10 7v6",
    )
    val initials: ImageVector = icon("Initials", "M5 3h10l4 4v14H5Z", "M9 17l2-3-1 3 4-2M15 3v5h4")
    val stamp: ImageVector = icon(
        "Stamp",
        "M8 13v-2c0-2 2-3 2-5a2 2 0 1 1 4 0c0 2 2 3 2 5v2M5 13h14v5H5ZM3 21h18",
    )
    val imageFile: ImageVector = icon(
        "ImageFile",
        "M5 3h10l4 4v14H5ZM15 3v5h4M7 18l4-5 3 3 2-2 2 4",
    )
    /**
     * The three position icons share the page outline and differ only in where the 2-unit mark
     * starts: x 8, 11 and 14, so the mark is centred at 9, 12 and 15.
     */
    val positionLeft: ImageVector = icon("PositionLeft", "M5 3h14v18H5Z", "M8 17h2")
    val positionCenter: ImageVector = icon("PositionCenter", "M5 3h14v18H5Z", "M11 17h2")
    val positionRight: ImageVector = icon("PositionRight", "M5 3h14v18H5Z", "M14 17h2")
    val selectAll: ImageVector = icon(
        "SelectAll",
        "M7 3h14v14M3 7h14v14H3ZM6 14l3 3 5-6",
    )
    val download: ImageVector = icon(
        "Download",
        "M12 3v12M7 10l5 5 5-5M4 16v5h16v-5",
    )
    val verified: ImageVector = icon(
        "Verified",
        "M12 3l8 3v6c0 5-8 9-8 9s-8-4-8-9V6Z",
        "M8 12l3 3 5-6",
    )
    val resumeDraft: ImageVector = icon(
        "ResumeDraft",
        "M5 3h10l4 4v14H5ZM15 3v5h4",
        "M10 11l5 3-5 3Z",
    )
    val lookOriginal: ImageVector = icon(
        "LookOriginal",
        "M3 4h18v16H3ZM5 17l5-6 4 4 2-2 3 4",
    )
    val lookClean: ImageVector = icon(
        "LookClean",
        "M12 3l2.5 6.5L21 12l-6.5 2.5L12 21l-2.5-6.5L3 12l6.5-2.5Z",
    )
    /**
     * The outline is a radius-8 circle at (12,12) drawn as two half arcs. A vertical divider is
     * followed by bars of length 5, 7 and 5 in the right half.
     */
    val lookGray: ImageVector = icon(
        "LookGray",
        "M20 12a8 8 0 1 1-16 0 8 8 0 0 1 16 0M12 4v16M12 8h5M12 12h7M12 16h5",
    )
    val lookBlackWhite: ImageVector = icon(
        "LookBlackWhite",
        "M5 3h10l4 4v14H5ZM15 3v5h4M8 11h8M8 15h5M8 18h7",
    )
    val lookVivid: ImageVector = icon(
        "LookVivid",
        "M12 3S5 10 5 14a7 7 0 0 0 14 0c0-4-7-11-7-11ZM9 13c-1 3 1 5 3 5",
    )

    /**
     * Each call builds a new ImageVector with identical styling for every path, and mirror passes
     * straight through as autoMirror.
     */
    private fun icon(
        name: String,
        vararg paths: String,
        mirror: Boolean = false,
    ): ImageVector {
        // defaultWidth 24.dp matches viewportWidth 24f, so one path unit is 1dp at the default
        // size. At 48dp each unit scales to 2dp, and the 2-unit stroke becomes 4dp.
        val builder = androidx.compose.ui.graphics.vector.ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = mirror,
        )
        // Each string becomes its own path, in argument order, so later strings draw over earlier
        // ones where they overlap.
        for (d in paths) {
            // fill = null leaves closed shapes, such as the Z-terminated outlines, hollow; only
            // their strokes are drawn.
            builder.addPath(
                pathData = addPathNodes(d),
                fill = null,
                stroke = androidx.compose.ui.graphics.SolidColor(androidx.compose.ui.graphics.Color.Black),
                strokeLineWidth = STROKE,
                strokeLineCap = androidx.compose.ui.graphics.StrokeCap.Round,
                strokeLineJoin = androidx.compose.ui.graphics.StrokeJoin.Round,
            )
        }
        return builder.build()
    }

    /**
     * const makes STROKE a compile-time constant that is inlined where icon uses it, so it is
     * ready while the properties above initialize. As a plain val declared last, it would still
     * read 0f at that point and every icon would get zero-width strokes.
     */
    private const val STROKE = 2f
}
