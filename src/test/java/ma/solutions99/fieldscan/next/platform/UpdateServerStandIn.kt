package ma.solutions99.fieldscan.next.platform

import java.io.File
import ma.solutions99.fieldscan.next.core.VersionNames
import ma.solutions99.fieldscan.next.core.update.UpdatePolicy

/**
 * Runs the stand-in update server (stubs/updateserver) once for the test JVM on port 443 of this machine,
 * serving target/updateserver; the JVM reaches it through pom.xml's jdk.net.hosts.file and trust store.
 */
object UpdateServerStandIn {
    private val folder = File("target/updateserver")
    private val server: Process by lazy {
        File(folder, "releases").mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/updateserver/UpdateServer.java", folder.path).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        val log = StringBuilder()
        while (true) {
            val line = out.readLine() ?: error("Update server did not start: $log")
            log.appendLine(line)
            if (line.startsWith("Update server ready")) break
        }
        p
    }

    /** Serves [apk] as release [versionCode], described by a manifest with [sha256], or serves [manifest] as is. */
    fun publish(
        apk: ByteArray,
        versionCode: Long,
        sha256: String = UpdatePolicy.sha256(apk),
        manifest: String = """{"schema": 1, "applicationId": "${UpdatePolicy.APP_ID}", "versionCode": $versionCode,
            "versionName": "${VersionNames.of(versionCode)}", "bytes": ${apk.size}, "sha256": "$sha256",
            "apkUrl": "https://${UpdatePolicy.HOST}/fieldscan-next/releases/fieldscan-next-$versionCode.apk",
            "signingCertificateSha256": "${"5a".repeat(32)}", "notes": "Sharper page edges"}""",
    ) {
        server
        File(folder, "releases/fieldscan-next-$versionCode.apk").writeBytes(apk)
        File(folder, "update.json").writeText(manifest)
    }

    /** Serves no manifest (404), so the silent checks of other tests find nothing. */
    fun withdraw() {
        File(folder, "update.json").delete()
    }
}
