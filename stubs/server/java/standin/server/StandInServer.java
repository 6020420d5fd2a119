/*
 * Stand-in for the forms app's server: the device API under /api/v2/devices/ that ServerConnection and the
 * net tasks call, served by the JDK's own HTTP server on 127.0.0.1 only. Everything it answers comes from a data folder:
 *   server.properties        organisations (org.KEY.name, org.KEY.approve=auto, org.KEY.redirect=URL),
 *                            theme, defer_resources_download, form.ID.description/oneshot/submission_url,
 *                            video.N.title/description/name
 *   forms/ID.xml             form definitions, served as they are
 *   resources/ID-IDENT.EXT   resources; a .csv one also gets generated tabular reference data
 *   themes/ID.properties     colors=RRGGBB,...  logo=FILE  [icon=FILE]
 *   videos/NAME.png|.mp4     how-to video thumbnails and videos
 * Devices, pending joins, signed-up organisations and issued web codes live in state.properties; all it
 * receives goes under received/ (requests.log lists every request). Run it on a copy of the data folder.
 *
 * Start:   java -cp <classes> standin.server.StandInServer <port> <dataDir>
 * In a test: StandInServer s = StandInServer.start(0, dataDir); s.baseUrl(); s.approve(deviceId); s.stop();
 * Admin over HTTP: GET /admin/approve?device=ID   GET /admin/issue_web_code[?code=C] (answers the code)
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer implements HttpHandler {

    // Spellings the app's code uses (RequestAssignmentTask, Resource, ServerConnection,
    // AssignmentWithSsoRequestActivity).
    static final String REDIRECTION  = "device_magic_server_redirection";
    static final String TABULAR      = "application/vnd.device-magic.tabular";
    static final String ERROR_HEADER = "Device-Magic-Error";
    static final String SSO_CALLBACK = "com.devicemagic.forms.androidx://auth/check_assignment";
    static final Pattern RESOURCE    = Pattern.compile("(\\d+)-(.+)\\.(\\w+)");

    private final File data, received;
    private final Properties config = new Properties(), state = new Properties();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stand-in server");
        thread.setDaemon(true);
        return thread;
    });

    public static void main(String[] args) throws IOException {
        System.out.println("Stand-in server at " + start(Integer.parseInt(args[0]), new File(args[1])).baseUrl());
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port) answering from dataDir. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        return new StandInServer(port, dataDir);
    }

    private StandInServer(int port, File dataDir) throws IOException {
        data = dataDir;
        received = new File(dataDir, "received");
        load(config, new File(dataDir, "server.properties"));
        load(state, new File(dataDir, "state.properties"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The app's private server URL: the device API is under baseUrl()/api/v2/devices/{id}/. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public File receivedDir() {
        return received;
    }

    /** Assigns a device whose join is pending; false if it has none. */
    public synchronized boolean approve(String deviceId) throws IOException {
        if (!"2".equals(state.getProperty("device." + deviceId + ".status"))) {
            return false;
        }
        state.setProperty("device." + deviceId + ".status", "3");
        save();
        return true;
    }

    /** Issues a web-client code (a new random one when code is null) that authenticate_web_client accepts once. */
    public synchronized String issueWebCode(String code) throws IOException {
        code = code == null ? UUID.randomUUID().toString() : code;
        state.setProperty("webcode." + code, "issued");
        save();
        return code;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            reply(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        }
        ex.close();
    }

    private int route(HttpExchange ex, String method, byte[] body) throws Exception {
        String[] p = ex.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = URLDecoder.decode(p[i], UTF_8);
        }
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        if (p.length > 5 && p[1].equals("api") && p[2].equals("v2") && p[3].equals("devices")) {
            return device(ex, method, p[4], String.join("/", Arrays.copyOfRange(p, 5, p.length)), q, body);
        }
        switch (method + " " + String.join("/", p)) {
            case "POST /custom/submit":
                store("custom", ".xml", body);
                return reply(ex, 200, null, null);
            case "GET /video_index.json":
                return reply(ex, 200, "application/json", videoIndex().getBytes(UTF_8));
            case "GET /admin/approve":
                return reply(ex, approve(q.get("device")) ? 200 : 404, null, null);
            case "GET /admin/issue_web_code":
                return reply(ex, 200, "text/plain", issueWebCode(q.get("code")).getBytes(UTF_8));
        }
        if (method.equals("GET") && p.length == 3 && p[1].equals("videos") && safe(p[2])) {
            return file(ex, new File(data, "videos/" + p[2]), mime(p[2]));
        }
        return reply(ex, 404, null, null);
    }

    private int device(HttpExchange ex, String method, String id, String call, Map<String, String> q, byte[] body) throws Exception {
        String status = state.getProperty("device." + id + ".status", "1");
        if (call.matches("(forms|resources|themes|submission).*") && !status.equals("3")) {
            ex.getResponseHeaders().set(ERROR_HEADER, "device " + id + " is not assigned");
            return reply(ex, 404, null, null);
        }
        switch (method + " " + call) {
            case "POST join_organization": {
                store("join_organization", ".xml", body);
                Document doc = parse(body);
                String key = text(doc, "organization_key"), redirect = config.getProperty("org." + key + ".redirect");
                if (redirect != null) {
                    return xml(ex, 303, "<" + REDIRECTION + ">" + el("server_url", redirect) + "</" + REDIRECTION + ">");
                }
                if (orgName(key) == null) {
                    return reply(ex, 400, null, null);
                }
                join(id, key, text(doc, "operator_name"));
                return reply(ex, 202, null, null);
            }
            case "GET check_assignment": {
                StringBuilder x = new StringBuilder("<client_assignment>").append(el("device_identifier", id)).append(el("status", status));
                if (!status.equals("1")) {
                    String key = state.getProperty("device." + id + ".org");
                    x.append(el("operator_name", state.getProperty("device." + id + ".operator")))
                            .append(el("organization_key", key)).append(el("organization_name", orgName(key)));
                }
                return xml(ex, 200, x.append("</client_assignment>").toString());
            }
            case "DELETE leave_organization":
                for (String k : new String[] {"status", "org", "operator"}) {
                    state.remove("device." + id + "." + k);
                }
                save();
                return reply(ex, 200, null, null);
            case "POST create_account":
                return createAccount(ex, id, body);
            case "GET forms":
                return xml(ex, 200, formsList());
            case "GET resources":
                return xml(ex, 200, resourcesList());
            case "POST submission_images":
                if (!safe(q.get("image_identifier"))) {
                    return reply(ex, 400, null, null);
                }
                store("submission_images", q.get("image_identifier"), body);
                return reply(ex, 201, null, null);
            case "POST submissions": {
                String submissionId = parse(body).getDocumentElement().getAttribute("submissionIdentifier");
                if (!safe(submissionId)) {
                    return reply(ex, 400, null, null);
                }
                store("submissions", submissionId + ".xml", body);
                return reply(ex, 201, null, null);
            }
            case "GET submissions.xml": {
                StringBuilder x = new StringBuilder("<submissions>");
                String wanted = q.get("device_submission_identifier");
                for (File f : files("received/submissions", ".xml")) {
                    String submissionId = f.getName().substring(0, f.getName().length() - 4);
                    Element root = parse(Files.readAllBytes(f.toPath())).getDocumentElement();
                    if ((wanted == null || wanted.equals(submissionId)) && id.equals(root.getAttribute("submittingDevice"))) {
                        x.append("<submission>").append(el("device_identifier", submissionId))
                                .append(el("form_namespace", root.getAttribute("xmlns"))).append("</submission>");
                    }
                }
                return xml(ex, 200, x.append("</submissions>").toString());
            }
            case "POST submissions/submitted_to_custom_url":
                append("submitted_to_custom_url.log", Instant.now() + "\t" + id + "\t" + q.get("form_namespace") + "\t" + q.get("custom_submission_url"));
                return reply(ex, 200, null, null);
            case "POST authenticate_web_client": {
                store("authenticate_web_client", ".xml", body);
                boolean issued = state.remove("webcode." + text(parse(body), "barcodeValue")) != null;
                save();
                return reply(ex, issued ? 200 : 403, null, null);
            }
            case "POST error_report":
                store("error_report", ".xml", body);
                return reply(ex, 200, null, null);
            case "POST diagnostics_log":
                store("diagnostics_log", ".log", body);
                return reply(ex, 200, null, null);
            case "GET sso":
                return sso(ex, id, q);
        }
        String[] c = call.split("/");
        if (method.equals("GET") && c.length == 2 && c[0].equals("forms") && safe(c[1])) {
            return file(ex, new File(data, "forms/" + c[1] + ".xml"), "application/xml; charset=utf-8");
        }
        if (method.equals("GET") && c.length == 2 && c[0].equals("resources")) {
            for (File f : files("resources", "")) {
                Matcher m = RESOURCE.matcher(f.getName());
                if (m.matches() && m.group(1).equals(c[1])) {
                    if (!"true".equals(q.get("generated"))) {
                        return file(ex, f, mime(f.getName()));
                    }
                    if (f.getName().endsWith(".csv")) {
                        return reply(ex, 200, TABULAR, tabular(m.group(2), Files.readAllBytes(f.toPath())));
                    }
                }
            }
        }
        if (method.equals("GET") && c.length == 2 && c[0].equals("themes") && new File(data, "themes/" + c[1] + ".properties").isFile()) {
            Properties theme = load(new Properties(), new File(data, "themes/" + c[1] + ".properties"));
            StringBuilder x = new StringBuilder("<theme>");
            for (String color : theme.getProperty("colors", "").split(",")) {
                x.append(color.isBlank() ? "" : el("color", color.trim()));
            }
            for (String image : new String[] {"logo", "icon"}) {
                if (theme.getProperty(image) != null) {
                    byte[] png = Files.readAllBytes(new File(data, "themes/" + theme.getProperty(image)).toPath());
                    x.append(el(image, Base64.getEncoder().encodeToString(png)));
                }
            }
            return xml(ex, 200, x.append("</theme>").toString());
        }
        if (method.equals("GET") && c.length == 3 && c[0].equals("submission_images") && c[2].equals("get_md5") && safe(c[1])) {
            File f = new File(received, "submission_images/" + c[1]);
            return f.isFile() ? reply(ex, 200, "text/plain", (md5(Files.readAllBytes(f.toPath())) + "\n").getBytes(UTF_8)) : reply(ex, 404, null, null);
        }
        return reply(ex, 404, null, null);
    }

    private int createAccount(HttpExchange ex, String id, byte[] body) throws Exception {
        store("create_account", ".xml", body);
        Document doc = parse(body);
        String name = text(doc, "name").trim(), email = text(doc, "email").trim().toLowerCase(Locale.ROOT);
        String org = text(doc, "organization").trim();
        List<String> errors = new ArrayList<>();
        if (org.isEmpty()) {
            errors.add("Organization_Name[MISSING]");
        }
        if (email.length() < 5) {
            errors.add("User_Email[TOO_SHORT]");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.add("User_Email[INVALID]");
        } else if (state.containsKey("email." + email)) {
            errors.add("User_Email[TAKEN]");
        }
        if (!errors.isEmpty()) {
            StringBuilder x = new StringBuilder("<errors>");
            for (String error : errors) {
                x.append(el("error", error));
            }
            return xml(ex, 422, x.append("</errors>").toString());
        }
        String base = org.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", ""), key;
        base = base.isEmpty() ? "ORG" : base.substring(0, Math.min(8, base.length()));
        for (int n = 1000; orgName(key = base + "-" + n) != null || config.containsKey("org." + key + ".redirect"); n++) {
        }
        state.setProperty("org." + key + ".name", org);
        state.setProperty("email." + email, key);
        join(id, key, name.isEmpty() ? email : name);
        return reply(ex, 201, null, null);
    }

    private void join(String id, String key, String operator) throws IOException {
        state.setProperty("device." + id + ".status", "auto".equals(config.getProperty("org." + key + ".approve")) ? "3" : "2");
        state.setProperty("device." + id + ".org", key);
        state.setProperty("device." + id + ".operator", operator);
        save();
    }

    private String orgName(String key) {
        return state.getProperty("org." + key + ".name", config.getProperty("org." + key + ".name"));
    }

    private String formsList() throws Exception {
        StringBuilder x = new StringBuilder("<forms_list themeIdentifier=\"").append(esc(config.getProperty("theme", ""))).append("\">");
        for (File f : files("forms", ".xml")) {
            String id = f.getName().substring(0, f.getName().length() - 4), p = "form." + id + ".";
            byte[] definition = Files.readAllBytes(f.toPath());
            String url = config.getProperty(p + "submission_url");
            x.append("<form>").append(el("identifier", id)).append(el("title", text(parse(definition), "title")))
                    .append(el("version", md5(definition).substring(0, 12)))
                    .append(config.containsKey(p + "description") ? el("description", config.getProperty(p + "description")) : "")
                    .append(url == null ? "" : el("submission_url", url.startsWith("/") ? baseUrl() + url : url))
                    .append(el("is_oneshot", String.valueOf(Boolean.parseBoolean(config.getProperty(p + "oneshot")))))
                    .append("</form>");
        }
        return x.append("</forms_list>").toString();
    }

    private String resourcesList() throws IOException {
        StringBuilder x = new StringBuilder("<resource_list defer_resources_download=\"")
                .append(Boolean.parseBoolean(config.getProperty("defer_resources_download"))).append("\">");
        for (File f : files("resources", "")) {
            Matcher m = RESOURCE.matcher(f.getName());
            if (!m.matches()) {
                continue;
            }
            byte[] content = Files.readAllBytes(f.toPath());
            String md5 = md5(content);
            x.append("<resource>").append(el("id", m.group(1))).append(el("identifier", m.group(2)))
                    .append(el("version", String.valueOf(Integer.parseInt(md5.substring(0, 7), 16))))
                    .append(el("content_md5", md5)).append(el("mime_type", mime(f.getName())));
            if (m.group(3).equals("csv")) {
                x.append(el("generated_content_md5", md5(tabular(m.group(2), content)))).append(el("generated_mime_type", TABULAR));
            }
            x.append("</resource>");
        }
        return x.append("</resource_list>").toString();
    }

    /** Reference data (the app's ReferenceData JSON) of a CSV file: one table, the first line names the columns. */
    static byte[] tabular(String table, byte[] csv) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        String text = new String(csv, UTF_8) + "\n";
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch != '"') {
                    field.append(ch);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append(text.charAt(++i));
                } else {
                    quoted = false;
                }
            } else if (ch == '"') {
                quoted = true;
            } else if (ch == ',' || ch == '\n') {
                row.add(field.toString().trim());
                field.setLength(0);
                if (ch == '\n') {
                    if (row.size() > 1 || !row.get(0).isEmpty()) {
                        rows.add(row);
                    }
                    row = new ArrayList<>();
                }
            } else if (ch != '\r') {
                field.append(ch);
            }
        }
        StringBuilder j = new StringBuilder("[{\"table_name\":").append(json(table)).append(",\"table_id\":").append(json(table)).append(",\"columns\":[");
        List<String> head = rows.get(0);
        for (int c = 0; c < head.size(); c++) {
            j.append(c == 0 ? "" : ",").append("{\"column_name\":").append(json(head.get(c))).append(",\"column_number\":").append(c + 1)
                    .append(",\"column_id\":").append(json(head.get(c).toLowerCase(Locale.ROOT).replaceAll("\\W+", "_"))).append(",\"rows\":[");
            for (int r = 1; r < rows.size(); r++) {
                j.append(r == 1 ? "" : ",").append("{\"row_number\":").append(r).append(",\"row_value\":")
                        .append(json(c < rows.get(r).size() ? rows.get(r).get(c) : "")).append('}');
            }
            j.append("]}");
        }
        return j.append("]}]").toString().getBytes(UTF_8);
    }

    private int sso(HttpExchange ex, String id, Map<String, String> q) throws IOException {
        String key = q.get("organization_key"), operator = q.getOrDefault("operator_name", "").trim(), page;
        if (key != null && orgName(key) != null && !operator.isEmpty()) {
            join(id, key, operator);
        }
        if (state.getProperty("device." + id + ".status") != null) {
            page = "<p>Signed in.</p><a id=\"continue\" href=\"" + SSO_CALLBACK + "\">Continue</a>"
                    + "<script>location.href = document.getElementById('continue').href;</script>";
        } else {
            page = (key == null ? "" : "<p>Unknown organisation key, or no name given.</p>")
                    + "<form method=\"get\"><label>Organisation key <input name=\"organization_key\"></label>"
                    + "<label>Your name <input name=\"operator_name\"></label><button type=\"submit\">Sign in</button></form>";
        }
        page = "<!DOCTYPE html><html><head><title>Sign in</title></head><body>" + page + "</body></html>";
        return reply(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
    }

    private String videoIndex() {
        StringBuilder j = new StringBuilder("[");
        for (int n = 1; config.getProperty("video." + n + ".title") != null; n++) {
            String p = "video." + n + ".", url = baseUrl() + "/videos/" + config.getProperty(p + "name");
            j.append(n == 1 ? "" : ",").append("{\"title\":").append(json(config.getProperty(p + "title")))
                    .append(",\"description\":").append(json(config.getProperty(p + "description", "")))
                    .append(",\"video_url\":").append(json(url + ".mp4")).append(",\"video_placeholder\":").append(json(url + ".png")).append('}');
        }
        return j.append(']').toString();
    }

    // Helpers --------------------------------------------------------------------------------------

    /** Answers the request, first adding it to received/requests.log with its status and headers. */
    private int reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        StringBuilder line = new StringBuilder().append(Instant.now()).append(' ').append(ex.getRequestMethod())
                .append(' ').append(ex.getRequestURI()).append(' ').append(status);
        for (Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
            line.append(" | ").append(header.getKey()).append(": ").append(String.join(",", header.getValue()));
        }
        append("requests.log", line.toString());
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            ex.getResponseBody().write(body);
        }
        return status;
    }

    private int xml(HttpExchange ex, int status, String xml) throws IOException {
        return reply(ex, status, "text/xml; charset=utf-8", xml.getBytes(UTF_8));
    }

    private int file(HttpExchange ex, File f, String type) throws IOException {
        return f.isFile() ? reply(ex, 200, type, Files.readAllBytes(f.toPath())) : reply(ex, 404, null, null);
    }

    /** Keeps a received body as received/kind/name; a name starting with "." is an extension after a sequence number. */
    private void store(String kind, String name, byte[] body) throws IOException {
        File dir = new File(received, kind);
        dir.mkdirs();
        Files.write(new File(dir, name.startsWith(".") ? String.format("%04d", dir.list().length + 1) + name : name).toPath(), body);
    }

    private void append(String log, String line) throws IOException {
        received.mkdirs();
        Files.write(new File(received, log).toPath(), (line + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void save() throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(data, "state.properties")), UTF_8)) {
            state.store(out, "stand-in server state");
        }
    }

    private static Properties load(Properties properties, File f) throws IOException {
        if (f.isFile()) {
            try (Reader in = new InputStreamReader(new FileInputStream(f), UTF_8)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private File[] files(String dir, String suffix) {
        File[] files = new File(data, dir).listFiles((d, name) -> name.endsWith(suffix) && !name.startsWith("."));
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        return files;
    }

    private static boolean safe(String name) {
        return name != null && name.matches("[\\w-][\\w.-]*");
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String el(String tag, String value) {
        return "<" + tag + ">" + esc(value) + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mime(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "csv": return "text/csv";
            case "txt": return "text/plain";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "xml": return "application/xml";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }
}
