package cordova.plugin.sentinel.stubs;

import java.io.IOException;
import java.io.UncheckedIOException;
import javax.net.ssl.HttpsURLConnection;
import mockwebserver3.Dispatcher;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Part of the stand-ins for the sign-in server and the error-logging service: serves a stand-in
 * over HTTPS on this machine (AppAuth permits https only), with a certificate for localhost that
 * the JVM's default HttpsURLConnection, which AppAuth and SentinelLoggerTask use, trusts.
 */
abstract class HttpsService extends Dispatcher {
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build();

    public final MockWebServer server = new MockWebServer();

    HttpsService() {
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(CERTIFICATE).build().sslSocketFactory());
        server.setDispatcher(this);
        try {
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
    }

    /** The service's address, without a trailing slash. */
    public String url() {
        return "https://localhost:" + server.getPort();
    }
}
