package kd.isc.iscx.formplugin.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscx.formplugin.res.MenuResourceTypeUtil;
import kd.isc.iscx.platform.core.res.CatalogType;

/**
 * Replaces the catalog F7 with the catalog selector, limited to the catalog types that may hold the resource type.
 * The selector answers through the "catalog_select" close callback with {"id": catalogId}.
 */
public class CatalogF7SelectListener implements BeforeF7SelectListener {
	private final AbstractFormPlugin form;
	private final String resourceType;

	public CatalogF7SelectListener(AbstractFormPlugin form, String resourceType) {
		this.form = form;
		this.resourceType = resourceType;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		e.setCancel(true);
		List<String> types = new ArrayList<String>();
		for (CatalogType t : MenuResourceTypeUtil.getMenuForCatalogType(resourceType, null)) {
			types.add(t.name());
		}
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("catalog_types", types);
		FormOpener.showForm(form, "iscx_catalog_select",
				ResManager.loadKDString("选择目录", "CatalogF7SelectListener_0", "isc-iscx-platform-formplugin"), params,
				"catalog_select");
	}
}
