/*
 * Serves byte arrays by path over HTTP or HTTPS on a free loopback port for the tests. A test puts
 * bodies into files before making requests, builds addresses with url, and afterwards reads the
 * request headers recorded per path in requests. For HTTPS, a self-signed certificate is generated
 * with the JDK's keytool, and the JVM's default HttpsURLConnection socket factory is switched to
 * trust it. close stops the server, and wav builds a small audio clip to serve.
 */
package com.zalberio.pavview;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Test helper: an HTTP or HTTPS server on 127.0.0.1 serving given bytes by path (404 otherwise). */
final class LocalServer implements AutoCloseable {
    /**
     * Request path to response body. It is a concurrent map because the handler reads it on server
     * threads while the test thread writes it.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The headers of the last request for each path. */
    final Map<String, Headers> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    LocalServer() throws Exception {
        this(false);
    }

    /** With tls, serves HTTPS under a new self-signed certificate for 127.0.0.1 that this JVM then trusts. */
    LocalServer(boolean tls) throws Exception {
        // Port 0 lets the system choose a free port; url reads back the one actually bound.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        // Headers are recorded before the body lookup, so paths that answer 404 still show up in
        // requests. A later request for the same path replaces the earlier headers.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.put(path, exchange.getRequestHeaders());
            byte[] body = files.get(path);
            // A length of -1 means the 404 has no body; a 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        // The scheme follows the server type, so the same test code can address either kind of
        // server.
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The generated keystore is used both as the server's key and as the only trusted certificate.
     * Installing that context as the default for HttpsURLConnection affects every later HTTPS
     * connection in this JVM, not just this server.
     */
    private static SSLContext trustedContext() throws Exception {
        File store = File.createTempFile("localserver", ".p12");
        // createTempFile only reserves a unique name; the empty file is removed so keytool writes
        // a new keystore at that path.
        store.delete();
        char[] password = "localserver".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "localserver", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        // Reading all of keytool's merged output before waiting keeps it from blocking on a full
        // pipe.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null selects the default source of randomness.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    @Override
    public void close() {
        // Stops at once, with no wait for exchanges still running.
        server.stop(0);
    }

    /** A short 16-bit mono PCM WAV: a 440 Hz tone of the given length. */
    static byte[] wav(int millis) {
        // At 8000 samples per second, 300 ms gives 2,400 samples, 4,800 data bytes and a
        // 4,844-byte file with the 44-byte header.
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // The format chunk gives PCM format 1, one channel, the rate, 16,000 bytes per second,
        // 2-byte frames and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well within the 16-bit range of ±32,767.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }
}
