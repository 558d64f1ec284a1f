/*
 * Base for reader resources that fetch data from a source system for a given key and data map.
 * Like the query base, the constructor resolves the input and output models by id from the
 * resource cache. Unlike the query base, it has no timestamp field and reports false from
 * isFiberTerminal. build attaches a DataReadApplication bound to the "$src" connector declared by
 * requiredConnectors. Subclasses implement doRead.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.DataReadApplication;

public abstract class AbstractDataReader extends Resource implements DataHandler {
	private AbstractDataModel input;
	private AbstractDataModel output;

	protected AbstractDataReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// Both "input" and "output" must be present as maps with an "id". A missing entry fails
		// with a NullPointerException, and a resource that is not a data model fails the cast.
		Map<String, Object> input = (Map<String, Object>) details.get("input");
		this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(input.get("id")));
		Map<String, Object> output = (Map<String, Object>) details.get("output");
		this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(output.get("id")));
	}

	@Override
	public final AbstractDataModel getInput() {
		return this.input;
	}

	@Override
	public final AbstractDataModel getOutput() {
		return this.output;
	}

	@Override
	public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
		// The "$src" key must match the name in requiredConnectors; if that entry is absent, null
		// is passed to the application.
		Connector connector = connectors.get("$src");
		node.biz(new DataReadApplication(connector, this));
	}

	@Override
	public final boolean isFiberTerminal() {
		return false;
	}

	@Override
	public final List<SystemInfo> requiredConnectors() {
		return D.asList(new SystemInfo("$src", getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataReader_0", "isc-iscx-platform-core")));
	}

	/**
	 * 调用该方法，从来源系统读取数据。
	 * 
	 * @param exec
	 *            流程执行
	 * @param src
	 *            来源系统连接
	 */
	public abstract void doRead(Execution exec, ConnectionWrapper src, Map<String, Object> key, Map<String, Object> data);
}
