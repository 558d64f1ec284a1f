/*
 * Resolves a resource type number to its ResourceType. On first request, get loads the
 * iscx_resource_type record, builds the parser object and keeps it in a static map. The parser
 * class named by the record is created reflectively from (number, new_form); a record without a
 * parser gets NoParser, whose parse always throws. load sets name and editFormId after
 * construction, replacing the constructor's default of the new form.
 */
package kd.isc.iscx.platform.core.res;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * A kind of resource and its parser. Each type record (iscx_resource_type, keyed by the type
 * number) names a parser class with a public (number, formId) constructor.
 */
public abstract class ResourceType {
	/**
	 * Filled by get; the shown code never removes entries, so a changed type record is not seen
	 * after its first load.
	 */
	private static final Map<String, ResourceType> TYPES = new ConcurrentHashMap<String, ResourceType>();

	private final String number;
	private final String newFormId;
	/**
	 * Starts as the new form in the constructor; load replaces it with the record's edit_form.
	 */
	private String editFormId;
	/**
	 * Set only by load, after construction.
	 */
	private String name;

	protected ResourceType(String number, String formId) {
		this.number = number;
		this.newFormId = formId;
		this.editFormId = formId;
	}

	public abstract Resource parse(long id, String number, String name, Map<String, Object> details);

	/**
	 * False by default; a parser class may override it.
	 */
	public boolean isExtensible() {
		return false;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getNewFormId() {
		return newFormId;
	}

	public String getEditFormId() {
		return editFormId;
	}

	/**
	 * A cache miss loads and stores the type. A missing record throws before anything is stored,
	 * so the next call tries again.
	 */
	public static ResourceType get(String number) {
		ResourceType type = TYPES.get(number);
		if (type == null) {
			type = load(number);
			TYPES.put(number, type);
		}
		return type;
	}

	private static ResourceType load(String number) {
		// The type number is used as the record's key.
		DynamicObject record = BusinessDataServiceHelper.loadSingle(number, "iscx_resource_type");
		if (record == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("资源类型（%s）不存在。", "ResourceType_0", "isc-iscx-platform-core"), number));
		}
		String parser = D.s(record.get("parser"));
		String formId = D.s(record.get("new_form"));
		// Either branch then gets name and the edit form filled in below.
		ResourceType type = parser == null ? new NoParser(number, formId) : create(parser, number, formId);
		type.name = record.getString("name");
		type.editFormId = D.s(record.get("edit_form"));
		return type;
	}

	private static ResourceType create(String parser, String number, String formId) {
		try {
			// The parser needs a public (String, String) constructor. A missing class or
			// constructor, or a failing constructor, surfaces as a ReflectiveOperationException,
			// which is rethrown with the type and parser names.
			return (ResourceType) Class.forName(parser).getConstructor(String.class, String.class).newInstance(number,
					formId);
		} catch (ReflectiveOperationException e) {
			throw new IscBizException(String.format(ResManager.loadKDString("资源类型（%1$s）的解析器（%2$s）无法创建。",
					"ResourceType_1", "isc-iscx-platform-core"), number, parser), e);
		}
	}

	/**
	 * A type whose record names no parser: its resources can be edited but not parsed.
	 */
	private static final class NoParser extends ResourceType {
		/**
		 * Keeps the forms and number, so the type's resources can still be edited.
		 */
		private NoParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			throw new IscBizException(String.format(ResManager.loadKDString("资源类型（%1$s）没有解析器，无法解析资源“%2$s（%3$s）”。",
					"ResourceType_2", "isc-iscx-platform-core"), getNumber(), name, number));
		}
	}
}
