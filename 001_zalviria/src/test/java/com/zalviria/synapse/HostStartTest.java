package com.zalviria.synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class HostStartTest extends HostTestCase {
    @Test
    public void issuePageShowsTheSeedIssue() throws Exception {
        HttpResponse<String> page = get("/browse/SYN-1");
        assertEquals(page.body(), 200, page.statusCode());
        assertTrue(page.body().contains("SYN-1"));
    }
}
