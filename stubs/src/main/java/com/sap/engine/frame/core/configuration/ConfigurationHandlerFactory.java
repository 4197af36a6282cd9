/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * One factory is one store: it holds the committed tree of root configurations. Each handler
 * reads and writes a private copy of that tree and records every change it makes; commit replays
 * the recorded changes onto the committed tree, so handlers that changed different parts do not
 * undo each other. A change that no longer applies at commit (its path was deleted meanwhile) is
 * dropped.
 */
public class ConfigurationHandlerFactory {

	private final Properties systemProfile;
	private Map<String, Node> committed = new TreeMap<>();

	/** The launcher fills the profile (INSTANCE_ID, INSTANCE_HOST, INSTANCE_NUMBER, SYS_GLOBAL_DIR). */
	public ConfigurationHandlerFactory(Properties systemProfile) {
		this.systemProfile = systemProfile;
	}

	public ConfigurationHandler getConfigurationHandler() throws ConfigurationException {
		return new ConfigurationHandler(this);
	}

	public Properties getSystemProfile() {
		return systemProfile;
	}

	synchronized Map<String, Node> snapshot() {
		return copy(committed);
	}

	synchronized void commit(List<Change> changes) {
		Map<String, Node> roots = copy(committed);
		for (Change change : changes) {
			try {
				change.apply(roots);
			} catch (ConfigurationException e) {
				// changed by another handler since this one read it: this change no longer applies
			}
		}
		committed = roots;
	}

	/** One recorded write, applied to the handler's copy at once and replayed at commit. */
	interface Change {
		void apply(Map<String, Node> roots) throws ConfigurationException;
	}

	/** A stored configuration: what it holds itself, not what it sees through a link. */
	static final class Node {
		int type;
		String link;
		final TreeMap<String, Node> children = new TreeMap<>();
		final TreeMap<String, byte[]> files = new TreeMap<>(); // never changed in place, so copies share them
		final TreeMap<String, Entry> entries = new TreeMap<>();
		final TreeMap<String, Object> configEntries = new TreeMap<>();

		Node(int type) {
			this.type = type;
		}

		Node copy() {
			Node n = new Node(type);
			n.link = link;
			children.forEach((k, v) -> n.children.put(k, v.copy()));
			n.files.putAll(files);
			entries.forEach((k, v) -> n.entries.put(k, new Entry(v.def, v.value)));
			n.configEntries.putAll(configEntries);
			return n;
		}
	}

	/** A property entry held in a sheet; null parts are taken from the linked sheet. */
	static final class Entry {
		String def;
		String value;

		Entry(String def, String value) {
			this.def = def;
			this.value = value;
		}
	}

	/**
	 * A configuration as seen at a path: the node stored there (null if it is seen only through a
	 * link) and the path of its linked counterpart (null if not derived). A node without a link of
	 * its own below a derived one links to the same relative path below its parent's link.
	 */
	record View(String path, Node local, String link) {
	}

	static Map<String, Node> copy(Map<String, Node> roots) {
		Map<String, Node> out = new TreeMap<>();
		roots.forEach((k, v) -> out.put(k, v.copy()));
		return out;
	}

	static String[] split(String path) {
		List<String> segments = new ArrayList<>();
		for (String s : (path == null ? "" : path).split("/")) {
			if (!s.isEmpty()) {
				segments.add(s);
			}
		}
		return segments.toArray(new String[0]);
	}

	static String join(String path, String relative) {
		String rel = String.join("/", split(relative));
		return rel.isEmpty() ? path : path + "/" + rel;
	}

	/** The view at path, or null if nothing is there, neither stored nor through a link. */
	static View resolve(Map<String, Node> roots, String path) {
		String[] segments = split(path);
		Node root = segments.length == 0 ? null : roots.get(segments[0]);
		if (root == null) {
			return null;
		}
		View view = new View(segments[0], root, root.link);
		for (int i = 1; i < segments.length && view != null; i++) {
			view = child(roots, view, segments[i]);
		}
		return view;
	}

	static View child(Map<String, Node> roots, View parent, String name) {
		Node local = parent.local == null ? null : parent.local.children.get(name);
		String link = local != null && local.link != null ? local.link
				: parent.link == null ? null : parent.link + "/" + name;
		if (local == null && (link == null || resolve(roots, link) == null)) {
			return null;
		}
		return new View(parent.path + "/" + name, local, link);
	}

	static View linked(Map<String, Node> roots, View view) {
		return view.link == null ? null : resolve(roots, view.link);
	}

	static View existing(Map<String, Node> roots, String path) throws NameNotFoundException {
		View view = resolve(roots, path);
		if (view == null) {
			throw new NameNotFoundException("Configuration [" + path + "] does not exist");
		}
		return view;
	}

	static int type(Map<String, Node> roots, View view) {
		return view.local != null ? view.local.type : type(roots, linked(roots, view));
	}

	/** What the view holds merged with what it sees through its link; its own parts win. */
	static <T> Map<String, T> merged(Map<String, Node> roots, View view, Function<Node, Map<String, T>> part) {
		View below = linked(roots, view);
		Map<String, T> out = below == null ? new TreeMap<>() : merged(roots, below, part);
		if (view.local != null) {
			out.putAll(part.apply(view.local));
		}
		return out;
	}

	/** {default, value} of a property entry as seen at the view, or null if there is none. */
	static String[] entry(Map<String, Node> roots, View view, String name) {
		Entry own = view.local == null ? null : view.local.entries.get(name);
		View below = linked(roots, view);
		String[] inherited = below == null ? null : entry(roots, below, name);
		if (own == null) {
			return inherited == null ? null : new String[] { inherited[1], inherited[1] };
		}
		String def = own.def != null ? own.def : inherited == null ? null : inherited[1];
		return new String[] { def, own.value != null ? own.value : def };
	}

	/**
	 * The node stored at path, storing the levels that are so far seen only through a link (each
	 * with the type of its linked counterpart). This is how writes through a link stay local.
	 */
	static Node local(Map<String, Node> roots, String path) throws NameNotFoundException {
		String[] segments = split(path);
		View view = existing(roots, segments[0]);
		for (int i = 1; i < segments.length; i++) {
			View next = child(roots, view, segments[i]);
			if (next == null) {
				throw new NameNotFoundException("Configuration [" + path + "] does not exist");
			}
			if (next.local == null) {
				Node node = new Node(type(roots, next));
				view.local.children.put(segments[i], node);
				next = new View(next.path, node, next.link);
			}
			view = next;
		}
		return view.local;
	}
}
