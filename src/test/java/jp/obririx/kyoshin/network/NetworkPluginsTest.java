/*
 * Tests HttpsClientPlugin's POST and SslValidation's reachability probe against a plain HTTP
 * server and an HTTPS server with a self-signed certificate, both on 127.0.0.1. A keystore made
 * once per class feeds a fresh pair of servers before each test. Both servers share one handler
 * that records each request in seen, can delay or take the status code from the path, and echoes
 * the body after "got ". The helpers post and validate start a request and poll until its status
 * leaves 0, so each test reads finished results.
 */
package jp.obririx.kyoshin.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.obririx.kyoshin.UnityScripts;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpsClientPlugin and SslValidation against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkPluginsTest {
    /**
     * Shared by all tests and created once; the same password protects the store and the key.
     */
    static File keystore;
    HttpServer http;
    HttpsServer https;
    /**
     * Handlers run on pool threads while the test thread reads, so a thread-safe list is used.
     */
    final List<String> seen = new CopyOnWriteArrayList<String>();

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    @BeforeClass
    public static void makeKeystore() throws Exception {
        // A new temporary directory keeps each run's keystore apart from others.
        keystore = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // The IP in the subject alternative name makes the certificate match the host, so it is
        // refused only for being self-signed; a validity of 2 days covers a test run, and
        // inheritIO shows keytool's output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // Exit code 0 means keytool wrote the keystore; anything else fails the class before any
        // server needs it.
        assertEquals(0, keytool.waitFor());
    }

    @Before
    public void startServers() throws Exception {
        // Starts the player as Unity would and clears Unity messages left from earlier tests.
        UnityScripts.startMainActivity();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 on each server gives two free ports chosen by the system.
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keystore), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given so the server presents its certificate; null trust managers
        // and random source take the defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Both servers get the same handler and share seen, so seen.get(0) is the first request
        // either one received.
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.createContext("/", exchange -> {
                // The body is read and recorded before the slow path sleeps, so a request shows in
                // seen even when the client gives up waiting.
                byte[] body = exchange.getRequestBody().readAllBytes();
                // An entry holds method, path, X-Game header and body, e.g. "HEAD /status/405 null
                // " for a request with neither header nor body.
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("X-Game") + " " + new String(body));
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/slow")) {
                    try {
                        // 1500 ms is three times the 500 ms timeout set in post, so the client
                        // times out first.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // A path like /status/405 takes the code after the 8-character prefix "/status/";
                // any other path gets 200.
                int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
                byte[] answer = ("got " + new String(body)).getBytes();
                exchange.sendResponseHeaders(code, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            // A cached pool lets a sleeping /slow request run without blocking the next one.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    @After
    public void stopServers() {
        // Delay 0 stops each server at once without waiting for open exchanges.
        http.stop(0);
        https.stop(0);
    }

    String url(HttpServer server, String path) {
        String scheme = (server instanceof HttpsServer) ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Binds a free port and closes it on leaving the try block, so the returned URL most likely
     * points at a port where nothing listens and connecting is refused.
     */
    static String refusedUrl() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            return "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    HttpsClientPlugin post(String url, boolean allowUntrusted) throws Exception {
        HttpsClientPlugin client = new HttpsClientPlugin(url);
        // Both fields are set directly on the plug-in before sendRequest;
        // allowUntrustedCertificate decides whether the self-signed HTTPS server is accepted.
        client.allowUntrustedCertificate = allowUntrusted;
        // 500 ms is below the 1500 ms that /slow sleeps, which yields the timeout status -2.
        client.timeoutMS = 500;
        client.setHeader("X-Game", "kyoshin");
        client.setPostData("{\"hp\":3}".getBytes());
        client.sendRequest();
        // Status 0 means still running; these tests read 1 for a completed response, -1 for a
        // failure and -2 for a timeout.
        UnityScripts.waitFor(() -> client.getStatus() != 0);
        return client;
    }

    SslValidation validate(String url) throws Exception {
        SslValidation validation = new SslValidation(url);
        validation.httpsTest();
        UnityScripts.waitFor(() -> validation.getStatus() != 0);
        return validation;
    }

    @Test
    public void postSendsHeadersAndBody() throws Exception {
        HttpsClientPlugin client = post(url(http, "/api"), false);
        assertEquals(1, client.getStatus());
        assertEquals(200, client.getResponseCode());
        assertArrayEquals("got {\"hp\":3}".getBytes(), client.getResponseData());
        assertEquals("POST /api kyoshin {\"hp\":3}", seen.get(0));
    }

    @Test
    public void postFailures() throws Exception {
        assertEquals(-2, post(url(http, "/slow"), false).getStatus());
        // The closed port refuses the connection, giving status -1 with a non-empty error message.
        HttpsClientPlugin refused = post(refusedUrl(), false);
        assertEquals(-1, refused.getStatus());
        assertFalse(refused.getErrorMessage().isEmpty());
    }

    @Test
    public void untrustedCertificateOnlyWhenAllowed() throws Exception {
        // With untrusted certificates refused, the TLS handshake fails before any request reaches
        // the handler, which is why seen stays empty.
        assertEquals(-1, post(url(https, "/api"), false).getStatus());
        assertTrue(seen.isEmpty());
        HttpsClientPlugin allowed = post(url(https, "/api"), true);
        assertEquals(1, allowed.getStatus());
        assertArrayEquals("got {\"hp\":3}".getBytes(), allowed.getResponseData());
    }

    @Test
    public void validationUsesTestMethod() throws Exception {
        // The probe counts a 405 answer as reachable, giving result 1.
        SslValidation validation = validate(url(http, "/status/405"));
        assertEquals(1, validation.getResult());
        assertEquals("HEAD /status/405 null ", seen.get(0));
    }

    @Test
    public void validationFailures() throws Exception {
        // A 500 and a refused connection both give result 0, while the self-signed HTTPS server
        // gives -1, the result for a certificate failure.
        assertEquals(0, validate(url(http, "/status/500")).getResult());
        assertEquals(0, validate(refusedUrl()).getResult());
        assertEquals(-1, validate(url(https, "/")).getResult());
    }
}
