// Stands in for the issue-tracker host's start: loads the plug-in and serves it on 127.0.0.1.
// Settings (system properties): host.port (default 2990), host.home (default ./data).
package standin.host;

import java.io.File;

public final class HostServer {
    private HostServer() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("host.port", 2990);
        Host host = new Host(new File(System.getProperty("host.home", "data")), false);
        host.serve(port);
        System.out.println("Host started on http://127.0.0.1:" + port + "/");
    }
}
