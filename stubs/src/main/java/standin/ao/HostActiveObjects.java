// Stands in for the host's ActiveObjects service: the activeobjects library's EntityManager on H2.
package standin.ao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

public class HostActiveObjects implements ActiveObjects {
    /** The host prefixes each plug-in's tables with AO_ and six characters of the plug-in key's hash. */
    public static final String TABLE_PREFIX = "AO_5F1E2D_";

    private final EntityManager entityManager;
    private final List<ModelVersion> upgradesRun = new ArrayList<>();

    public HostActiveObjects(String jdbcUrl) {
        // Table names take the fixed TABLE_PREFIX whatever the plug-in key, whereas the host
        // derives the prefix from each key.
        this.entityManager = EntityManagerBuilder.url(jdbcUrl).username("sa").password("").none()
                .tableNameConverter(new AtlassianTableNameConverter(s -> TABLE_PREFIX + s))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .build();
    }

    public Connection getConnection() throws SQLException {
        return entityManager.getProvider().getConnection();
    }

    /**
     * Runs, in model-version order, each upgrade task newer than the stored model version, recording each
     * version as it completes, then migrates the current entities.
     */
    @SafeVarargs
    public final void upgrade(String pluginKey, List<ActiveObjectsUpgradeTask> tasks, Class<? extends RawEntity<?>>... entities) {
        // Upgrades run only when this method is called, unlike the host, which runs a plug-in's
        // upgrade tasks itself when the plug-in starts.
        List<ActiveObjectsUpgradeTask> ordered = new ArrayList<>(tasks);
        ordered.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        ModelVersion current = readModelVersion(pluginKey);
        for (ActiveObjectsUpgradeTask task : ordered) {
            if (task.getModelVersion().compareTo(current) > 0) {
                task.upgrade(current, this);
                current = task.getModelVersion();
                writeModelVersion(pluginKey, current);
                upgradesRun.add(current);
            }
        }
        migrate(entities);
    }

    /** The model versions of the upgrade tasks this start ran, in order. */
    public List<ModelVersion> getUpgradesRun() {
        return upgradesRun;
    }

    /** The plug-in's model version stored in the database ("0" before any upgrade). */
    public ModelVersion readModelVersion(String pluginKey) {
        try (Connection c = getConnection()) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE IF NOT EXISTS AO_MODEL_VERSION (PLUGIN_KEY VARCHAR(255) PRIMARY KEY, VERSION VARCHAR(32))");
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT VERSION FROM AO_MODEL_VERSION WHERE PLUGIN_KEY = ?")) {
                ps.setString(1, pluginKey);
                try (ResultSet rs = ps.executeQuery()) {
                    return ModelVersion.valueOf(rs.next() ? rs.getString(1) : "0");
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeModelVersion(String pluginKey, ModelVersion version) {
        try (Connection c = getConnection();
             PreparedStatement ps = c.prepareStatement("MERGE INTO AO_MODEL_VERSION (PLUGIN_KEY, VERSION) KEY (PLUGIN_KEY) VALUES (?, ?)")) {
            ps.setString(1, pluginKey);
            ps.setString(2, version.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    /**
     * Turns each SQLException into an IllegalStateException with the same message; the host's
     * ActiveObjects wraps SQL failures in its own ActiveObjectsSqlException instead, so code that
     * catches that type will not catch these.
     */
    private static <T> T sql(SqlCall<T> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        sql(() -> {
            entityManager.migrate(entities);
            return null;
        });
    }

    @Override
    public void flushAll() {
        entityManager.flushAll();
    }

    @Override
    @SafeVarargs
    public final <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
        return sql(() -> entityManager.get(type, keys));
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return sql(() -> entityManager.get(type, key));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        return sql(() -> entityManager.create(type, params));
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        return sql(() -> entityManager.create(type, params));
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        sql(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return sql(() -> entityManager.find(type));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return sql(() -> entityManager.find(type, criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return sql(() -> entityManager.find(type, query));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return sql(() -> entityManager.count(type));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return sql(() -> entityManager.count(type, criteria, parameters));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return sql(() -> entityManager.count(type, query));
    }
}
