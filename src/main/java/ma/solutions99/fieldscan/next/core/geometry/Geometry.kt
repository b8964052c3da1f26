package ma.solutions99.fieldscan.next.core.geometry

import kotlin.math.abs

/** Convex hull (monotone chain); collinear points are dropped. */
fun convexHull(input: List<Pt>): List<Pt> {
    // Monotone chain needs points sorted by x then y. Removing duplicates keeps repeated points
    // out of the chains.
    val pts = input.distinct().sortedWith(compareBy({ it.x }, { it.y }))
    if (pts.size < 3) return pts
    fun cross(o: Pt, a: Pt, b: Pt) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
    val lower = ArrayList<Pt>()
    for (p in pts) {
        // Popping on <= 0 removes collinear points and non-left turns, so each chain turns one way
        // only.
        while (lower.size >= 2 && cross(lower[lower.size - 2], lower.last(), p) <= 0) lower.removeAt(lower.size - 1)
        lower.add(p)
    }
    val upper = ArrayList<Pt>()
    for (p in pts.asReversed()) {
        while (upper.size >= 2 && cross(upper[upper.size - 2], upper.last(), p) <= 0) upper.removeAt(upper.size - 1)
        upper.add(p)
    }
    // Each chain ends where the other starts, so one end is dropped to avoid a repeated vertex.
    lower.removeAt(lower.size - 1); upper.removeAt(upper.size - 1)
    return lower + upper
}

private fun polyArea(p: List<Pt>): Double {
    var a = 0.0
    // Shoelace sum. The area is only right when vertices are in polygon order, hence the sorted
    // indices in maxAreaQuad.
    for (i in p.indices) { val q = p[(i + 1) % p.size]; a += p[i].x * q.y - q.x * p[i].y }
    return abs(a) / 2
}

/**
 * Inscribed quad (4 vertices of [hull]) maximizing area, or null for fewer than 4 hull points.
 *
 * Exhaustive search over a strided sample of the hull (stride h/40, at least 1) seeds the
 * result, which is then refined by a local search over single-vertex moves.
 */
fun maxAreaQuad(hull: List<Pt>): List<Pt>? {
    val h = hull.size
    if (h < 4) return null
    // Example: 200 hull points give step 5 and 40 candidates, which is 91,390 quads in the
    // exhaustive pass.
    val step = maxOf(1, h / 40)
    val cand = (0 until h step step).toList()
    var best = intArrayOf(0, 1, 2, 3)
    var bestA = -1.0
    for (a in cand.indices) for (b in a + 1 until cand.size) for (c in b + 1 until cand.size) for (d in c + 1 until cand.size) {
        val q = listOf(hull[cand[a]], hull[cand[b]], hull[cand[c]], hull[cand[d]])
        val ar = polyArea(q)
        if (ar > bestA) { bestA = ar; best = intArrayOf(cand[a], cand[b], cand[c], cand[d]) }
    }
    // local search: move one vertex at a time by up to ±step hull indices and keep any move
    // that grows the area, until none does (≤200 passes); quads with a repeated vertex are skipped
    fun ok(ix: IntArray) = ix.toSet().size >= 4
    fun ar(ix: IntArray) = polyArea(ix.map { hull[it] })
    var improved = true
    var passes = 0
    while (improved && passes++ < 200) {
        improved = false
        for (i in 0..3) for (dstep in -step..step) {
            if (dstep == 0) continue
            val cand = best.copyOf()
            // Wraps negative moves around the hull.
            cand[i] = ((cand[i] + dstep) % h + h) % h
            if (!ok(cand)) continue
            // Sorting restores hull order so polyArea sees a simple quad.
            val sorted = cand.sorted().toIntArray()
            val a = ar(sorted)
            if (a > bestA + 1e-9) { best = sorted; bestA = a; improved = true }
        }
    }
    return best.map { hull[it] }
}
