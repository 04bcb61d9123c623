// Stand-in for the app's servers (the page's origin https://app.example and the version service
// https://updates.example), which can't be reached here: a small HTTPS file server on this machine.
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the files below a folder over HTTPS on 127.0.0.1 (port 443 for the URLs the app names),
 * whatever the host name: GET /a/b answers the file root/a/b with its type guessed from its name,
 * or 404. The run points the app's host names at 127.0.0.1 with a hosts file
 * (-Djdk.net.hosts.file) and trusts the server's own certificate with trustInThisJvm().
 */
public final class StandInServer {
    private static final String PASSWORD = "stand-in";
    private final HttpsServer server;
    private final SSLContext context;

    public StandInServer(File root, int port) throws Exception {
        File keys = new File(System.getProperty("java.io.tmpdir"), "stand-in-server.p12");
        if (!keys.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=app.example",
                    "-ext", "SAN=dns:app.example,dns:updates.example,dns:localhost").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                    && file.getPath().startsWith(root.getCanonicalPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Lets HTTPS connections of this JVM trust the server's certificate. */
    public void trustInThisJvm() {
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Serves a folder until the process ends: java server.StandInServer FOLDER [PORT]. */
    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443).start();
    }
}
