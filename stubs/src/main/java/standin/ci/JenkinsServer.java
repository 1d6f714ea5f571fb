// Stands in for a Jenkins server: crumb issuer, job check, build trigger, queue item, build state and artifacts.
package standin.ci;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/** Jenkins' JSON API as the plug-in calls it; a build trigger must carry the crumb header. */
public class JenkinsServer extends CiServer {
    private static final Pattern BUILD = Pattern.compile("/job/(.+)/(\\d+)/(api/json|artifact/(.+))");
    private static final Pattern JOB = Pattern.compile("/job/(.+)/(api/json|build)");
    private static final Pattern QUEUE = Pattern.compile("/queue/item/(\\d+)/api/json");

    private final String crumb = UUID.randomUUID().toString();

    public JenkinsServer(String userName, String password) throws IOException {
        super(userName, password);
    }

    @Override
    protected void answer(HttpExchange exchange, String method, String path) throws IOException {
        Matcher m;
        if (path.equals("/api/json")) {
            // The job list is always empty here, unlike Jenkins, which lists its jobs.
            send(exchange, 200, "application/json", "{\"mode\":\"NORMAL\",\"jobs\":[]}");
        } else if (path.equals("/crumbIssuer/api/json")) {
            send(exchange, 200, "application/json", "{\"crumbRequestField\":\"Jenkins-Crumb\",\"crumb\":" + quote(crumb) + "}");
        } else if ((m = QUEUE.matcher(path)).matches()) {
            Build build = build(Integer.parseInt(m.group(1)));
            if (build == null) {
                send(exchange, 404, "text/plain", "No queue item");
            } else {
                // A queue item reports its build as executable at once, with the same number,
                // whereas a Jenkins queue item may still be waiting with no executable and has an
                // id apart from the build number.
                send(exchange, 200, "application/json", "{\"blocked\":false,\"executable\":{\"number\":" + build.number
                        + ",\"url\":" + quote(buildUrl(build)) + "}}");
            }
        } else if ((m = BUILD.matcher(path)).matches() && build(Integer.parseInt(m.group(2))) != null
                && build(Integer.parseInt(m.group(2))).jobKey.equals(m.group(1))) {
            Build build = build(Integer.parseInt(m.group(2)));
            if (m.group(4) != null) {
                sendFile(exchange, jobs.get(build.jobKey), m.group(4));
            } else {
                send(exchange, 200, "application/json", state(build));
            }
        } else if ((m = JOB.matcher(path)).matches() && jobs.containsKey(m.group(1))) {
            if (m.group(2).equals("api/json")) {
                send(exchange, 200, "application/json", "{\"name\":" + quote(m.group(1)) + "}");
            } else if (!"POST".equals(method) || !crumb.equals(exchange.getRequestHeaders().getFirst("Jenkins-Crumb"))) {
                send(exchange, 403, "text/plain", "No valid crumb was included in the request");
            } else {
                // Build numbers here count across all jobs, while Jenkins numbers each job's
                // builds on their own.
                Build build = trigger(m.group(1));
                exchange.getResponseHeaders().set("Location", url() + "/queue/item/" + build.number + "/");
                send(exchange, 201, "text/plain", "");
            }
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private String buildUrl(Build build) {
        // as Jenkins does, the job path is URL-encoded
        String job = URLEncoder.encode(build.jobKey, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
        return url() + "/job/" + job + "/" + build.number + "/";
    }

    private String state(Build build) {
        if (build.poll()) {
            return "{\"building\":true,\"number\":" + build.number + ",\"url\":" + quote(buildUrl(build)) + "}";
        }
        Job job = jobs.get(build.jobKey);
        StringBuilder artifacts = new StringBuilder();
        for (String relativePath : artifacts(job)) {
            artifacts.append(artifacts.length() == 0 ? "" : ",").append("{\"relativePath\":").append(quote(relativePath)).append('}');
        }
        return "{\"building\":false,\"number\":" + build.number + ",\"result\":" + quote(job.success ? "SUCCESS" : "FAILURE")
                + ",\"url\":" + quote(buildUrl(build)) + ",\"artifacts\":[" + artifacts + "]}";
    }
}
