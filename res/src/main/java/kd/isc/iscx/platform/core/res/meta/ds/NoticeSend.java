package kd.isc.iscx.platform.core.res.meta.ds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;

/**
 * A notice sent when a data stream ends, details {"title", "content", "receivers":[user ids]}. The
 * title and content are "#{path}" templates filled from the stream's context.
 */
public final class NoticeSend extends Resource {
	public enum NoticeType {
		warning, message
	}

	private final Format title;
	private final Format content;
	private final List<?> receivers;

	private NoticeSend(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		this.title = Format.parse(D.s(details.get("title")), new HashMap<String, Object>());
		this.content = Format.parse(D.s(details.get("content")), new HashMap<String, Object>());
		this.receivers = (List<?>) details.get("receivers");
	}

	/**
	 * Fills the title and content from ctx and sends them to the receivers.
	 */
	public void send(Map<String, Object> ctx, NoticeType type) {
		List<Long> users = new ArrayList<Long>();
		if (receivers != null) {
			for (Object r : receivers) {
				users.add(D.l(r));
			}
		}
		MessageCenterServiceHelper.sendMessage(type.name(), title.translate(ctx), content.translate(ctx), users);
	}

	public static final class NoticeSendParser extends ResourceType {
		public NoticeSendParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new NoticeSend(id, number, name, this, details);
		}
	}
}
