/*
 * Converts Document records to and from org.json objects, working down from the document to its
 * pages, and within each page to its crop corners, placed signatures, stamps and ink strokes. The
 * writers leave out optional data that is empty or default (stamps, straight curves, neutral
 * adjustments), and the readers fill those gaps back in with defaults. Page readers check crop,
 * rotation, curves, adjustments and stamp placement through Recipes, EdgeCurves, Adjustments and
 * inline range checks. Any failure throws IllegalArgumentException, so a half-valid page is never
 * returned. Signature readers work the other way: out-of-range values are quietly replaced with
 * defaults. The ink pair is not private, so ink can be encoded on its own.
 */
package ma.solutions99.fieldscan.next.core.store

import ma.solutions99.fieldscan.next.core.geometry.Pt
import ma.solutions99.fieldscan.next.core.geometry.Quad
import ma.solutions99.fieldscan.next.core.imaging.Adjustments
import ma.solutions99.fieldscan.next.core.imaging.EdgeCurves
import ma.solutions99.fieldscan.next.core.imaging.Enhancement
import ma.solutions99.fieldscan.next.core.model.Document
import ma.solutions99.fieldscan.next.core.model.Ink
import ma.solutions99.fieldscan.next.core.model.Page
import ma.solutions99.fieldscan.next.core.model.PlacedSignature
import ma.solutions99.fieldscan.next.core.model.PlacedStamp
import ma.solutions99.fieldscan.next.core.model.Recipes
import ma.solutions99.fieldscan.next.core.model.SourceKind

import org.json.JSONArray
import org.json.JSONObject

/**
 * Versioned JSON (de)serialization for model records, using org.json.
 *
 * The schema number is persisted on every record. A record declaring a newer
 * schema than [SCHEMA] is rejected with [UnsupportedSchemaException] rather
 * than being partially read.
 */
internal object Codec {

    /**
     * This value is written into every document record and is the ceiling checked when a document
     * is read.
     */
    const val SCHEMA = 1

    // -- document ---------------------------------------------------------

    fun document(d: Document): JSONObject = JSONObject()
        .put("schema", SCHEMA)
        .put("id", d.id)
        .put("title", d.title)
        .put("createdAt", d.createdAt)
        .put("updatedAt", d.updatedAt)
        .put("draft", d.draft)
        .put("trashedAt", d.trashedAt ?: JSONObject.NULL)
        .put("pages", JSONArray().apply { d.pages.forEach { put(pageToJson(it)) } })

    fun document(o: JSONObject): Document {
        // A record with no schema key reads as schema 1, so it passes the check below.
        val schema = o.optInt("schema", 1)
        // Only newer numbers are rejected; an older schema number goes through the same reading
        // code.
        if (schema > SCHEMA) throw UnsupportedSchemaException(schema)
        val pages = o.getJSONArray("pages")
        // Required keys go through getString and getLong, which throw JSONException when the key
        // is missing. Draft falls back to false and trashedAt to null. Pages decode in order, so
        // one invalid page aborts the whole document.
        return Document(
            id = o.getString("id"),
            title = o.getString("title"),
            createdAt = o.getLong("createdAt"),
            updatedAt = o.getLong("updatedAt"),
            pages = List(pages.length()) { pageFromJson(pages.getJSONObject(it)) },
            draft = o.optBoolean("draft", false),
            trashedAt = if (o.isNull("trashedAt")) null else o.getLong("trashedAt"),
        )
    }

    // -- page -------------------------------------------------------------

    private fun pageToJson(p: Page): JSONObject = JSONObject()
        .put("id", p.id)
        .put("source", p.source)
        .put("kind", p.kind.name)
        .put("quad", quadToJson(p.quad))
        .put("autoCropped", p.autoCropped)
        .put("rotation", p.rotation)
        .put("enhancement", p.enhancement.name)
        .put("signatures", JSONArray().apply { p.signatures.forEach { put(placedToJson(it)) } })
        .also { o ->
            if (p.stamps.isNotEmpty()) {
                // The stamps key is left out when the list is empty. pageFromJson reads a missing
                // key as an empty list, so both give the same page.
                o.put("stamps", JSONArray().apply { p.stamps.forEach { put(stampToJson(it)) } })
            }
        }
        // Provenance: a null origin is written as JSON null. Straight curves
        // and neutral adjustments are not persisted.
        .put("origin", p.origin ?: JSONObject.NULL)
        .put("originPage", p.originPage)
        .also { o ->
            val curves = p.curves?.takeUnless { it.isStraight }
            // takeUnless drops straight curves, so null curves and straight curves both write
            // nothing and both read back as null.
            if (curves != null) {
                o.put(
                    "curves",
                    JSONArray().apply {
                        // The four offsets are flattened into eight numbers, which matches the
                        // length-8 check in pageFromJson.
                        curves.offsets.forEach { put(it.x); put(it.y) }
                    },
                )
            }
            // Neutral adjustments are skipped, and a missing adjust key decodes to
            // Adjustments.NEUTRAL.
            if (!p.adjust.isNeutral) {
                o.put(
                    "adjust",
                    JSONObject()
                        .put("brightness", p.adjust.brightness)
                        .put("contrast", p.adjust.contrast)
                        .put("hue", p.adjust.hue)
                        .put("saturation", p.adjust.saturation)
                        .put("sharpness", p.adjust.sharpness),
                )
            }
        }

