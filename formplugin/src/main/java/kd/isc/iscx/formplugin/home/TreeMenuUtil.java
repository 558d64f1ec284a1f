package kd.isc.iscx.formplugin.home;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.isc.iscx.platform.core.res.ResourceTypeGroup;

/**
 * Opens the resource list of a home-page menu; the list narrows itself to the menu's types.
 */
public class TreeMenuUtil {
	public static void openResourceList(IFormView view, String menuType) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("iscx_resource");
		p.setCaption(ResourceTypeGroup.get(menuType).loadKDString());
		p.setCustomParam("menu_iscx_res_type", menuType);
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		view.showForm(p);
	}
}
