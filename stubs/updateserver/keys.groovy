// Build step for the update server stand-in (UpdateServer.java): starts it once with its standard input closed, so it
// makes its key pair and the trust store (target/updateserver/keys/trust.p12) the test JVM is given, then stops.
// Made before any test runs, so the JVM's default TLS context, made once, trusts the stand-in whichever test is first.
def folder = new File(project.build.directory, 'updateserver')
if (!new File(folder, 'keys/trust.p12').isFile()) {
    def java = new File(System.getProperty('java.home'), 'bin/java').path
    def p = new ProcessBuilder(java, 'stubs/updateserver/UpdateServer.java', folder.path, '0')
        .directory(project.basedir).redirectErrorStream(true).start()
    p.outputStream.close()
    def log = p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("Update server stand-in could not make its keys: $log")
}
