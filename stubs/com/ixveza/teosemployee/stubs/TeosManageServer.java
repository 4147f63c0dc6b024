/*
 * Stand-in for the TEOS Manage server, which can't be had here: a small HTTPS server on this machine
 * (localhost, on the port it is given) with a self-signed certificate that the JDK's keytool makes when it
 * starts, or plain HTTP when asked. Its users and number of licences come from stubs/teos-server.properties.
 * It answers what TeosApi sends: sign in and out, forgot password and the push device registration; any other
 * path is 404.
 */
package com.ixveza.teosemployee.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class TeosManageServer implements AutoCloseable {
    public final Map<String, String> users = new ConcurrentHashMap<>();    // e-mail address -> password
    public final Set<String> licensed = ConcurrentHashMap.newKeySet();     // users who took a licence
    public final Map<String, String> loginTokens = new ConcurrentHashMap<>(); // token -> user
    public final List<String> passwordResets = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>(); // user -> device fields
    public final int licenses;
    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();

    private record Reply(int status, String body, String... cookies) { }

    public TeosManageServer(int port) throws Exception {
        this(port, true);
    }

    public TeosManageServer(int port, boolean https) throws Exception {
        Properties data = new Properties();
        try (InputStream in = new FileInputStream("stubs/teos-server.properties")) {
            data.load(in);
        }
        licenses = Integer.parseInt((String) data.remove("licenses"));
        data.forEach((user, password) -> users.put((String) user, (String) password));

        if (https) {
            File keyFile = new File(System.getProperty("java.io.tmpdir"), "teos-server-" + System.nanoTime() + ".p12");
            char[] secret = "teos-server".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyFile.getPath(), "-storepass", "teos-server", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keyStore.load(in, secret);
            }
            keyFile.delete();
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, secret);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            serverSocket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } else {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }

        Thread thread = new Thread(this::serve, "teos-manage-server");
        thread.setDaemon(true);
        thread.start();
    }

    public String url() {
        return (serverSocket instanceof SSLServerSocket ? "https" : "http") + "://localhost:" + serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            // Clients are served one at a time on this one thread, each connection carrying a
            // single request, where a usual server handles many connections at once and keeps them
            // open for further requests.
            try (Socket client = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                String[] requestLine = readLine(in).split(" ");
                int length = 0;
                for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                    // Only Content-Length gives the body its length, so a chunked body, which an
                    // HTTP/1.1 server must accept, is not read and leaves the form empty; on
                    // /account/LoginApp an empty form then gets the reply "TEOS Manage" instead of
                    // a sign-in.
                    if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                }
                byte[] body = new byte[length];
                in.readFully(body);

                Map<String, String> form = new HashMap<>();
                for (String field : new String(body, UTF_8).split("&")) {
                    String[] nameValue = field.split("=", 2);
                    if (nameValue.length == 2) form.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
                }
                // A query string stays in requestLine[1], so "/account/LoginApp?x=1" matches no
                // case and gets 404, while a usual web server routes by the path alone.
                Reply reply = requestLine[0].equals("POST") ? reply(requestLine[1], form) : new Reply(404, "Not found");

                byte[] content = reply.body().getBytes(UTF_8);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status()
                        + (reply.status() == 200 ? " OK" : reply.status() == 404 ? " Not Found" : " Bad Request") + "\r\n");
                for (String cookie : reply.cookies()) head.append("Set-Cookie: ").append(cookie).append("\r\n");
                head.append("Content-Type: text/plain; charset=utf-8\r\nContent-Length: ").append(content.length)
                        .append("\r\nConnection: close\r\n\r\n");
                client.getOutputStream().write(head.toString().getBytes(UTF_8));
                client.getOutputStream().write(content);
                client.getOutputStream().flush();
            } catch (IOException e) {
                // A client that refused the certificate or went away; the server goes on unless it was closed
            }
        }
    }

    private Reply reply(String path, Map<String, String> form) {
        switch (path) {
            case "/account/LoginApp": {
                if (form.isEmpty()) return new Reply(200, "TEOS Manage");
                String user = form.getOrDefault("username", "");
                if (!form.getOrDefault("password", "").equals(users.get(user))) return new Reply(200, "Invalid username or password");
                synchronized (licensed) {
                    if (!licensed.contains(user) && licensed.size() >= licenses) return new Reply(200, "No more licenses");
                    licensed.add(user);
                }
                String token = newValue();
                loginTokens.put(token, user);
                return new Reply(200, "Signed in", "loginToken=" + token + "; path=/; secure",
                        ".AspNet.ApplicationCookie=" + newValue() + "; path=/; secure; HttpOnly");
            }
            case "/account/LogoutApp":
                loginTokens.remove(form.getOrDefault("loginToken", ""));
                return new Reply(200, "Signed out");
            case "/account/ForgotPasswordExt":
                if (!users.containsKey(form.getOrDefault("emailAddress", ""))) return new Reply(400, "Unknown e-mail address");
                passwordResets.add(form.get("emailAddress"));
                return new Reply(200, "A reset e-mail was sent");
            case "/User/AddPushNotificationDevice":
                if (!users.containsKey(form.getOrDefault("user", ""))) return new Reply(400, "Unknown user");
                devices.put(form.get("user"), form);
                return new Reply(200, "Device added");
            default:
                return new Reply(404, "Not found");
        }
    }

    private String newValue() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.HexFormat.of().formatHex(bytes);
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("The request ended early");
            if (b != '\r') line.write(b);
        }
        return line.toString(UTF_8);
    }
}
