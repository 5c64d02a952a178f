package com.quarolin.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A stand-in for the agency's servers, for runs and tests (not the agency's code). It serves the
 * JSON API the app speaks (one POST endpoint, JSON or multipart; see shared/api.md) and the files
 * its answers link to, on 127.0.0.1, and runs the FTP server the app uploads to (Apache FtpServer;
 * its users are the API's accounts: user name = ClientId, password = login password). Categories
 * and model-release lists come from stubs/standin-data.json. State is kept in memory and in a temp
 * folder that stop() removes. What the agency's staff and buyers do are methods of agency().
 *
 * <pre>
 * StandInServers s = StandInServers.start();        // any free ports
 * s.agency().createAccount("photographer1", "secret1", "p1@example.com");
 * System.setProperty("quarolin.api.url", s.apiUrl());
 * ... s.agency().approve(imageId); ...
 * s.stop();
 * </pre>
 */
public class StandInServers {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Path DATA_FILE = Paths.get("stubs", "standin-data.json");

    private final Path root;
    private final Agency agency;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private FtpServer ftp;
    private int ftpPort;

    public static StandInServers start() throws IOException, FtpException {
        return start(0, 0);
    }

    /** Port 0 picks a free port. */
    public static StandInServers start(int apiPort, int ftpPort) throws IOException, FtpException {
        return new StandInServers(apiPort, ftpPort);
    }

    /** For runs: java ... com.quarolin.standin.StandInServers [apiPort [ftpPort]] (defaults 8080 and 21). */
    public static void main(String[] args) throws Exception {
        StandInServers s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 21);
        System.out.println("API " + s.apiUrl() + ", FTP 127.0.0.1:" + s.ftpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    private StandInServers(int apiPort, int ftpPort) throws IOException, FtpException {
        root = Files.createTempDirectory("standin");
        agency = new Agency(root, DATA_FILE);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        http.createContext("/api/", this::api);
        http.createContext("/files/", this::files);
        http.setExecutor(executor);
        http.start();
        agency.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        startFtp(ftpPort);
    }

    public Agency agency() {
        return agency;
    }

    /** The API endpoint, also what Authenticate answers as APIUrl. */
    public String apiUrl() {
        return agency.baseUrl + "api/";
    }

    public int ftpPort() {
        return ftpPort;
    }

    public void stop() {
        if (ftp != null) ftp.stop();
        http.stop(0);
        executor.shutdownNow();
        try (Stream<Path> files = Files.walk(root)) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- HTTP ----

    private void api(HttpExchange x) throws IOException {
        try {
            if (!"POST".equals(x.getRequestMethod())) {
                send(x, 405, new byte[0], "text/plain");
                return;
            }
            byte[] body = x.getRequestBody().readAllBytes();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            Agency.Part file = null;
            String request;
            if (type.toLowerCase().startsWith("multipart/")) {
                Map<String, Agency.Part> parts = multipart(body, type);
                Agency.Part part = parts.remove("Request");
                request = part == null ? "" : new String(part.content, StandardCharsets.UTF_8);
                file = parts.isEmpty() ? null : parts.values().iterator().next();
            } else {
                request = new String(body, StandardCharsets.UTF_8);
            }
            JsonObject answer;
            try {
                JsonElement requests = JsonParser.parseString(request).getAsJsonObject().get("APIRequests");
                answer = agency.answer(requests.getAsJsonArray(), file);
            } catch (RuntimeException e) {
                answer = Agency.obj("Status", "Error", "ErrorCode", 100, "ErrorMessage", "Malformed request.");
            }
            send(x, 200, GSON.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(x, 500, new byte[0], "text/plain");
        }
    }

    /** GET /files/{kind}/{id}.{ext} */
    private void files(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().split("/");
        Path file = null;
        if ("GET".equals(x.getRequestMethod()) && path.length == 4) {
            file = agency.file(path[2], path[3].replaceFirst("\\..*$", ""));
        }
        if (file == null || !Files.isRegularFile(file)) {
            send(x, 404, new byte[0], "text/plain");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        send(x, 200, Files.readAllBytes(file), type == null ? "application/octet-stream" : type);
    }

    private static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    static Map<String, Agency.Part> multipart(byte[] body, String contentType) {
        Map<String, Agency.Part> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return parts;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, new Agency.Part(name, attribute(headers, "filename"),
                        Arrays.copyOfRange(body, headersEnd + 4, next - 2)));
            }
            at = next;
        }
        return parts;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- FTP ----

    private void startFtp(int port) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setAnonymousLoginEnabled(false);
        factory.setConnectionConfig(connections.createConnectionConfig());
        NativeFileSystemFactory fileSystem = new NativeFileSystemFactory();
        fileSystem.setCreateHome(true);
        factory.setFileSystem(fileSystem);
        factory.setUserManager(new Users());
        factory.setFtplets(new HashMap<>(Map.of("uploads", new UploadWatch())));
        ftp = factory.createServer();
        ftp.start();
        ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();
    }

    /** FTP users are the agency's accounts, looked up when they log in. */
    private class Users implements UserManager {
        @Override
        public User getUserByName(String name) {
            Agency.Account a = agency.accountByClientId(name);
            if (a == null) return null;
            BaseUser user = new BaseUser();
            user.setName(a.clientId);
            user.setPassword(a.password);
            user.setHomeDirectory(agency.ftpHome(a).toString());
            user.setEnabled(true);
            user.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0),
                    new TransferRatePermission(0, 0)));
            return user;
        }

        @Override
        public String[] getAllUserNames() {
            return agency.clientIds().toArray(new String[0]);
        }

        @Override
        public void delete(String name) throws FtpException {
            throw new FtpException("Accounts are managed by the API");
        }

        @Override
        public void save(User user) throws FtpException {
            throw new FtpException("Accounts are managed by the API");
        }

        @Override
        public boolean doesExist(String name) {
            return agency.accountByClientId(name) != null;
        }

        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            if (authentication instanceof UsernamePasswordAuthentication) {
                UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
                User user = getUserByName(login.getUsername());
                if (user != null && user.getPassword().equals(login.getPassword())) return user;
            }
            throw new AuthenticationFailedException("Authentication failed");
        }

        @Override
        public String getAdminName() {
            return null;
        }

        @Override
        public boolean isAdmin(String name) {
            return false;
        }
    }

    /** Marks files while they are being stored, so GetUploadedFileInfo answers 1601 meanwhile. */
    private class UploadWatch extends DefaultFtplet {
        @Override
        public FtpletResult onUploadStart(FtpSession session, FtpRequest request) {
            agency.uploading(session.getUser().getName(), Paths.get(request.getArgument()).getFileName().toString(), 1);
            return FtpletResult.DEFAULT;
        }

        @Override
        public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
            agency.uploading(session.getUser().getName(), Paths.get(request.getArgument()).getFileName().toString(), -1);
            return FtpletResult.DEFAULT;
        }
    }
}
