/*
 * Generates field-mapping rows between two data model resources. getPropModelMappingItemList loads
 * both resources by id, wraps each field as a PropModel, and lets PropModelMappingProcess pair
 * source and target properties into a tree of mapping items. addEntry then flattens that tree into
 * rows of a DynamicObjectCollection, threading a running seq number through the recursion with
 * newEntry. toList turns rows back into plain maps.
 */
package kd.isc.iscx.formplugin.res.fm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.fm.PropModel;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingItem;
import kd.isc.iscx.platform.core.res.meta.fm.PropModelMappingProcess;
import kd.isc.iscx.platform.core.res.meta.fm.PropertyUtil;

public class FieldMappingUtil {

	/**
	 * One PropModel per field, in field order.
	 */
	private static List<PropModel> buildPropList(List<Field> tarFields) {
		List<PropModel> propModels = new ArrayList<PropModel>(tarFields.size());
		for (Field tarField : tarFields) {
			propModels.add(new PropModel(tarField));
		}
		return propModels;
	}

	/**
	 * 根据源资源和目标资源的字段生成属性映射项
	 */
	public static List<PropModelMappingItem> getPropModelMappingItemList(long input_id, long output_id) {

		Resource srcResource = ResourceUtil.getResource(input_id);
		// Both ids must resolve to AbstractDataModel resources, or the casts throw
		// ClassCastException.
		List<Field> srcFields = ((AbstractDataModel) srcResource).getDataType().getFields();
		List<PropModel> srcPropModels = buildPropList(srcFields);
		Map<String, PropModel> srcPropertyMap = PropertyUtil.initPropertyMap(srcPropModels);

		Resource tarResource = ResourceUtil.getResource(output_id);
		List<Field> tarFields = ((AbstractDataModel) tarResource).getDataType().getFields();
		List<PropModel> tarPropModels = buildPropList(tarFields);
		Map<String, PropModel> tarPropertyMap = PropertyUtil.initPropertyMap(tarPropModels);
		return new PropModelMappingProcess(srcPropertyMap, tarPropertyMap).handle();
	}

	/**
	 * Returns the next unused seq. Example: index 1 with item A (plain) and item B (STRUCT with
	 * two plain children) gives A seq 1, no row for B, the children seq 2 and 3, and returns 4.
	 */
	public static int addEntry(DynamicObjectCollection mappingEntries, List<PropModelMappingItem> mappingItems,
			int index, long output_id) {

		for (PropModelMappingItem mappingItem : mappingItems) {
			PropModel tarProp = mappingItem.getTarPropModel();
			// Primary-key target items produce no row, and their child items are not visited.
			if (tarProp.isPrimaryKey()) {
				if (ResourceUtil.getResource(output_id) instanceof DataEntity) {
				}
			} else {
				index = newEntry(mappingEntries, mappingItem, tarProp, index, output_id);
			}
		}
		return index;
	}

	private static int newEntry(DynamicObjectCollection mappingEntries, PropModelMappingItem mappingItem,
			PropModel tarProp, int index, long output_id) {
		// A STRUCT target gets no row of its own and does not advance seq, but its children are
		// still added below.
		if (!tarProp.getDataType().equals("STRUCT")) {
			DynamicObject entry = mappingEntries.addNew();
			// Each row gets a freshly generated id.
			long id = IDService.get().genLongId();
			entry.set("id", id);
			entry.set("seq", index++);
			setTarColumnsFromField(tarProp, entry);
			PropModel srcProp = mappingItem.getSrcPropModel();
			// Source columns are filled only when a source property is paired and is not an entry;
			// otherwise they stay unset.
			if (srcProp != null && !srcProp.isEntry()) {
				setSrcColumnsFromField(srcProp, entry);
			}
		}
		List<PropModelMappingItem> childMappingItems = mappingItem.getChildMappingItems();
		if (childMappingItems != null) {
			index = addEntry(mappingEntries, childMappingItems, index, output_id);
		}
		return index;
	}

	private static void setSrcColumnsFromField(PropModel srcProp, DynamicObject entry) {
		// REF properties map through their number subfield, so a REF named customer yields
		// customer.number.
		entry.set("src_column",
				srcProp.getDataType().equals("REF") ? srcProp.getFullname() + ".number" : srcProp.getFullname());
		entry.set("src_desc", srcProp.getLabel());
	}

	private static void setTarColumnsFromField(PropModel tarProp, DynamicObject entry) {
		entry.set("tar_column",
				tarProp.getDataType().equals("REF") ? tarProp.getFullname() + ".number" : tarProp.getFullname());
		entry.set("tar_desc", tarProp.getLabel());
	}

	/**
	 * One map per row, in collection order, with vc_rule converted through
	 * ResourceEditorUtil.toMap.
	 */
	public static List<Map<String, Object>> toList(DynamicObjectCollection mapping_entries) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Iterator<DynamicObject> iterator = mapping_entries.iterator(); iterator.hasNext();) {
			DynamicObject entry = iterator.next();
			Map<String, Object> map = buildMap(entry);
			list.add(map);
		}
		return list;
	}

	private static Map<String, Object> buildMap(DynamicObject entry) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", entry.get("id"));
		map.put("tar_column", entry.get("tar_column"));
		map.put("tar_desc", entry.get("tar_desc"));
		map.put("fixed_value", entry.get("fixed_value"));
		map.put("src_column", entry.get("src_column"));
		map.put("src_desc", entry.get("src_desc"));
		map.put("aggr_fn", entry.get("aggr_fn"));
		map.put("vc_rule", ResourceEditorUtil.toMap((DynamicObject) entry.get("vc_rule")));
		return map;
	}
}
