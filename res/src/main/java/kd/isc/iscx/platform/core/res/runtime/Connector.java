package kd.isc.iscx.platform.core.res.runtime;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;

/**
 * A connector record (iscx_connector): a named link to an external system's database link.
 */
public final class Connector {
	static {
		CacheableObjectManager.register(Connector.class, Connector::new);
	}

	private final long id;
	private final long dbLink;

	private Connector(long id) {
		this.id = id;
		this.dbLink = BusinessDataServiceHelper.loadSingle(id, "iscx_connector").getLong("connection_id");
	}

	public static Connector get(long id) {
		return CacheableObjectManager.get(Connector.class, id);
	}

	public long getId() {
		return id;
	}

	public long getDbLink() {
		return dbLink;
	}

	/**
	 * A new connection on every call; the caller closes it.
	 */
	public ConnectionWrapper getConnection() {
		return ConnectorUtil.getConnection(dbLink);
	}
}
