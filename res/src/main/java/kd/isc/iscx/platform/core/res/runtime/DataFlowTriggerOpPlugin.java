/*
 * Runs after the host has carried out a trigger operation, once per entity in the batch. A save
 * builds a fresh iscx_data_flow_define record, copies into it every property the two entity types
 * share, numbers it one past the current define and saves it; only then does it point the
 * trigger's data_flow_def at the new id and save the trigger, so earlier define records are left
 * as they were. Enable and disable hand the record the trigger currently points to to
 * DataFlowEngine.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operations of data flow triggers: a save publishes the trigger as its next define version, which
 * streams then run; enable and disable go to the engine with the current define.
 */
public class DataFlowTriggerOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void afterExecuteOperation(String operateKey, DynamicObject[] dataEntities) {
		for (DynamicObject trigger : dataEntities) {
			if ("save".equals(operateKey)) {
				publish(trigger);
			} else if ("enable".equals(operateKey)) {
				DataFlowEngine.enable(loadDefine(trigger));
			} else if ("disable".equals(operateKey)) {
				DataFlowEngine.disable(loadDefine(trigger));
			}
		}
	}

	/**
	 * Loads the define that data_flow_def names; publish calls it only when that id is not 0.
	 */
	private static DynamicObject loadDefine(DynamicObject trigger) {
		return BusinessDataServiceHelper.loadSingle(trigger.getLong("data_flow_def"), "iscx_data_flow_define");
	}

	private static void publish(DynamicObject trigger) {
		DynamicObject define = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_define");
		copy(trigger, define);
		// A first publish (data_flow_def 0) gives version 1; a trigger whose current define has
		// version 3 gets version 4.
		int version = trigger.getLong("data_flow_def") == 0 ? 0 : loadDefine(trigger).getInt("version");
		define.set("version", version + 1);
		// These sets come after copy, so they override any same-named values copied from the
		// trigger.
		define.set("data_flow_trigger_id", trigger.getPkValue());
		define.set("creator_id", RequestContext.get().getCurrUserId());
		define.set("createtime", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { define });

		// The define is saved first so that its pk exists to store in the trigger.
		trigger.set("data_flow_def", define.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { trigger });
	}

	/**
	 * Copies the values (and entry rows) of every property that both types have, except the pk.
	 */
	private static void copy(DynamicObject from, DynamicObject to) {
		DynamicObjectType type = to.getDataEntityType();
		for (IDataEntityProperty i : type.getProperties()) {
			DynamicProperty p = (DynamicProperty) i;
			String name = p.getName();
			// The target's pk is skipped so the new record keeps its own id, and names the source
			// type lacks are skipped.
			if (p == type.getPrimaryKey() || from.getDataEntityType().getProperty(name) == null) {
				continue;
			}
			if (p.getItemType() != null) {
				DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
				for (DynamicObject row : from.getDynamicObjectCollection(name)) {
					// Entry rows are copied recursively into new rows of the target, by the same
					// shared-property rule.
					copy(row, rows.addNew());
				}
			} else if (p instanceof BasedataProp) {
				// by id, without loading the referenced object
				to.set(name + "_id", from.get(name + "_id"));
			} else {
				to.set(name, from.get(name));
			}
		}
	}
}
