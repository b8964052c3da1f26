package ma.solutions99.fieldscan.next.core

/**
 * Maps a build's integer version code to its version name.
 */
object VersionNames {
    /** Version-name prefix placed before the version code. */
    const val PREFIX = "1.a."
    /**
     * Example: code 42 yields "1.a.42".
     */
    fun of(versionCode: Long): String = PREFIX + versionCode
}
