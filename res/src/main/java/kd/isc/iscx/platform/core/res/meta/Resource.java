package kd.isc.iscx.platform.core.res.meta;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

/**
 * A parsed resource. Instances are cached by id in CacheableObjectManager; the loader registered
 * here reads the runtime record, merges its extension and parses it with its type's parser.
 */
public abstract class Resource {
	static {
		CacheableObjectManager.register(Resource.class, Resource::load);
	}

	private final long id;
	private final String number;
	private final String name;
	private final ResourceType type;
	private String scopeName;

	protected Resource(long id, String number, String name, ResourceType type, Map<String, Object> details) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.type = type;
	}

	public final long getId() {
		return id;
	}

	public final String getNumber() {
		return number;
	}

	public final String getName() {
		return name;
	}

	public final ResourceType getType() {
		return type;
	}

	/**
	 * The number of the catalog that scopes this resource, read once from its record.
	 */
	public final String getScopeName() {
		if (scopeName == null) {
			scopeName = BusinessDataServiceHelper.loadSingle(id, "iscx_resource", "scope").getString("scope.number");
		}
		return scopeName;
	}

	@Override
	public String toString() {
		return name + "（" + number + "）";
	}

	private static Resource load(long id) {
		DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource_rtm");
		if (res == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("资源（id=%s）不存在。", "Resource_0", "isc-iscx-platform-core"), id));
		}
		ResourceType type = ResourceType.get(res.getString("type.id"));
		return type.parse(id, res.getString("number"), res.getString("name"), ResourceUtil.getMergedDetails(res));
	}
}
