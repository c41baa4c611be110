/*
 * Stand-in for the two web services that KBDRMServiceImpl asks, which can't be had here: the
 * install check (huodong3.3839.com /qudao/kuaibao/api.php) and the channel update
 * (www.pujia8.com /ads/). It is an HTTPS proxy on 127.0.0.1 that the JVM's https.proxyHost and
 * https.proxyPort point at: it answers CONNECT, takes TLS with the key store that
 * javax.net.ssl.trustStore names (made by the build for both host names) and answers each GET from
 * its data (stubs/services.json, or a test's own).
 */
package webservices;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer implements Closeable {
    /** games: game id to its install-check answer; bundles: bundle name to its update result. */
    public volatile JSONObject data;
    /** How many GETs have been answered. */
    public final AtomicInteger answered = new AtomicInteger();

    private final ServerSocket serverSocket;
    private final SSLContext sslContext;

    public StubServer(JSONObject data) throws Exception {
        this.data = data;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), null, null);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("https.proxyPort")));
        Thread thread = new Thread(this::serve, "StubServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                readHead(socket.getInputStream()); // CONNECT host:443
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                try (SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, null, socket.getPort(), true)) {
                    tls.setUseClientMode(false);
                    String[] request = readHead(tls.getInputStream()).split(" ");
                    byte[] body = answer(request[1]).getBytes(StandardCharsets.UTF_8);
                    OutputStream out = tls.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                            + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(body);
                    out.flush();
                    answered.incrementAndGet();
                }
            } catch (IOException | JSONException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Reads a request's head and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
        String first = reader.readLine();
        for (String line = first; line != null && !line.isEmpty(); ) {
            line = reader.readLine();
        }
        return first;
    }

    private String answer(String target) throws IOException, JSONException {
        String path = target.split("\\?")[0];
        Map<String, String> query = new HashMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        if (path.equals("/qudao/kuaibao/api.php")) {
            JSONObject game = data.getJSONObject("games").optJSONObject(String.valueOf(query.get("gid")));
            return game == null ? "" : game.toString();
        }
        // /ads/: a service with no channel data answers no channel_update block.
        if (!data.has("bundles")) {
            return "{}";
        }
        JSONObject update = new JSONObject();
        JSONObject result = data.getJSONObject("bundles").optJSONObject(String.valueOf(query.get("b")));
        if (!query.containsKey("p") || !query.containsKey("b") || !query.containsKey("f")) {
            update.put("code", "99");
        } else if (result == null) {
            update.put("code", "96");
        } else {
            update.put("code", "100").put("result", result);
        }
        return new JSONObject().put("channel_update", update).toString();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
