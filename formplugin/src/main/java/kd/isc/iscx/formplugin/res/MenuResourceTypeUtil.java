package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.CatalogType;

/**
 * Resource types of a menu, and the catalog types their resources may be placed in.
 */
public class MenuResourceTypeUtil {
	/**
	 * "DataModel" gives every DataModel.* type number; a menu type with a dot names one type.
	 */
	public static List<String> getMenuResourceType(String menuType) {
		List<String> numbers = new ArrayList<String>();
		for (DynamicObject type : loadTypes(menuType)) {
			numbers.add(type.getString("number"));
		}
		return numbers;
	}

	/**
	 * The catalog types flagged on the resource type, or on the menu's types when no resource type is given.
	 */
	public static CatalogType[] getMenuForCatalogType(String resourceType, String menuType) {
		Set<CatalogType> result = EnumSet.noneOf(CatalogType.class);
		for (DynamicObject type : loadTypes(resourceType != null ? resourceType : menuType)) {
			if (type.getBoolean("for_module")) {
				result.add(CatalogType.Module);
			}
			if (type.getBoolean("for_solution")) {
				result.add(CatalogType.Solution);
			}
			if (type.getBoolean("for_common")) {
				result.add(CatalogType.Common);
			}
		}
		return result.toArray(new CatalogType[result.size()]);
	}

	private static DynamicObject[] loadTypes(String menuType) {
		QFilter filter = menuType.contains(".") ? new QFilter("number", "=", menuType)
				: new QFilter("number", "like", menuType + ".%");
		return BusinessDataServiceHelper.load("iscx_resource_type", "number,for_module,for_solution,for_common",
				new QFilter[] { filter });
	}
}
