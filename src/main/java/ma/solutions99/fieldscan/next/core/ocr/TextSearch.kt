package ma.solutions99.fieldscan.next.core.ocr

import kotlin.math.max
import kotlin.math.min

/**
 * In-app search across document titles and OCR page text, matching query tokens
 * as prefixes of the normalised document tokens. Each hit carries a [snippet]
 * from the best-matching page, if any page matches. Pure.
 */
object TextSearch {
    data class Doc(
        val id: String,
        val title: String,
        val pages: List<String>,
    )

    /** Returns hits sorted by score descending (stable for ties). */
    fun search(docs: List<Doc>, query: String): List<SearchHit> {
        val q = TextNorm.tokens(query)
        if (q.isEmpty()) return emptyList()
        val hits = docs.map { doc ->
            val titleToks = TextNorm.tokens(doc.title)
            val pageToks = doc.pages.map { TextNorm.tokens(it) }
            // Skip unless every query token appears (as-you-type prefix) somewhere.
            val matchesAll = q.all { t ->
                containsPrefix(titleToks, t) || pageToks.any { containsPrefix(it, t) }
            }
            if (!matchesAll) return@map null
            // Score: title prefix matches weighted 10x; page matches counted by frequency.
            val titleScore = q.count { containsPrefix(titleToks, it) } * 10
            val pageScores = pageToks.map { toks -> q.sumOf { t -> toks.count { it.startsWith(t) } } }
            val bestPage = pageScores.indices.maxByOrNull { pageScores[it] }
                ?.takeIf { pageScores[it] > 0 }
            val score = titleScore + pageScores.sum()
            // A snippet is only taken from a page with a positive match count.
            SearchHit(
                docId = doc.id,
                title = doc.title,
                score = score,
                snippet = bestPage?.let { snippet(doc.pages[it], q) },
                pageIndex = bestPage,
            )
        }.filterNotNull()
        return hits.sortedByDescending { it.score }
    }

    private fun containsPrefix(tokens: List<String>, prefix: String): Boolean =
        tokens.any { it.startsWith(prefix) }

    /** A compact excerpt around the first query match, for a result-list preview. */
    fun snippet(text: String, q: List<String>): String? {
        val words = Regex("").findAll(text).toList()
        val i = words.indexOfFirst { m ->
            TextNorm.tokens(m.value).any { t -> q.any { t.startsWith(it) } }
        }
        if (i < 0) return null
        val from = max(0, i - 5)
        val to = min(words.size - 1, i + 8)
        val start = words[from].range.first
        val end = words[to].range.last + 1
        val prefixEllipsis = if (start > 0) "" else ""
        val body = text.substring(start, end).replace('\n', ' ')
        val suffixEllipsis = if (end < text.length) "" else ""
        return prefixEllipsis + body + suffixEllipsis
    }
}
