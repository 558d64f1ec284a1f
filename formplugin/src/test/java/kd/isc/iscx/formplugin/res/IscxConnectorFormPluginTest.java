/*
 * Opens a saved connector's form and views the detail of its connection F7. Exactly one child must
 * open: the isc_database_link form for the connector's connection_id, shown as a modal and in view
 * status.
 */
package kd.isc.iscx.formplugin.res;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.Fixture;

class IscxConnectorFormPluginTest {
	@Test
	void connectionDetailOpensTheDbLinkFormModalAndReadOnly() {
		long connector = Fixture.connector(Fixture.unique("conn"));
		BillShowParameter p = new BillShowParameter();
		p.setFormId("iscx_connector");
		p.setPkId(connector);
		FormView v = FormView.open(p);
		v.viewF7Detail("connection");
		assertEquals(1, v.getChildren().size());
		BillShowParameter shown = (BillShowParameter) v.getChildren().get(0).getFormShowParameter();
		// The expected key is read from the stored connector rather than from Fixture, so it is
		// whatever link the save created.
		Object link = BusinessDataServiceHelper.loadSingle(connector, "iscx_connector").get("connection_id");
		assertEquals(Arrays.asList("isc_database_link", link, ShowType.Modal, OperationStatus.VIEW),
				Arrays.asList(shown.getFormId(), shown.getPkId(), shown.getOpenStyle().getShowType(), shown.getStatus()));
	}
}
