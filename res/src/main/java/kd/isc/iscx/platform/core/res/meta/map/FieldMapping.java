/*
 * A field-by-field mapping between two data models. Each row in "mapping_entries" that has a
 * target column and either a source column or a fixed value becomes a quad of assembler,
 * evaluator, optional value converter and aggregation. Rows go into one of two lists, chosen by
 * whether the evaluator runs on the source. The package-private getters expose both lists, and
 * build attaches a FieldMappingApplication with both connectors.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.AggregationFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.Quad;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorXFactory;
import kd.isc.iscx.platform.core.res.meta.map.f.PropertyAssemblerX;
import kd.isc.iscx.platform.core.res.meta.vc.AbstractValueConverter;
import kd.isc.iscx.platform.core.res.runtime.Connector;

public class FieldMapping extends AbstractDataMapping {
	private List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> mapping_before_assembling;

	private List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> mapping_after_assembling;

	private FieldMapping(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);

		buildMappingItems(details);
	}

	private void buildMappingItems(Map<String, Object> details) {
		// The entries list must be present, or entries.size() throws a NullPointerException.
		List<Map<String, Object>> entries = (List<Map<String, Object>>) details.get("mapping_entries");

		this.mapping_before_assembling = new ArrayList<>(entries.size());
		this.mapping_after_assembling = new ArrayList<>(4);

		// Counts rows per target column, so each assembler for a repeated column gets its own
		// index.
		Map<String, Integer> indexMap = new HashMap<>();

		for (Map<String, Object> item : entries) {
			String tarColumn = D.s(item.get("tar_column"));

			String srcColumn = D.s(item.get("src_column"));
			String fixed_value = D.s(item.get("fixed_value"));

			// Rows lacking a target, or lacking both a source and a fixed value, are skipped
			// without error.
			if (tarColumn != null && (srcColumn != null || fixed_value != null)) {
				int index = getTargetColumnIndex(indexMap, tarColumn);
				PropertyAssemblerX assembler = new PropertyAssemblerX(tarColumn, index);
				EvaluatorX evaluator = EvaluatorXFactory.get(srcColumn, fixed_value, assembler);

				AbstractValueConverter rule = getValueConversion(item);

				Aggregation aggr = AggregationFactory.get(srcColumn, D.s(item.get("aggr_fn")));

				// This check runs before the quad is stored, so a bad row stops construction of
				// the whole mapping.
				checkAggrCompatibility(rule, aggr);

				// Evaluators that run on the source go in the before-assembling list; all others
				// run after assembling.
				if (evaluator.runOnSource()) {
					this.mapping_before_assembling.add(new Quad<>(assembler, evaluator, rule, aggr));
				} else {
					this.mapping_after_assembling.add(new Quad<>(assembler, evaluator, rule, aggr));
				}
			}
		}
		// An empty after-list becomes an immutable empty list, so callers must not add to it.
		if (this.mapping_after_assembling.isEmpty())
			this.mapping_after_assembling = Collections.emptyList();
	}

	private AbstractValueConverter getValueConversion(Map<String, Object> item) {
		long ruleId = D.l(ResourceUtil.getValue(item, "vc_rule", "id"));
		// A rule id of 0 means the row has no value conversion, and null is returned.
		AbstractValueConverter rule = ruleId == 0L ? null
				: (AbstractValueConverter) ResourceUtil.getResource(ruleId);
		return rule;
	}

	/**
	 * Stores the returned index plus one, so repeated targets get successive indexes: if the first
	 * "amount" row gets n, the next gets n+1.
	 */
	private int getTargetColumnIndex(Map<String, Integer> indexMap, String tarColumn) {
		int index = D.i(indexMap.get(tarColumn));
		indexMap.put(tarColumn, index + 1);
		return index;
	}

	/**
	 * The mapping is rejected only when a row has both a converter and an aggregation that runs at
	 * WITHOUT_VALUE_CONVER; if either is absent, the row passes.
	 */
	private void checkAggrCompatibility(AbstractValueConverter rule, Aggregation aggregation) {
		if (rule == null || aggregation == null)
			return;
		if (aggregation.runAt() == Aggregation.RunAt.WITHOUT_VALUE_CONVER)
			throw new IscBizException(
					String.format(ResManager.loadKDString("聚合运算（%s）不能与值转换规则一起使用！", "FieldMapping_2",
							"isc-iscx-platform-core", new Object[0]), aggregation));
	}

	/**
	 * Package-private, and it returns the stored list itself rather than a copy.
	 */
	List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> getMappingAfterAssembling() {
		return this.mapping_after_assembling;
	}

	List<Quad<PropertyAssemblerX, EvaluatorX, AbstractValueConverter, Aggregation>> getMappingBeforeAssembling() {
		return this.mapping_before_assembling;
	}

	/**
	 * The $src and $tar connectors may be null, since AbstractDataMapping does not check them.
	 */
	protected void build(NodeBuilder node, Map<String, Object> details, Connector $src, Connector $tar) {
		node.biz(new FieldMappingApplication(this, $src, $tar));
	}

	public static final class FieldMappingParser extends ResourceType {
		public FieldMappingParser(String number, String formId) {
			super(number, formId);
		}

		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new FieldMapping(id, number, name, this, details);
		}
	}
}