    private fun pageFromJson(o: JSONObject): Page {
        // A missing signatures array reads as a page with no signatures.
        val signatures = o.optJSONArray("signatures") ?: JSONArray()
        val quad = quadFromJson(o.getJSONArray("quad"))
        val rotation = o.optInt("rotation", 0)
        // Crop and rotation are checked first, so the curve check below only ever sees a quad that
        // Recipes accepted.
        if (!Recipes.isValidQuad(quad)) {
            throw IllegalArgumentException("Page ${o.optString("id")} has an invalid crop")
        }
        if (!Recipes.isValidRotation(rotation)) {
            throw IllegalArgumentException("Page ${o.optString("id")} has an invalid rotation")
        }
        // Optional key; a malformed value is rejected like a malformed quad.
        val curves = o.optJSONArray("curves")?.let { a ->
            if (a.length() != 8) {
                // Exactly eight numbers are required. For example, six numbers would give only
                // three offsets, and they are rejected here instead of failing in getDouble.
                throw IllegalArgumentException("Page ${o.optString("id")} has invalid curved edges")
            }
            // Offset i comes from elements 2i and 2i+1; for example, offset 2 is read from indexes
            // 4 and 5.
            val offsets = List(4) { Pt(a.getDouble(2 * it), a.getDouble(2 * it + 1)) }
            EdgeCurves(offsets[0], offsets[1], offsets[2], offsets[3]).also {
                // The offsets are validated against this page's quad, not on their own.
                if (!EdgeCurves.validFor(quad, it)) {
                    throw IllegalArgumentException("Page ${o.optString("id")} has invalid curved edges")
                }
            }
        }
        // SourceKind.valueOf and Enhancement.valueOf throw on an unknown name, unlike the
        // signature role, which falls back to a default. For origin, isNull is true for a missing
        // key as well as an explicit null.
        return Page(
            id = o.getString("id"),
            source = o.getString("source"),
            kind = SourceKind.valueOf(o.getString("kind")),
            quad = quad,
            autoCropped = o.optBoolean("autoCropped", false),
            rotation = rotation,
            enhancement = Enhancement.valueOf(o.getString("enhancement")),
            signatures = List(signatures.length()) { placedFromJson(signatures.getJSONObject(it)) },
            stamps = o.optJSONArray("stamps")?.let { a ->
                List(a.length()) { stampFromJson(a.getJSONObject(it)) }
            }.orEmpty(),
            origin = if (o.isNull("origin")) null else o.optString("origin", null),
            originPage = o.optInt("originPage", -1),
            curves = curves,
            // Absent key decodes to neutral; a present value must be valid.
            adjust = o.optJSONObject("adjust")?.let {
                // Each missing control defaults to 0.0, so a partial adjust object is completed
                // with zeros before the isValid check.
                Adjustments(
                    it.optDouble("brightness", 0.0),
                    it.optDouble("contrast", 0.0),
                    it.optDouble("hue", 0.0),
                    it.optDouble("saturation", 0.0),
                    it.optDouble("sharpness", 0.0),
                ).also { a ->
                    if (!a.isValid) throw IllegalArgumentException(
                        "Page ${o.optString("id")} has invalid image controls",
                    )
                }
            } ?: Adjustments.NEUTRAL,
        )
    }

    // -- quad -------------------------------------------------------------

    /** Corner points flattened as x0, y0, x1, y1, ... */
    private fun quadToJson(q: Quad): JSONArray = JSONArray().apply {
        // This uses the same flattening as the curves: eight numbers for the four corners.
        q.points.forEach { put(it.x); put(it.y) }
    }

    private fun quadFromJson(a: JSONArray): Quad {
        // Exactly four points are read. Extra numbers are ignored, and fewer than eight make
        // getDouble throw JSONException.
        val points = List(4) { Pt(a.getDouble(2 * it), a.getDouble(2 * it + 1)) }
        return Quad(points[0], points[1], points[2], points[3])
    }

    // -- stamp ------------------------------------------------------------

