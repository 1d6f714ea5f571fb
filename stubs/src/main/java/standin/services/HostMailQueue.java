// Stands in for the host's mail queue: each e-mail is written as a text file into the outbox folder.
package standin.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import com.atlassian.jira.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;

public class HostMailQueue implements MailQueue {
    private final File outbox;
    private final String from;
    private final AtomicLong sequence = new AtomicLong(1);

    public HostMailQueue(File outbox, String from) {
        this.outbox = outbox;
        this.from = from;
    }

    public File getOutbox() {
        return outbox;
    }

    @Override
    public void addItem(SingleMailQueueItem item) {
        Email email = item.getEmail();
        String text = "To: " + email.getTo() + "\n"
                + "From: " + from + "\n"
                + "Subject: " + nullToEmpty(email.getSubject()) + "\n"
                + "Content-Type: " + email.getMimeType() + "\n"
                + "\n"
                + nullToEmpty(email.getBody());
        try {
            outbox.mkdirs();
            File file = new File(outbox, String.format("mail-%d-%04d.txt", System.currentTimeMillis(), sequence.getAndIncrement()));
            // The file is written at once on the caller's thread instead of being queued for a
            // later send. A write failure therefore reaches the caller as an
            // IllegalStateException.
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write to the outbox " + outbox, e);
        }
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
