// Stand-in for the host platform's localized enum label.
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
	private final String text;
	private final String key;
	private final String project;

	public MultiLangEnumBridge(String text, String key, String project) {
		this.text = text;
		this.key = key;
		this.project = project;
	}

	/**
	 * The text comes back unchanged because the stub ResManager ignores key and project, while the
	 * host platform looks the text up by key and project for the user's language.
	 */
	public String loadKDString() {
		return ResManager.loadKDString(text, key, project);
	}
}
