/*
 * Stand-in for the publisher's update server (UpdatePolicy.MANIFEST_URL, https://vendor.example/fieldscan-next/).
 * Serves a folder over HTTPS on loopback: <folder>/update.json as /fieldscan-next/update.json and
 * <folder>/releases/NAME.apk as /fieldscan-next/releases/NAME.apk. Its key pair is made by keytool at first start,
 * in <folder>/keys/server.p12; <folder>/keys/trust.p12 (password "fieldscan") is the trust store the app's JVM is
 * given. The app reaches the server through JVM settings only: -Djdk.net.hosts.file=stubs/updateserver/hosts
 * (vendor.example -> this machine) and -Djavax.net.ssl.trustStore. It stops when its standard input closes.
 *
 *     java stubs/updateserver/UpdateServer.java FOLDER [PORT]     (PORT defaults to 443, the port the pins allow)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final char[] PASSWORD = "fieldscan".toCharArray();

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        File keys = new File(folder, "keys");
        File server = new File(keys, "server.p12");
        if (!server.isFile()) {
            keys.mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname",
                "secp256r1", "-dname", "CN=vendor.example", "-ext", "SAN=dns:vendor.example", "-validity", "3650",
                "-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", "fieldscan").inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) { ks.load(in, PASSWORD); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("vendor.example", ks.getCertificate("server"));
        try (FileOutputStream out = new FileOutputStream(new File(keys, "trust.p12"))) { trust.store(out, PASSWORD); }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/fieldscan-next/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/fieldscan-next/".length());
            File file = new File(folder, path);
            boolean served = path.equals("update.json") || path.matches("releases/[A-Za-z0-9._-]+\\.apk");
            if (!served || path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) { Files.copy(file.toPath(), out); }
            }
            exchange.close();
        });
        https.start();
        System.out.println("Update server ready on port " + https.getAddress().getPort() + ", serving " + folder);
        while (System.in.read() >= 0) { }
        https.stop(0);
        System.exit(0);
    }
}
