// Stand-in for the app's messaging server: its https identity. A key pair and a self-signed certificate for
// 127.0.0.1 (EC P-256, 30 days), made by the JDK's keytool at the first start in this process; nothing is fixed in
// the tree. The certificate is also written as PEM to a temporary file (for curl --cacert), removed at exit.
// The VK music stand-in (stubs/vkmusic) serves with the same identity.
package com.welrilio.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {
    private static Tls made;
    public final SSLContext context;
    public final X509Certificate certificate;
    public final Path pem;

    private Tls(SSLContext context, X509Certificate certificate, Path pem) {
        this.context = context; this.certificate = certificate; this.pem = pem;
    }

    public static synchronized Tls get() throws IOException {
        if (made == null) made = make();
        return made;
    }

    private static Tls make() throws IOException {
        Path dir = Files.createTempDirectory("stub-server");
        dir.toFile().deleteOnExit();
        Path store = dir.resolve("stub-server.p12");
        // Not led by "-": keytool takes an argument starting with -J as an option of its JVM.
        String password = "p" + StubServer.newSecret();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "stub-server", "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) { keys.load(in, password.toCharArray()); }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            X509Certificate certificate = (X509Certificate) keys.getCertificate("stub-server");
            Path pem = dir.resolve("stub-server.pem");
            pem.toFile().deleteOnExit();
            Files.writeString(pem, "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n");
            return new Tls(context, certificate, pem);
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("stand-in certificate", error);
        } finally {
            Files.deleteIfExists(store);
        }
    }
}
