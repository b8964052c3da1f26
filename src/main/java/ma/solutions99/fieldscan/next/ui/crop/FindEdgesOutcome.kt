package ma.solutions99.fieldscan.next.ui.crop

// Outcome of a find-edges request on the crop screen.
internal enum class FindEdgesOutcome { STALE, UNCERTAIN, CURVES_DONT_FIT, APPLY }
