/*
 * Parses a data flow resource's details into its event model, nodes, lines and connector slots,
 * all in the constructor. Each node's resource is looked up by id at parse time. Lines link nodes
 * through the id strings that Node.getId returns. The three lists are filled only during
 * construction, and the getters return the lists themselves rather than copies. DataFlowParser is
 * the ResourceType that builds each instance from id, number, name and details.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

/**
 * A data flow diagram, details {"event_model":{"id"}, "nodes":[{"id", "title", "resource":{"id"},
 * "connectors":{slot: connector number}}], "lines":[{"id", "from", "to"}],
 * "connectors":[{"number", "name", "type"}]}. The node of the event model is where the flow starts.
 */
public final class DataFlow extends Resource {
	/**
	 * Null when details has no event_model id; otherwise the resource loaded by that id.
	 */
	private final AbstractEventModel eventModel;
	private final List<Node> nodes = new ArrayList<Node>();
	private final List<Line> lines = new ArrayList<Line>();
	private final List<ConnectorInfo> connectors = new ArrayList<ConnectorInfo>();

	@SuppressWarnings("unchecked")
	private DataFlow(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// Reads the nested path event_model.id; a null id skips the resource lookup entirely.
		Object eventId = ResourceUtil.getValue(details, "event_model", "id");
		this.eventModel = eventId == null ? null : (AbstractEventModel) ResourceUtil.getResource(D.l(eventId));
		// Each node's resource is resolved right away from resource.id, and a missing connectors
		// map becomes an empty immutable map, so Node.getConnectors does not return null.
		for (Map<String, Object> m : list(details, "nodes")) {
			nodes.add(new Node(D.s(m.get("id")), D.s(m.get("title")),
					ResourceUtil.getResource(D.l(ResourceUtil.getValue(m, "resource", "id"))),
					m.get("connectors") == null ? Collections.<String, String>emptyMap() : (Map<String, String>) m.get("connectors")));
		}
		// from and to are node ids as text, the same values that Node.getId holds.
		for (Map<String, Object> m : list(details, "lines")) {
			lines.add(new Line(D.s(m.get("id")), D.s(m.get("from")), D.s(m.get("to"))));
		}
		for (Map<String, Object> m : list(details, "connectors")) {
			connectors.add(new ConnectorInfo(D.s(m.get("number")), D.s(m.get("name")), D.s(m.get("type"))));
		}
	}

	/**
	 * An absent key gives an empty list, so a flow without nodes, lines or connectors still
	 * parses; a present value is cast without checking its element types.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> details, String key) {
		Object list = details.get(key);
		return list == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) list;
	}

	/**
	 * Null when the flow has no event model yet.
	 */
	public AbstractEventModel getEventModel() {
		return eventModel;
	}

	public List<Node> getNodes() {
		// The parsed list itself is returned, so changes made by a caller are seen by every other
		// user of this flow.
		return nodes;
	}

	public List<Line> getLines() {
		return lines;
	}

	public List<ConnectorInfo> getConnectors() {
		return connectors;
	}

	/**
	 * One box of the diagram: its id (which lines point at), its title, the resource it runs, and
	 * the map from resource slot to flow connector number.
	 */
	public static final class Node {
		private final String id;
		private final String title;
		private final Resource resource;
		private final Map<String, String> connectors;

		private Node(String id, String title, Resource resource, Map<String, String> connectors) {
			this.id = id;
			this.title = title;
			this.resource = resource;
			this.connectors = connectors;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Resource getResource() {
			return resource;
		}

		/**
		 * Connector slot of the resource (e.g. "$src") to the number of a flow connector.
		 */
		public Map<String, String> getConnectors() {
			return connectors;
		}
	}

	/**
	 * A directed edge of the diagram, from one node id to another.
	 */
	public static final class Line {
		private final String id;
		private final String from;
		private final String to;

		private Line(String id, String from, String to) {
			this.id = id;
			this.from = from;
			this.to = to;
		}

		public String getId() {
			return id;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}
	}

	/**
	 * The ResourceType for data flows; parse passes itself as the resource type of each new flow.
	 */
	public static final class DataFlowParser extends ResourceType {
		public DataFlowParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataFlow(id, number, name, this, details);
		}
	}
}
