package ma.solutions99.fieldscan.next.core.capture

import ma.solutions99.fieldscan.next.core.geometry.Pt

/**
 * Where a normalized frame point lands inside a **center-crop** (fill) preview: the frame is
 * scaled to cover the container and centered, overflowing one axis.
 */
object PreviewMapping {
    /** [p] is in [0,1] frame space for a `aw`x`ah` frame shown by a `vw`x`vh` container. */
    fun toView(p: Pt, aw: Int, ah: Int, vw: Float, vh: Float): Pt {
        // Example: a 1000x500 frame in a 400x400 view gives s = 0.8 and poX = -200, so the centre
        // lands at (200, 200).
        val s = maxOf(vw / aw, vh / ah) // fill scale: the frame overflows one axis
        val poX = (vw - aw * s) / 2
        val poY = (vh - ah * s) / 2
        return Pt(poX + p.x * aw * s, poY + p.y * ah * s)
    }
}
