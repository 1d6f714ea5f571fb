package com.zalviria.synapse.helper;

import com.atlassian.jira.component.ComponentAccessor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * Keeps the content of test run attachments as files in the host's attachment folder, under
 * synapse/testrun/, one file a row named after the attachment row id.
 */
public class AttachmentHelper {

	private static final Logger log = Logger.getLogger(AttachmentHelper.class);
	private static final String ATTACHMENT_FOLDER = "synapse" + File.separator + "testrun";

	/**
	 * Writes the attachment's content to the file of the given row id, replacing any file there.
	 */
	public void createAttachment(Integer attachmentId, AttachmentFile attachmentFile) {
		File target = getFile(attachmentId);
		log.debug("Storing attachment " + attachmentFile + " at " + target);
		try {
			Files.createDirectories(target.getParentFile().toPath());
			try (InputStream in = attachmentFile.getContent()) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			log.error("Unable to store attachment " + attachmentId + ": " + e.getMessage());
			log.debug(e.getMessage(), e);
			throw new UncheckedIOException("Unable to store attachment " + attachmentId, e);
		}
	}

	/**
	 * A buffered stream on the stored content; the caller closes it.
	 */
	public BufferedInputStream getFileContent(Integer attachmentId) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(getFile(attachmentId)));
	}

	/**
	 * Deletes the stored content; a missing file is only logged.
	 */
	public boolean removeFile(Integer attachmentId) {
		File file = getFile(attachmentId);
		boolean removed = file.delete();
		if (!removed) {
			log.warn("Attachment file not removed: " + file);
		}
		return removed;
	}

	private File getFile(Integer attachmentId) {
		String root = ComponentAccessor.getAttachmentPathManager().getAttachmentPath();
		return new File(new File(root, ATTACHMENT_FOLDER), String.valueOf(attachmentId));
	}
}