    private fun stampToJson(s: PlacedStamp): JSONObject = JSONObject()
        .put("id", s.id)
        .put("asset", s.asset)
        .put("aspect", s.aspect)
        .put("cx", s.cx).put("cy", s.cy)
        .put("width", s.width)
        .put("rotation", s.rotation)
        .put("label", s.label)

    private fun stampFromJson(o: JSONObject): PlacedStamp {
        // Only a plain `*.stamp` file name is accepted as the asset.
        val asset = o.getString("asset")
        // matches must cover the whole string. Only letters, digits, underscore and hyphen (1 to
        // 64 of them) are allowed before .stamp, so the name cannot contain a slash or "..".
        if (!Regex("[A-Za-z0-9_-]{1,64}\\.stamp").matches(asset)) {
            throw IllegalArgumentException("Invalid stamp file")
        }
        return PlacedStamp(
            id = o.getString("id"),
            asset = asset,
            aspect = o.getDouble("aspect"),
            cx = o.getDouble("cx"),
            cy = o.getDouble("cy"),
            width = o.getDouble("width"),
            rotation = o.optDouble("rotation", 0.0),
            label = o.optString("label", ""),
        ).also {
            // The range checks run on the built object: aspect must lie in 0.05 to 20.0 and width
            // in 0.01 to 1.0. A NaN width falls outside the range and is rejected. Unlike a bad
            // signature value, a bad stamp fails the whole page.
            if (!(it.aspect.isFinite() && it.aspect in 0.05..20.0) ||
                !(it.width in 0.01..1.0)
            ) {
                throw IllegalArgumentException("Invalid stamp placement")
            }
        }
    }

    // -- signature --------------------------------------------------------

    private fun placedToJson(s: PlacedSignature): JSONObject = JSONObject()
        .put("id", s.id)
        .put("ink", ink(s.ink))
        .put("cx", s.cx).put("cy", s.cy)
        .put("width", s.width).put("color", s.color)
        .put("rotation", s.rotation)
        .put("thickness", s.thickness)
        .put("role", s.role.name)
        .put("batch", s.batch ?: JSONObject.NULL)

    /**
     * Only the required keys id, ink, cx, cy, width and color, or malformed ink, can make this
     * throw; every other field is coerced to a default.
     */
    private fun placedFromJson(o: JSONObject): PlacedSignature = PlacedSignature(
        id = o.getString("id"),
        ink = ink(o.getJSONObject("ink")),
        cx = o.getDouble("cx"),
        cy = o.getDouble("cy"),
        width = o.getDouble("width"),
        color = o.getInt("color"),
        // Absent or non-finite rotation reads as 0.
        rotation = o.optDouble("rotation", 0.0)
            .let { if (it.isFinite()) it else 0.0 },
        // Absent or out-of-range thickness reads as 1.0.
        thickness = o.optDouble("thickness", 1.0)
            .let { if (it.isFinite() && it in 0.3..4.0) it else 1.0 },
        // Absent or unknown roles read as SIGNATURE.
        role = runCatching {
            PlacedSignature.Role.valueOf(
                o.optString("role", "SIGNATURE"),
            )
        }.getOrDefault(PlacedSignature.Role.SIGNATURE),
        batch = if (o.isNull("batch")) null else o.optString("batch", null),
    )

    // -- ink --------------------------------------------------------------

    fun ink(i: Ink): JSONObject = JSONObject()
        .put("aspect", i.aspect)
        .put(
            "strokes",
            JSONArray().apply {
                // Each stroke becomes its own nested array of flattened x, y pairs, so stroke
                // boundaries survive the round trip.
                i.strokes.forEach { s ->
                    put(JSONArray().apply {
                        s.forEach {
                            // Normalized coords to 4 dp: sub-pixel fidelity,
                            // compact files.
                            put(it.x.round4()); put(it.y.round4())
                        }
                    })
                }
            },
        )

    /**
     * Decoding keeps the rounded values as written; it does not scale them back.
     */
    fun ink(o: JSONObject): Ink {
        val strokes = o.getJSONArray("strokes")
        return Ink(
            strokes = List(strokes.length()) { i ->
                val s = strokes.getJSONArray(i)
                // s.length() / 2 is integer division, so an odd trailing number is dropped; for
                // example, seven numbers give three points.
                List(s.length() / 2) { u -> Pt(s.getDouble(2 * u), s.getDouble(2 * u + 1)) }
            },
            aspect = o.getDouble("aspect"),
        )
    }

    /**
     * Math.round returns a Long, and dividing by 10_000.0 turns it back into a Double. For
     * example, 0.123456 scales to 1234.56, rounds to 1235 and becomes 0.1235.
     */
    private fun Double.round4(): Double = Math.round(this * 10_000.0) / 10_000.0
}
