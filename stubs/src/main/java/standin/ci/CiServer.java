// Stands in for a CI server (Jenkins, Bamboo) that the plug-in triggers builds on: its HTTP side on 127.0.0.1.
package standin.ci;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs (plans) by key, each with the folder whose files a build of it publishes as artifacts, its
 * outcome and how many state polls a build stays running. Every call must carry the Basic credentials
 * the server was started with (else 401). Subclasses answer the API of one kind of server.
 */
public abstract class CiServer {

    /** A job: its result files, whether its builds succeed, how many state polls a build reports running. */
    public static class Job {
        final File results;
        final boolean success;
        final int runningPolls;

        Job(File results, boolean success, int runningPolls) {
            this.results = results;
            this.success = success;
            this.runningPolls = runningPolls;
        }
    }

    /** A triggered build. */
    public static class Build {
        public final String jobKey;
        public final int number;
        int pollsLeft;

        Build(String jobKey, int number, int pollsLeft) {
            this.jobKey = jobKey;
            this.number = number;
            this.pollsLeft = pollsLeft;
        }

        /** Running while polls are left; each poll uses one. */
        boolean poll() {
            return pollsLeft-- > 0;
        }
    }

    protected final Map<String, Job> jobs = new ConcurrentHashMap<>();
    protected final List<Build> builds = new ArrayList<>();
    private final HttpServer server;
    private final String authorization;

    protected CiServer(String userName, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Runs a stand-in beside the host: jenkins|bamboo user password jobKey resultFolder; prints the URL to configure. */
    public static void main(String[] args) throws IOException {
        CiServer server = "bamboo".equalsIgnoreCase(args[0]) ? new BambooServer(args[1], args[2]) : new JenkinsServer(args[1], args[2]);
        server.addJob(args[3], new File(args[4]), true, 1);
        System.out.println(server.url());
    }

    /** The base URL a user configures for this server. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void addJob(String key, File results, boolean success, int runningPolls) {
        jobs.put(key, new Job(results, success, runningPolls));
    }

    public synchronized List<Build> builds() {
        return new ArrayList<>(builds);
    }

    protected synchronized Build trigger(String key) {
        Build build = new Build(key, builds.size() + 1, jobs.get(key).runningPolls);
        builds.add(build);
        return build;
    }

    protected synchronized Build build(int number) {
        return number > 0 && number <= builds.size() ? builds.get(number - 1) : null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "text/plain", "Unauthorized");
                return;
            }
            // decoded path, repeated slashes folded (the plug-in joins URLs that end in '/' with "/...")
            String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            answer(exchange, exchange.getRequestMethod(), path);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Answers one authorised call; path is decoded. */
    protected abstract void answer(HttpExchange exchange, String method, String path) throws IOException;

    /** Relative paths ('/'-separated) of the files under a job's result folder. */
    protected static List<String> artifacts(Job job) {
        List<String> paths = new ArrayList<>();
        collect(job.results, "", paths);
        return paths;
    }

    private static void collect(File dir, String prefix, List<String> paths) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, prefix + f.getName() + "/", paths);
            } else {
                paths.add(prefix + f.getName());
            }
        }
    }

    /** Serves a result file; XML as application/xml. */
    protected static void sendFile(HttpExchange exchange, Job job, String relativePath) throws IOException {
        File file = new File(job.results, relativePath);
        if (relativePath.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String type = file.getName().toLowerCase().endsWith(".xml") ? "application/xml" : "text/plain";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    protected static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    protected static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
