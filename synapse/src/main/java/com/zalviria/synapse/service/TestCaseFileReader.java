package com.zalviria.synapse.service;

import com.zalviria.synapse.bean.ImportResponseBean;

import java.io.File;
import java.io.IOException;

/**
 * Validates and reads test case import files.
 */
public interface TestCaseFileReader {

    /**
     * Both methods throw IOException, so an unreadable file surfaces to the caller.
     */
    boolean validateFile(File file) throws IOException;

    ImportResponseBean readFileContent(File file) throws IOException;
}
