package kd.isc.iscx.platform.core.res;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * Records saved the way the host and a user would save them, for the tests of both modules.
 */
public final class Fixture {
	/** The seeded root catalogs. */
	public static final long MODULE_ROOT = 1001, SOLUTION_ROOT = 1002, COMMON_ROOT = 1003;

	private static final AtomicInteger SEQ = new AtomicInteger();

	/** A number no other test uses, e.g. "q_12". */
	public static String unique(String prefix) {
		return prefix + "_" + SEQ.incrementAndGet();
	}

	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** A reference to a resource as the editors write it. */
	public static Map<String, Object> ref(long id) {
		return map("$ref", true, "type", "iscx_resource", "id", id);
	}

	public static Map<String, Object> field(String name, String type, boolean pk) {
		return map("name", name, "label", name + "_label", "data_type", type, "is_pk", pk);
	}

	@SafeVarargs
	public static Map<String, Object> model(Map<String, Object>... fields) {
		return map("fields", Arrays.asList(fields));
	}

	/** Saves a new record of the entity with the given values and returns its id. */
	public static long save(String entity, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		ConnectorUtil.save(o);
		return (Long) o.getPkValue();
	}

	/** A resource in the common root catalog, developed by the current tenant. */
	public static long resource(String type, String number, Map<String, Object> details) {
		return save("iscx_resource", "number", number, "name", number, "type", type, "catalog", COMMON_ROOT, "scope",
				COMMON_ROOT, "details_tag", Json.toString(details), "version", 1, "is_valid", true, "dev_tenant",
				RequestContext.get().getTenantId());
	}

	/** A connection to an in-memory source database whose identifiers keep their case. */
	public static Connection source(String db) throws SQLException {
		return DriverManager.getConnection(url(db), "sa", "");
	}

	public static void execute(Connection cn, String... statements) throws SQLException {
		try (Statement st = cn.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		}
	}

	/** A connector over a db link to the source database. */
	public static long connector(String db) {
		long link = save("isc_database_link", "number", unique("link"), "name", db, "database_type", "H2", "url",
				url(db), "user", "sa", "password", "");
		return save("iscx_connector", "number", unique("conn"), "name", db, "connection", link);
	}

	private static String url(String db) {
		return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";
	}
}
