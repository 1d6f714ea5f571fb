// Stands in for a Bamboo server: server info, plan check, queueing a build, build result state and artifact folders.
package standin.ci;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

/**
 * Bamboo's REST API as the plug-in calls it. A build publishes its job's result folder as one shared
 * artifact, served as an HTML listing of its files.
 */
public class BambooServer extends CiServer {
    private static final String REST = "/rest/api/latest/";
    private static final Pattern ARTIFACT = Pattern.compile("/browse/(.+)-(\\d+)/artifact/shared/Results(/(.*))?");

    public BambooServer(String userName, String password) throws IOException {
        super(userName, password);
    }

    @Override
    protected void answer(HttpExchange exchange, String method, String path) throws IOException {
        Matcher m;
        // Always answers a fixed version and RUNNING state, unlike a real Bamboo server, which
        // reports its own.
        if (path.equals(REST + "info")) {
            send(exchange, 200, "application/json", "{\"version\":\"stand-in\",\"state\":\"RUNNING\"}");
        } else if (path.startsWith(REST + "queue/") && "POST".equals(method) && jobs.containsKey(path.substring(REST.length() + 6))) {
            Build build = trigger(path.substring(REST.length() + 6));
            send(exchange, 200, "application/json", "{\"planKey\":" + quote(build.jobKey) + ",\"buildNumber\":" + build.number
                    + ",\"buildResultKey\":" + quote(resultKey(build)) + ",\"link\":{\"href\":" + quote(resultUrl(build)) + ",\"rel\":\"self\"}}");
        } else if (path.startsWith(REST + "result/")) {
            String key = path.substring(REST.length() + 7);
            Build build = buildOf(key);
            if (build != null) {
                send(exchange, 200, "application/json", state(build));
            } else if (jobs.containsKey(key)) {
                // A known plan key that names no build gets an empty list here, even after builds
                // ran, while Bamboo lists the plan's results.
                send(exchange, 200, "application/json", "{\"results\":{\"size\":0,\"result\":[]}}");
            } else {
                send(exchange, 404, "application/json", "{\"message\":\"Result " + key + " not found\"}");
            }
        } else if ((m = ARTIFACT.matcher(path)).matches() && buildOf(m.group(1) + "-" + m.group(2)) != null) {
            Job job = jobs.get(buildOf(m.group(1) + "-" + m.group(2)).jobKey);
            if (m.group(4) == null || m.group(4).isEmpty()) {
                StringBuilder html = new StringBuilder("<html><body><ul>");
                for (String file : artifacts(job)) {
                    html.append("<li><a href=\"").append(file).append("\">").append(file).append("</a></li>");
                }
                send(exchange, 200, "text/html", html.append("</ul></body></html>").toString());
            } else {
                sendFile(exchange, job, m.group(4));
            }
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private Build buildOf(String resultKey) {
        int dash = resultKey.lastIndexOf('-');
        if (dash < 0 || !resultKey.substring(dash + 1).matches("\\d+")) {
            return null;
        }
        Build build = build(Integer.parseInt(resultKey.substring(dash + 1)));
        return build != null && build.jobKey.equals(resultKey.substring(0, dash)) ? build : null;
    }

    private static String resultKey(Build build) {
        return build.jobKey + "-" + build.number;
    }

    private String resultUrl(Build build) {
        return url() + REST + "result/" + resultKey(build);
    }

    private String state(Build build) {
        // Each state request uses one poll, so a build reads InProgress for a set number of
        // requests rather than until real work ends.
        if (build.poll()) {
            return "{\"key\":" + quote(resultKey(build)) + ",\"lifeCycleState\":\"InProgress\",\"finished\":false,\"successful\":false}";
        }
        boolean success = jobs.get(build.jobKey).success;
        String artifact = url() + "/browse/" + resultKey(build) + "/artifact/shared/Results/";
        return "{\"key\":" + quote(resultKey(build)) + ",\"lifeCycleState\":\"Finished\",\"finished\":true,\"successful\":" + success
                + ",\"artifacts\":{\"size\":1,\"artifact\":[{\"name\":\"Results\",\"shared\":true,\"link\":{\"href\":" + quote(artifact)
                + ",\"rel\":\"link\"}}]}}";
    }
}
