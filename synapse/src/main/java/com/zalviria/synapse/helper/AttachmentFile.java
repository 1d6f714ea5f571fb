package com.zalviria.synapse.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file to attach to a test run or run step: its name, its MIME type and its content, given
 * either as an uploaded file or as a stream (an artifact fetched from a CI server).
 */
public class AttachmentFile {

	private final String name;
	private final String mimeType;
	private final File file;
	private final InputStream inputStream;

	public AttachmentFile(String name, String mimeType, File file) {
		this.name = name;
		this.mimeType = mimeType;
		this.file = file;
		this.inputStream = null;
	}

	public AttachmentFile(String name, String mimeType, InputStream inputStream) {
		this.name = name;
		this.mimeType = mimeType;
		this.file = null;
		this.inputStream = inputStream;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The content: a new stream on the file, or the stream given. The caller closes it.
	 */
	public InputStream getContent() throws IOException {
		if (file != null) {
			return new FileInputStream(file);
		}
		if (inputStream == null) {
			throw new IOException("Attachment " + name + " has no content");
		}
		return inputStream;
	}

	@Override
	public String toString() {
		return "AttachmentFile [name=" + name + ", mimeType=" + mimeType + "]";
	}
}
