/*
 * Base for mapping steps that turn records of one data model into another. The constructor reads
 * the input and output model ids, rejects equal ids, and loads both models from the cache. The
 * flow build looks up the "$src" and "$tar" connectors and passes them to the subclass's build.
 * requiredConnectors declares those same two keys, each scoped to its model.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;

public abstract class AbstractDataMapping extends Resource implements DataHandler {
	private AbstractDataModel input;
	private AbstractDataModel output;

	protected AbstractDataMapping(long id, String number, String name, ResourceType resourceType,
			Map<String, Object> details) {
		super(id, number, name, resourceType, details);

		// Both ids come from nested "input" and "output" maps in the details.
		long input = D.l(ResourceUtil.getValue(details, "input", "id"));
		long output = D.l(ResourceUtil.getValue(details, "output", "id"));
		// Ids are compared before anything loads, so a mapping that reads and writes one model
		// fails at once and names its resource number.
		if (input == output) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString(
					"数据映射的输入/输出不能相同，该资源的编码是：%s。", "AbstractDataMapping_3", "isc-iscx-platform-core", new Object[0]),
					number));
		}

		this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, input);
		this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, output);
	}

	public final AbstractDataModel getInput() {
		return input;
	}

	@Override
	public final AbstractDataModel getOutput() {
		return output;
	}

	@Override
	public final boolean isFiberTerminal() {
		return false;
	}

	/**
	 * The "$src" connector is scoped to the input model and "$tar" to the output model; these keys
	 * must match the lookups in build.
	 */
	@Override
	public final List<SystemInfo> requiredConnectors() {
		return Arrays.asList(
				new SystemInfo[] { new SystemInfo("$src", input.getScopeName(), ResManager
						.loadKDString("来源系统", "AbstractDataMapping_1", "isc-iscx-platform-core", new Object[0])),
						new SystemInfo("$tar", output.getScopeName(),
								ResManager.loadKDString("目标系统", "AbstractDataMapping_2",
										"isc-iscx-platform-core", new Object[0])) });
	}

	@Override
	public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors,
			boolean batchMode) {
		// Absent entries come through as null; this method does not check them, so the subclass
		// must cope with that.
		Connector $src = connectors.get("$src");
		Connector $tar = connectors.get("$tar");
		build(node, details, $src, $tar);
	}

	/**
	 * Subclasses attach their runtime handling to the node using the two connectors.
	 */
	protected abstract void build(NodeBuilder node, Map<String, Object> details, Connector $src,
			Connector $tar);
}
