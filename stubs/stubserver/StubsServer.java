// Stand-in for the app's outside servers: one small server that plays, on this machine, the web scripts and
// files of the placeholder hosts (treeapp.example, www.tree-share.example, app-server.example, ...), Amazon S3
// (bucket your-s3-bucket), DynamoDB (us-west-2) and the Facebook Graph (graph.facebook.com). It answers from a
// store folder: the shipped data (stubs/data) is copied there at start, and what it is sent is kept there.
// No signature or password is checked.
//
// The app's JVM reaches it through settings only: -Djdk.net.hosts.file=stubs/hosts maps the host names to
// 127.0.0.1, and -Djavax.net.ssl.trustStore=<stubs.dir>/keystore.jks -Djavax.net.ssl.trustStorePassword=stubpass
// trusts its self-signed certificate (made with keytool at first start). It listens on 127.0.0.1:80 (http) and
// 127.0.0.1:443 (https), so it needs root.
//
// System properties: stubs.dir (work folder: keystore + store, default target/stubs),
// stubs.data (shipped data, default stubs/data).
// Run: java -cp <classes> stubserver.StubsServer   (until killed); the tests start it so in a JVM of its own.
//
// HTTP is spoken over plain JDK sockets (one request per connection, "Connection: close") rather than
// com.sun.net.httpserver, because that server rewrites header names ("ETag" goes out as "Etag") and the AWS SDK
// reads "ETag" and "x-amz-crc32" case-sensitively.
package stubserver;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public final class StubsServer {

    /** Every host name the server plays; stubs/hosts maps them to 127.0.0.1 and the certificate names them. */
    static final String[] HOSTS = {
        "treeapp.example", "www.treeapp.example", "tree-share.example", "www.tree-share.example",
        "treeshare.example", "www.treeshare.example", "app-server.example", "tree-app.example",
        "www.tree-app.example", "your-s3-bucket.s3.amazonaws.com", "s3.amazonaws.com",
        "dynamodb.us-west-2.amazonaws.com", "graph.facebook.com", "localhost"};

    static final String STORE_PASSWORD = "stubpass";
    private static final String S3_SUFFIX = ".s3.amazonaws.com";

    private static Path store;
    private static DynamoDb dynamo;

    private StubsServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stubs: serving http://127.0.0.1:80 and https://127.0.0.1:443 from " + store);
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void start() throws Exception {
        Path work = Paths.get(System.getProperty("stubs.dir", "target/stubs")).toAbsolutePath().normalize();
        Path data = Paths.get(System.getProperty("stubs.data", "stubs/data")).toAbsolutePath().normalize();
        store = work.resolve("store");
        copyTree(data, store);
        dynamo = new DynamoDb(store.resolve("dynamodb"));
        Path keystore = work.resolve("keystore.jks");
        if (!Files.exists(keystore))
            makeKeystore(keystore);

        ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "stubs"));
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        ServerSocket http = new ServerSocket(80, 50, loopback);
        ServerSocket https;
        try {
            https = sslContext(keystore).getServerSocketFactory().createServerSocket(443, 50, loopback);
        } catch (IOException e) {
            http.close();
            throw e;
        }
        for (ServerSocket server : new ServerSocket[] {http, https}) {
            daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        pool.execute(() -> serve(socket));
                    } catch (IOException e) {
                        System.out.println("stubs: accept failed: " + e);
                    }
                }
            }, "stubs-accept-" + server.getLocalPort()).start();
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void copyTree(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        if (!Files.isDirectory(from)) {
            System.out.println("stubs: no shipped data at " + from);
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void makeKeystore(Path keystore) throws IOException, InterruptedException {
        Files.createDirectories(keystore.getParent());
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String host : HOSTS)
            san.append(",dns:").append(host);
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048",
                "-keystore", keystore.toString(), "-storetype", "JKS",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
                "-dname", "CN=stubs", "-ext", san.toString(), "-validity", "3650")
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed: " + output);
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    // ---- HTTP/1.1 over sockets ----------------------------------------------------------------------

    /** One request and its reply. Request header names are kept in lower case; reply header names go out as written. */
    private static final class Exchange {
        String method;
        String target;      // raw request target: path and query
        String path;        // decoded path
        String rawQuery;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body;
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        int status = 500;
        byte[] replyBody;

        String header(String name) {
            return headers.get(name);
        }

        void reply(int status, String contentType, byte[] body) {
            this.status = status;
            if (contentType != null)
                replyHeaders.put("Content-Type", contentType);
            this.replyBody = body;
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Exchange ex = readRequest(in, out);
            if (ex == null)
                return;
            handle(ex);
            writeReply(ex, out);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("stubs: connection failed: " + e);
        }
    }

    private static Exchange readRequest(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty())
            return null;
        String[] parts = line.split(" ");
        if (parts.length < 3)
            throw new IOException("bad request line: " + line);
        Exchange ex = new Exchange();
        ex.method = parts[0].toUpperCase(Locale.ROOT);
        ex.target = parts[1];
        int q = ex.target.indexOf('?');
        ex.path = percentDecode(q < 0 ? ex.target : ex.target.substring(0, q));
        ex.rawQuery = q < 0 ? null : ex.target.substring(q + 1);
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0)
                ex.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(ex.header("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                // trailers are ignored
            }
            ex.body = body.toByteArray();
        } else {
            String length = ex.header("Content-Length");
            ex.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
        }
        return ex;
    }

    /** Reads one header line (ISO-8859-1) without its CR LF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.append((char) c);
        if (c == -1 && line.length() == 0)
            return null;
        int end = line.length();
        if (end > 0 && line.charAt(end - 1) == '\r')
            line.setLength(end - 1);
        return line.toString();
    }

    /** Writes the reply with a Content-Length and closes the connection. HEAD, 204 and 304 send no body. */
    private static void writeReply(Exchange ex, OutputStream out) throws IOException {
        byte[] body = ex.replyBody == null ? new byte[0] : ex.replyBody;
        boolean noBody = ex.method.equals("HEAD") || ex.status == 204 || ex.status == 304;
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(ex.status).append(' ').append(reason(ex.status)).append("\r\n");
        head.append("Date: ").append(httpDate(System.currentTimeMillis())).append("\r\n");
        for (Map.Entry<String, String> h : ex.replyHeaders.entrySet())
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        if (!ex.replyHeaders.containsKey("Content-Length") && ex.status != 204)
            head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!noBody)
            out.write(body);
        System.out.println("stubs: " + ex.method + " " + ex.header("Host") + ex.target + " -> " + ex.status);
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            case 501: return "Not Implemented";
            default: return "Status " + status;
        }
    }

    // ---- dispatch -------------------------------------------------------------------------------------

    private static void handle(Exchange ex) {
        try {
            String host = String.valueOf(ex.header("Host")).toLowerCase(Locale.ROOT);
            if (host.indexOf(':') >= 0)
                host = host.substring(0, host.indexOf(':'));
            if (host.equals("dynamodb.us-west-2.amazonaws.com"))
                dynamoDb(ex);
            else if (host.endsWith(S3_SUFFIX) || host.equals("s3.amazonaws.com"))
                s3(ex, host);
            else if (host.equals("graph.facebook.com"))
                facebook(ex);
            else
                web(ex);
        } catch (Exception e) {
            e.printStackTrace();
            ex.replyHeaders.clear();
            ex.reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- web scripts and files of the placeholder hosts -----------------------------------------------

    /** GET and empty POST alike (HttpURLConnection with doOutput posts): arguments come from the query string. */
    private static void web(Exchange ex) throws IOException {
        Map<String, String> query = query(ex.rawQuery);
        Path shared = store.resolve("sharedFamilies");
        if (ex.path.equals("/scripts/listFiles.php")) {
            StringBuilder out = new StringBuilder("---BEGIN---\n");
            Path dir = store.resolve("scripts").resolve(query.getOrDefault("path", "")).normalize();
            if (dir.startsWith(shared) && Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    files.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).sorted()
                            .forEach(name -> out.append(name).append('\n'));
                }
            }
            out.append("---END---\n");
            ex.reply(200, "text/plain", out.toString().getBytes(StandardCharsets.UTF_8));
        } else if (ex.path.equals("/scripts/gcm/gcm_send_message.php")) {
            // GCM itself is gone: the message is only recorded, one JSON object a line
            Path log = store.resolve("gcm").resolve("messages.txt");
            Files.createDirectories(log.getParent());
            Files.writeString(log, Json.write(query) + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            ex.reply(200, "text/plain", "---BEGIN---\nOK\n---END---\n".getBytes(StandardCharsets.UTF_8));
        } else {
            Path file = store.resolve(ex.path.substring(1)).normalize();
            if (ex.path.startsWith("/sharedFamilies/") && file.startsWith(shared) && Files.isRegularFile(file))
                ex.reply(200, contentType(file.toString()), Files.readAllBytes(file));
            else
                ex.reply(404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- Amazon S3 --------------------------------------------------------------------------------------

    private static void s3(Exchange ex, String host) throws Exception {
        String bucket;
        String key;
        if (host.endsWith(S3_SUFFIX)) {                 // virtual-hosted: <bucket>.s3.amazonaws.com/<key>
            bucket = host.substring(0, host.length() - S3_SUFFIX.length());
            key = ex.path.substring(1);
        } else {                                        // path style: s3.amazonaws.com/<bucket>/<key>
            int slash = ex.path.indexOf('/', 1);
            bucket = slash < 0 ? ex.path.substring(1) : ex.path.substring(1, slash);
            key = slash < 0 ? "" : ex.path.substring(slash + 1);
        }
        ex.replyHeaders.put("x-amz-request-id", "stubs");
        Path objects = store.resolve("s3");
        Path bucketDir = objects.resolve(bucket).normalize();
        Path file = bucketDir.resolve(key).normalize();
        Path meta = store.resolve("s3-meta").resolve(bucket).resolve(key + ".properties").normalize();
        // Any request without both a bucket and a key, or with a query containing "upload", gets
        // 501 NotImplemented. Real S3 lists a bucket's objects when the key is empty and supports
        // multipart uploads through those queries.
        if (bucket.isEmpty() || key.isEmpty() || !bucketDir.startsWith(objects) || !file.startsWith(bucketDir)
                || !meta.startsWith(store.resolve("s3-meta")) || ex.rawQuery != null && ex.rawQuery.contains("upload")) {
            s3Error(ex, 501, "NotImplemented", "Only PUT, GET, HEAD and DELETE of single objects are played here", key);
            return;
        }
        switch (ex.method) {
            // Only Content-Type and x-amz-meta-* headers are kept with the object. Content-MD5 is
            // not checked against the body. Real S3 also stores headers such as Cache-Control,
            // Content-Encoding and Content-Disposition and returns them on GET, and it rejects a
            // body whose MD5 differs from Content-MD5 with BadDigest.
            case "PUT": {
                byte[] body = ex.body;
                String sha = ex.header("x-amz-content-sha256");
                if (sha != null && sha.startsWith("STREAMING-"))
                    body = unchunk(body);
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                Properties props = new Properties();
                String type = ex.header("Content-Type");
                props.setProperty("Content-Type", type != null ? type : "binary/octet-stream");
                for (Map.Entry<String, String> h : ex.headers.entrySet())
                    if (h.getKey().toLowerCase(Locale.ROOT).startsWith("x-amz-meta-"))
                        props.setProperty(h.getKey().toLowerCase(Locale.ROOT), h.getValue());
                Files.createDirectories(meta.getParent());
                try (OutputStream out = Files.newOutputStream(meta)) {
                    props.store(out, "S3 object metadata");
                }
                ex.replyHeaders.put("ETag", etag(body));
                ex.reply(200, null, null);
                break;
            }
            case "GET":
            case "HEAD": {
                if (!Files.isRegularFile(file)) {
                    s3Error(ex, 404, "NoSuchKey", "The specified key does not exist.", key);
                    return;
                }
                byte[] data = Files.readAllBytes(file);
                Properties props = new Properties();
                if (Files.exists(meta)) {
                    try (InputStream in = Files.newInputStream(meta)) {
                        props.load(in);
                    }
                }
                // When no metadata file exists (for example, an object placed in the shipped data
                // rather than uploaded), the Content-Type is guessed from the key's extension.
                // Real S3 always returns the type stored at upload.
                ex.replyHeaders.put("Content-Type", props.getProperty("Content-Type", contentType(key)));
                for (String name : props.stringPropertyNames())
                    if (name.startsWith("x-amz-meta-"))
                        ex.replyHeaders.put(name, props.getProperty(name));
                ex.replyHeaders.put("ETag", etag(data));
                ex.replyHeaders.put("Last-Modified", httpDate(Files.getLastModifiedTime(file).toMillis()));
                ex.replyHeaders.put("Accept-Ranges", "bytes");
                // Conditional headers such as If-None-Match, If-Match and If-Modified-Since are
                // ignored, so a GET or HEAD of an existing object always gets 200 or 206. Real S3
                // answers these with 304 Not Modified or 412 Precondition Failed.
                int status = 200;
                String range = ex.header("Range");
                // A Range header is ignored for an empty object, which is then sent whole with
                // 200.
                if (range != null && range.startsWith("bytes=") && !range.contains(",") && data.length > 0) {
                    String[] ends = range.substring(6).trim().split("-", -1);
                    long first;
                    long last;
                    if (ends[0].isEmpty()) {
                        first = Math.max(0, data.length - Long.parseLong(ends[1]));
                        last = data.length - 1;
                    } else {
                        first = Long.parseLong(ends[0]);
                        last = ends[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(ends[1]), data.length - 1);
                    }
                    if (first >= data.length || first > last) {
                        s3Error(ex, 416, "InvalidRange", "The requested range is not satisfiable", key);
                        return;
                    }
                    ex.replyHeaders.put("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
                    data = Arrays.copyOfRange(data, (int) first, (int) last + 1);
                    status = 206;
                }
                ex.replyHeaders.put("Content-Length", Integer.toString(data.length));
                ex.reply(status, null, data);
                break;
            }
            case "DELETE":
                Files.deleteIfExists(file);
                Files.deleteIfExists(meta);
                ex.reply(204, null, null);
                break;
            default:
                s3Error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
        }
    }

    /** Decodes an aws-chunked body (SigV4 streaming upload): "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n'))
                eol++;
            String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0)
                break;
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void s3Error(Exchange ex, int status, String code, String message, String key) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Key>" + key.replace("&", "&amp;").replace("<", "&lt;")
                + "</Key><RequestId>stubs</RequestId><HostId>stubs</HostId></Error>";
        ex.reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data))
            hex.append(String.format("%02x", b));
        return hex.append('"').toString();
    }

    // ---- DynamoDB ---------------------------------------------------------------------------------------

    private static void dynamoDb(Exchange ex) throws IOException {
        DynamoDb.Reply reply = ex.method.equals("POST")
                ? dynamo.call(ex.header("X-Amz-Target"), new String(ex.body, StandardCharsets.UTF_8))
                : new DynamoDb.Reply(405, "{\"message\":\"POST expected\"}");
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(out);
        ex.replyHeaders.put("x-amz-crc32", Long.toString(crc.getValue()));
        // Every reply carries the fixed request id "stubs", here and in S3's x-amz-request-id. The
        // real services give each request its own id.
        ex.replyHeaders.put("x-amzn-RequestId", "stubs");
        ex.reply(reply.status, "application/x-amz-json-1.0", out);
    }

    // ---- Facebook Graph ----------------------------------------------------------------------------------

    /** me, me/family, me/friends, <id> (with a picture URL) and <id>/picture, from <store>/facebook/graph.json. */
    @SuppressWarnings("unchecked")
    private static void facebook(Exchange ex) throws IOException {
        // Query parameters such as fields are never read. The real Graph API returns only the
        // fields that are asked for, and only id and name when none are given. This server returns
        // every field stored for the person.
        String[] parts = ex.path.replaceFirst("^/v[0-9.]+/", "/").replaceAll("^/+|/+$", "").split("/");
        Path dir = store.resolve("facebook");
        Map<String, Object> graph = Json.parseObject(Files.readString(dir.resolve("graph.json")));
        Map<String, Object> me = (Map<String, Object>) graph.get("me");
        String id = parts[0].equals("me") ? String.valueOf(me.get("id")) : parts[0];
        Map<String, Object> person = null;
        List<Object> everyone = new ArrayList<>();
        everyone.add(me);
        everyone.addAll((List<Object>) graph.get("family"));
        everyone.addAll((List<Object>) graph.get("friends"));
        for (Object p : everyone)
            if (person == null && id.equals(((Map<String, Object>) p).get("id")))
                person = (Map<String, Object>) p;

        String edge = parts.length > 1 ? parts[1] : "";
        Map<String, Object> reply = new LinkedHashMap<>();
        if (person == null || parts.length > 2) {
            graphError(ex, "Unsupported get request. Object with ID '" + id + "' does not exist");
        } else if (edge.equals("picture")) {
            Path picture = dir.resolve("pictures").resolve(id + ".jpg");
            if (!id.matches("[0-9A-Za-z_]+") || !Files.isRegularFile(picture))
                picture = dir.resolve("pictures").resolve("default.jpg");
            // The picture bytes are sent directly with 200. The real Graph API's picture edge
            // answers with a redirect to the image unless redirect=false is given. An id without a
            // stored picture gets default.jpg here, not an error.
            ex.reply(200, "image/jpeg", Files.readAllBytes(picture));
        } else if (edge.equals("family") || edge.equals("friends")) {
            if (person != me) {
                graphError(ex, "Only the signed-in user's " + edge + " are played here");
                return;
            }
            reply.put("data", graph.get(edge));
            sendJson(ex, 200, reply);
        } else if (edge.isEmpty()) {
            reply.putAll(person);
            if (person != me) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("url", "https://graph.facebook.com/" + id + "/picture?type=large");
                reply.put("picture", Map.of("data", data));
            }
            sendJson(ex, 200, reply);
        } else {
            graphError(ex, "Unknown path components: /" + edge);
        }
    }

    private static void graphError(Exchange ex, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("type", "GraphMethodException");
        error.put("code", 100L);
        sendJson(ex, 400, Map.of("error", error));
    }

    private static void sendJson(Exchange ex, int status, Map<String, Object> reply) {
        ex.reply(status, "application/json; charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----------------------------------------------------------------------------------------

    private static Map<String, String> query(String raw) {
        Map<String, String> args = new LinkedHashMap<>();
        if (raw == null)
            return args;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                args.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                args.put(name, value);
            }
        }
        return args;
    }

    /** %XX decoding of a URL path as UTF-8 ('+' stays '+'); a malformed escape is kept as it is. */
    private static String percentDecode(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (int k = 0; k < bytes.length; k++) {
            if (bytes[k] == '%' && k + 2 < bytes.length
                    && Character.digit(bytes[k + 1], 16) >= 0 && Character.digit(bytes[k + 2], 16) >= 0) {
                out.write(Character.digit(bytes[k + 1], 16) * 16 + Character.digit(bytes[k + 2], 16));
                k += 2;
            } else {
                out.write(bytes[k]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".json"))
            return "application/json";
        if (lower.endsWith(".ged") || lower.endsWith(".txt"))
            return "text/plain; charset=UTF-8";
        return "application/octet-stream";
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }
}
