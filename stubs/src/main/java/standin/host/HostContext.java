// Stands in for the host's service registry: what each group of in-memory host services registers itself into.
package standin.host;

import java.io.File;

public interface HostContext {
    /** Makes a host service available through ComponentAccessor and for injection into the plug-in. */
    <T> void register(Class<T> type, T service);

    /** A host service registered earlier. */
    <T> T get(Class<T> type);

    /** The folder the host keeps its files in (attachments, mail outbox, database); never null. */
    File home();

    /** The JDBC URL of the host's database (the same H2 database ActiveObjects uses). */
    String jdbcUrl();
}
