/*
 * Streams a stored test run attachment back to the client as a download, selected by the
 * attachmentId request parameter. GET and POST share doService. It looks up the attachment
 * metadata through TestRunService, reads the file content through AttachmentHelper, and copies it
 * byte by byte to the response with the stored MIME type and file name.
 */
package com.zalviria.synapse.web.servlet;

import com.zalviria.synapse.bean.TestRunAttachmentOutputBean;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.helper.AttachmentHelper;
import com.zalviria.synapse.service.TestRunService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class TestRunAttachmentDownloadServlet extends HttpServlet {
    private static final long serialVersionUID = -506501519473833989L;
    private static final Logger log = Logger.getLogger(TestRunAttachmentDownloadServlet.class);

    private final TestRunService trService;

    public TestRunAttachmentDownloadServlet(final TestRunService trService) {
        this.trService = trService;
    }
    
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        doService(req, resp);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        doService(req, resp);
    }

    private void doService(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        final String attachmentId = req.getParameter("attachmentId");
        log.debug("Exporting test run attachment with Id:" + attachmentId);
        // A missing or non-numeric id produces no output and no error status. isNumber also
        // accepts forms such as 1.5, which then fail the Integer conversion and end in the 400
        // response below.
        if (attachmentId != null && NumberUtils.isNumber(attachmentId)) {
            try {
                final TestRunAttachmentOutputBean attachmentBean = trService.getTestRunAttachment(new Integer(attachmentId));
                final AttachmentHelper attachmentHelper = new AttachmentHelper();
                final BufferedInputStream inputStream = attachmentHelper.getFileContent(attachmentBean.getID());
                resp.setContentType(attachmentBean.getMimeType());
                // The name is URL-encoded for both the plain filename and the UTF-8 filename*
                // form, so a file called my report.pdf is sent as my+report.pdf in each.
                resp.setHeader("Content-Disposition", "attachment; filename=\"" +
                        URLEncoder.encode(attachmentBean.getFileName(), "UTF-8") + "\";filename*=UTF-8''" +
                        URLEncoder.encode(attachmentBean.getFileName(), "UTF-8"));
                int inputData;
                try {
                    while((inputData = inputStream.read()) != -1){   //Read bytes until the end
                        resp.getOutputStream().write(inputData);
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                log.debug("Successfully downloaded file:" + attachmentBean.getFileName());
            } catch (NumberFormatException | InvalidDataException e) {
                log.debug(e.getMessage(), e);
                log.error(e.getMessage());
                // sendError is skipped once the response is committed, because the status and
                // headers can no longer change by then.
                if (!resp.isCommitted()) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid attachment");
                }
            }
        }
    }
}
