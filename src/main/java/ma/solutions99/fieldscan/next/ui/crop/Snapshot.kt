/*
 * Pairs a quad with its edge curves in one data class, compared field by field.
 */
package ma.solutions99.fieldscan.next.ui.crop

import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves

internal data class Snapshot(val quad: Quad, val curves: EdgeCurves)
