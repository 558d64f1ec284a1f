/*
 * Replaces the default detail view of the "connection" base-data field. Opening a linked record's
 * details is cancelled, and the record is shown read-only in a modal window instead. The form for
 * that window is chosen from the record's database type.
 */
package kd.isc.iscx.formplugin.res;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;

public class IscxConnectorFormPlugin extends AbstractFormPlugin{

	public void registerListener(EventObject e) {
		BasedataEdit basedataEdit = this.getControl("connection");
		IFormView view = this.getView();
		basedataEdit.addBeforeF7ViewDetailListener(evt -> {
			evt.setCancel(true);
			// 显示新的表单窗口
			BillShowParameter parameter = new BillShowParameter();
			// Only database_type is loaded. DatabaseType.getForm maps that value to a form id, so
			// each database type opens in its own editor form.
			DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(evt.getPkId(), "isc_database_link",
					"database_type");
			parameter.setFormId(DatabaseType.getForm(dbLink.getString("database_type")));
			parameter.setPkId(evt.getPkId());
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setStatus(OperationStatus.VIEW);
			view.showForm(parameter);
		});
	}

}
