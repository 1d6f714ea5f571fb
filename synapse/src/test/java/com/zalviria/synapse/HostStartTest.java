/*
 * Checks that the host serves issue pages, both under load and one by one. Sixteen requests for
 * SYN-3 run at once on eight threads and must all return 200, and then SYN-1's page must show its
 * key.
 */
package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class HostStartTest extends HostTestCase {
    @Test
    public void issuePageShowsTheSeedIssue() throws Exception {
        // pages asked for at once all render
        ExecutorService users = Executors.newFixedThreadPool(8);
        // invokeAll waits until every request has finished before the loop reads the results.
        for (Future<HttpResponse<String>> parallel : users.invokeAll(Collections.nCopies(16, (Callable<HttpResponse<String>>) () -> get("/browse/SYN-3")))) {
            // get() rethrows any exception a request threw, so one failed request fails the test.
            assertEquals(parallel.get().body(), 200, parallel.get().statusCode());
        }
        users.shutdown();
        HttpResponse<String> page = get("/browse/SYN-1");
        assertEquals(page.body(), 200, page.statusCode());
        assertTrue(page.body().contains("SYN-1"));
    }
}
