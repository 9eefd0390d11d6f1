/*
 * Stand-in for the admin backend of an SMF (Simple Machines Forum) installation, a PHP application
 * that can't run here. It is not SMF: it answers only what pritavo.http.SMFConnection asks for
 * (login, admin page, maintenance page, database dump), the way SMF 2.0 or SMF 1.x does, and dumps
 * a small database of its own. It listens on 127.0.0.1 and prints one line per request.
 *
 *   java stubs/smfstub/SMFForum.java PORT USER PASSWORD [VERSION [ROWS [PAUSE_MS]]]
 *
 * VERSION is 2 (SMF 2.0, the default) or 1 (SMF 1.x); ROWS is the number of messages in the dump;
 * PAUSE_MS is a pause after every 100 of them, so that a download can last long enough to be
 * stopped. The forum's URL is then http://127.0.0.1:PORT/index.php
 */
package smfstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SMFForum implements HttpHandler {
    private static final String COOKIE = "PHPSESSID";
    private static final int ROWS_PER_CHUNK = 100;

    private final String user;
    private final String password;
    private final int version;
    private final int rows;
    private final long pauseMillis;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    /**
     * One visitor: logged in or not, and the token its admin pages carry.
     */
    private static class Session {
        boolean loggedIn;
        String tokenName;
        String tokenValue;
    }

    public SMFForum(String user, String password, int version, int rows, long pauseMillis) {
        this.user = user;
        this.password = password;
        this.version = version;
        this.rows = rows;
        this.pauseMillis = pauseMillis;
    }

    /**
     * Starts listening on 127.0.0.1; port 0 takes a free one. Returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getRequestHeaders().getFirst("User-Agent"));
            // Only /index.php is answered here, and any other path gets 404, while a real SMF
            // installation also serves its themes, scripts and other files.
            if (!ex.getRequestURI().getPath().equals("/index.php")) {
                send(ex, 404, "Not found.");
                return;
            }
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/index.php";
            Map<String, String> params = parameters(ex);
            Session session = session(ex);
            String action = params.get("action");
            if ("login2".equals(action)) {
                login(ex, session, params, base);
            } else if (version == 2 && "admin".equals(action) && "maintain".equals(params.get("area"))
                    && "database".equals(params.get("sa"))) {
                if ("backup".equals(params.get("activity"))) {
                    dump(ex, session, params, session.tokenValue.equals(params.get(session.tokenName)));
                } else {
                    maintenancePage(ex, session);
                }
            } else if (version != 2 && "maintain".equals(action)) {
                maintenancePage(ex, session);
            } else if (version != 2 && "dumpdb".equals(action)) {
                dump(ex, session, params, session.tokenValue.equals(params.get("sesc")));
            } else if ("admin".equals(action) && session.loggedIn) {
                String maintain = version == 2 ? base + "?action=admin;area=maintain;" + session.tokenName + "="
                        + session.tokenValue : base + "?action=maintain";
                send(ex, 200, "<h1>Administration Center</h1><a href=\"" + maintain + "\">Forum Maintenance</a>");
            } else if ("admin".equals(action)) {
                loginPage(ex, base, "Please login.");
            } else {
                send(ex, 200, "<h1>Board index</h1>");
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, Session session, Map<String, String> params, String base)
            throws IOException {
        if (user.equals(params.get("user")) && password.equals(params.get("passwrd"))) {
            session.loggedIn = true;
            ex.getResponseHeaders().set("Location", base + "?action=admin");
            ex.sendResponseHeaders(302, -1);
        } else {
            loginPage(ex, base, "Password incorrect.");
        }
    }

    private void loginPage(HttpExchange ex, String base, String message) throws IOException {
        send(ex, 200, "<p>" + message + "</p><form action=\"" + base + "?action=login2\" method=\"post\">"
                + "<input type=\"text\" name=\"user\"><input type=\"password\" name=\"passwrd\">"
                + "<input type=\"hidden\" name=\"cookielength\" value=\"60\"><input type=\"submit\"></form>");
    }

    private void maintenancePage(HttpExchange ex, Session session) throws IOException {
        if (!session.loggedIn) {
            send(ex, 200, "<p>An Error Has Occurred! You are not allowed to access this section.</p>");
            return;
        }
        send(ex, 200, "<h1>Forum Maintenance</h1><form method=\"post\"><input type=\"checkbox\" name=\"struct\">"
                + "<input type=\"checkbox\" name=\"data\"><input type=\"hidden\" name=\"sc\" value=\""
                + session.tokenValue + "\"><input type=\"submit\" value=\"Download\"></form>");
    }

    /**
     * Writes the dump: CREATE TABLE statements when struct is on, INSERT rows when data is on,
     * gzip-compressed when compress is gzip.
     */
    private void dump(HttpExchange ex, Session session, Map<String, String> params, boolean tokenMatches)
            throws IOException {
        if (!session.loggedIn || !tokenMatches) {
            send(ex, 403, "<p>Session verification failed.</p>");
            return;
        }
        boolean gzip = "gzip".equals(params.get("compress"));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream body = ex.getResponseBody();
        Writer out = new OutputStreamWriter(gzip ? new GZIPOutputStream(body, true) : body, "UTF-8");
        try {
            out.write("-- Database dump of the SMF stand-in\n");
            // Only two tables of its own, with generated rows, are written; SMF itself dumps the
            // tables of the forum's real database.
            if ("on".equals(params.get("struct"))) {
                out.write("CREATE TABLE smf_members (id_member int NOT NULL, member_name varchar(80) NOT NULL,"
                        + " PRIMARY KEY (id_member));\n");
                out.write("CREATE TABLE smf_messages (id_msg int NOT NULL, id_member int NOT NULL,"
                        + " subject varchar(255) NOT NULL, body text NOT NULL, PRIMARY KEY (id_msg));\n");
            }
            if ("on".equals(params.get("data"))) {
                out.write("INSERT INTO smf_members VALUES (1, '" + user.replace("'", "''") + "');\n");
                for (int i = 1; i <= rows; i++) {
                    out.write("INSERT INTO smf_messages VALUES (" + i + ", 1, 'Message " + i + "', 'Body of message "
                            + i + " of the stand-in forum.');\n");
                    // SMF has no such pause; it is here only to make a long download last.
                    if (i % ROWS_PER_CHUNK == 0) {
                        out.flush();
                        Thread.sleep(pauseMillis);
                    }
                }
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            System.out.println("Dump stopped: " + e.getMessage());
        }
    }

    /**
     * The query's and the form body's parameters; SMF separates them with ';' as well as '&'.
     */
    private static Map<String, String> parameters(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new BufferedReader(new InputStreamReader(ex.getRequestBody(), "ISO-8859-1")).readLine();
        for (String pair : (ex.getRequestURI().getRawQuery() + "&" + body).split("[;&]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * The session named by the PHPSESSID cookie, or a new one, sent back in a Set-Cookie header.
     */
    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && COOKIE.equals(nameValue[0]) && sessions.containsKey(nameValue[1])) {
                    return sessions.get(nameValue[1]);
                }
            }
        }
        Session session = new Session();
        // A hex name, as SMF 2.0's token names never start like the link's other parts.
        session.tokenName = hex(4);
        session.tokenValue = hex(16);
        String id = hex(16);
        sessions.put(id, session);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; path=/");
        return session;
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String html) throws IOException {
        byte[] bytes = ("<html><body>" + html + "</body></html>").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: java stubs/smfstub/SMFForum.java PORT USER PASSWORD [VERSION [ROWS [PAUSE_MS]]]");
            System.exit(2);
        }
        int version = args.length > 3 ? Integer.parseInt(args[3]) : 2;
        int rows = args.length > 4 ? Integer.parseInt(args[4]) : 50;
        long pauseMillis = args.length > 5 ? Long.parseLong(args[5]) : 0;
        int port = new SMFForum(args[1], args[2], version, rows, pauseMillis).start(Integer.parseInt(args[0]));
        System.out.println("SMF " + (version == 2 ? "2.0" : "1.x") + " stand-in: http://127.0.0.1:" + port + "/index.php");
    }
}
