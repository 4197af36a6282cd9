/* Stand-in for the host server's configuration store: in memory, only the members this project calls. */
package com.sap.engine.frame.core.configuration;

import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.Change;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.Entry;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.Node;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory.View;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * A configuration as a handler sees it: a full path ("CFroot/local/data/x", no leading slash)
 * resolved against the handler's tree at every call. It holds sub configurations, files, config
 * entries and, for type 1, property entries. A null or empty relative path names this
 * configuration itself.
 */
public class Configuration {

	final ConfigurationHandler handler;
	private final String path;
	private boolean closed;

	Configuration(ConfigurationHandler handler, String path) {
		this.handler = handler;
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** False once closed, or once nothing is left at the path. */
	public boolean isValid() {
		return !closed && ConfigurationHandlerFactory.resolve(handler.tree(), path) != null;
	}

	public void close() throws ConfigurationException {
		closed = true;
	}

	/** Bit 1: property sheet, bit 2: derived. */
	public int getConfigurationType() throws ConfigurationException {
		return ConfigurationHandlerFactory.type(handler.tree(), view());
	}

	public String[] getAllSubConfigurationNames() throws ConfigurationException {
		return merged(n -> n.children).keySet().toArray(new String[0]);
	}

	public String[] getAllFileEntryNames() throws ConfigurationException {
		return merged(n -> n.files).keySet().toArray(new String[0]);
	}

	public boolean existsSubConfiguration(String name) throws ConfigurationException {
		view();
		return ConfigurationHandlerFactory.resolve(handler.tree(), ConfigurationHandlerFactory.join(path, name)) != null;
	}

	public Configuration getSubConfiguration(String relativePath) throws ConfigurationException {
		view();
		return handler.wrap(ConfigurationHandlerFactory.existing(handler.tree(), ConfigurationHandlerFactory.join(path, relativePath)));
	}

	public Configuration createSubConfiguration(String name) throws ConfigurationException {
		return createSubConfiguration(name, 0);
	}

	/** The parent levels of name must exist; the name itself must not, not even through a link. */
	public Configuration createSubConfiguration(String name, int type) throws ConfigurationException {
		view();
		String sub = ConfigurationHandlerFactory.join(path, name);
		if (sub.equals(path)) {
			throw new ConfigurationException("Invalid configuration name [" + name + "]");
		}
		write(roots -> create(roots, sub, type));
		return getSubConfiguration(name);
	}

	/** Creates every missing level of relativePath and returns the last one. */
	public Configuration createSubConfigurationHierachy(String relativePath) throws ConfigurationException {
		view();
		String[] segments = ConfigurationHandlerFactory.split(relativePath);
		write(roots -> {
			String sub = path;
			for (String segment : segments) {
				sub += "/" + segment;
				if (ConfigurationHandlerFactory.resolve(roots, sub) == null) {
					create(roots, sub, 0);
				}
			}
		});
		return getSubConfiguration(relativePath);
	}

	/** Deletes this configuration as held here; what its link shows stays visible. */
	public void deleteConfiguration() throws ConfigurationException {
		view();
		write(roots -> delete(roots, path));
	}

	public void deleteConfiguration(String name) throws ConfigurationException {
		view();
		String sub = ConfigurationHandlerFactory.join(path, name);
		write(roots -> delete(roots, sub));
	}

	/** Only for a configuration of type 1. */
	public PropertySheet getPropertySheetInterface() throws ConfigurationException {
		if ((getConfigurationType() & 1) == 0) {
			throw new ConfigurationException("Configuration [" + path + "] is not a property sheet");
		}
		return new Sheet();
	}

	public boolean existsFile(String name) throws ConfigurationException {
		return merged(n -> n.files).containsKey(name);
	}

	public InputStream getFile(String name) throws ConfigurationException {
		byte[] content = merged(n -> n.files).get(name);
		if (content == null) {
			throw new NameNotFoundException("File [" + name + "] does not exist in [" + path + "]");
		}
		return new ByteArrayInputStream(content);
	}

	/** The file must not exist yet. The stream is read to its end and not closed. */
	public void addFileAsStream(String name, InputStream stream) throws ConfigurationException {
		byte[] content = read(stream);
		write(roots -> {
			if (ConfigurationHandlerFactory.merged(roots, ConfigurationHandlerFactory.existing(roots, path), n -> n.files).containsKey(name)) {
				throw new ConfigurationException("File [" + name + "] already exists in [" + path + "]");
			}
			ConfigurationHandlerFactory.local(roots, path).files.put(name, content);
		});
	}

	public void updateFileAsStream(String name, InputStream stream) throws ConfigurationException {
		updateFileAsStream(name, stream, false);
	}

	/** Replaces the file; a missing one is created only if create is true. */
	public void updateFileAsStream(String name, InputStream stream, boolean create) throws ConfigurationException {
		byte[] content = read(stream);
		write(roots -> {
			if (!create && !ConfigurationHandlerFactory.merged(roots, ConfigurationHandlerFactory.existing(roots, path), n -> n.files).containsKey(name)) {
				throw new NameNotFoundException("File [" + name + "] does not exist in [" + path + "]");
			}
			ConfigurationHandlerFactory.local(roots, path).files.put(name, content);
		});
	}

	/** Deletes a file held here; one seen only through the link cannot be deleted here. */
	public void deleteFile(String name) throws ConfigurationException {
		write(roots -> {
			Node node = ConfigurationHandlerFactory.existing(roots, path).local();
			if (node == null || node.files.remove(name) == null) {
				throw new NameNotFoundException("File [" + name + "] is not held in [" + path + "]");
			}
		});
	}

	public boolean existsConfigEntry(String name) throws ConfigurationException {
		return merged(n -> n.configEntries).containsKey(name);
	}

	public Object getConfigEntry(String name) throws ConfigurationException {
		Map<String, Object> entries = merged(n -> n.configEntries);
		if (!entries.containsKey(name)) {
			throw new NameNotFoundException("Config entry [" + name + "] does not exist in [" + path + "]");
		}
		return entries.get(name);
	}

	/** Sets the entry; a missing one is created only if create is true. */
	public void modifyConfigEntry(String name, String value, boolean create) throws ConfigurationException {
		write(roots -> {
			if (!create && !ConfigurationHandlerFactory.merged(roots, ConfigurationHandlerFactory.existing(roots, path), n -> n.configEntries).containsKey(name)) {
				throw new NameNotFoundException("Config entry [" + name + "] does not exist in [" + path + "]");
			}
			ConfigurationHandlerFactory.local(roots, path).configEntries.put(name, value);
		});
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Configuration && ((Configuration) other).handler == handler
				&& ((Configuration) other).path.equals(path);
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(handler), path);
	}

	@Override
	public String toString() {
		return path;
	}

	View view() throws ConfigurationException {
		if (closed) {
			throw new ConfigurationException("Configuration [" + path + "] is closed");
		}
		return ConfigurationHandlerFactory.existing(handler.tree(), path);
	}

	/**
	 * Every open configuration accepts writes in this stub, whereas the host store refuses changes
	 * to a configuration that was not opened with write access.
	 */
	void write(Change change) throws ConfigurationException {
		view();
		handler.write(change);
	}

	private <T> Map<String, T> merged(java.util.function.Function<Node, Map<String, T>> part) throws ConfigurationException {
		return ConfigurationHandlerFactory.merged(handler.tree(), view(), part);
	}

	private static byte[] read(InputStream stream) throws ConfigurationException {
		try {
			return stream.readAllBytes();
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	private static void create(Map<String, Node> roots, String sub, int type) throws ConfigurationException {
		if (ConfigurationHandlerFactory.resolve(roots, sub) != null) {
			throw new ConfigurationException("Configuration [" + sub + "] already exists");
		}
		int slash = sub.lastIndexOf('/');
		ConfigurationHandlerFactory.local(roots, sub.substring(0, slash)).children.put(sub.substring(slash + 1), new Node(type));
	}

	private static void delete(Map<String, Node> roots, String sub) throws ConfigurationException {
		int slash = sub.lastIndexOf('/');
		View parent = slash < 0 ? null : ConfigurationHandlerFactory.resolve(roots, sub.substring(0, slash));
		Map<String, Node> siblings = slash < 0 ? roots : parent == null || parent.local() == null ? null : parent.local().children;
		if (siblings == null || siblings.remove(sub.substring(slash + 1)) == null) {
			throw new NameNotFoundException("Configuration [" + sub + "] is not held here");
		}
	}

	/** The property sheet of this configuration. */
	private final class Sheet implements PropertySheet {

		@Override
		public Properties getProperties() throws ConfigurationException {
			Properties properties = new Properties();
			for (String name : merged(n -> n.entries).keySet()) {
				String value = state(name)[1];
				if (value != null) {
					properties.setProperty(name, value);
				}
			}
			return properties;
		}

		@Override
		public boolean existsPropertyEntry(String name) throws ConfigurationException {
			return ConfigurationHandlerFactory.entry(handler.tree(), view(), name) != null;
		}

		@Override
		public PropertyEntry getPropertyEntry(String name) throws ConfigurationException {
			state(name);
			return new PropertyEntryImpl(name);
		}

		@Override
		public PropertyEntry[] getAllPropertyEntries() throws ConfigurationException {
			return merged(n -> n.entries).keySet().stream().map(PropertyEntryImpl::new).toArray(PropertyEntry[]::new);
		}

		/**
		 * The description argument is ignored in this stub, whereas the host store keeps it with
		 * the entry.
		 */
		@Override
		public PropertyEntry createPropertyEntry(String name, String value, String description) throws ConfigurationException {
			write(roots -> {
				if (ConfigurationHandlerFactory.entry(roots, ConfigurationHandlerFactory.existing(roots, path), name) != null) {
					throw new ConfigurationException("Property entry [" + name + "] already exists in [" + path + "]");
				}
				ConfigurationHandlerFactory.local(roots, path).entries.put(name, new Entry(value, null));
			});
			return new PropertyEntryImpl(name);
		}

		@Override
		public void deletePropertyEntry(String name) throws ConfigurationException {
			write(roots -> {
				Node node = ConfigurationHandlerFactory.existing(roots, path).local();
				if (node == null || node.entries.remove(name) == null) {
					throw new NameNotFoundException("Property entry [" + name + "] is not held in [" + path + "]");
				}
			});
		}

		@Override
		public void deleteAllPropertyEntries() throws ConfigurationException {
			write(roots -> {
				Node node = ConfigurationHandlerFactory.existing(roots, path).local();
				if (node != null) {
					node.entries.clear();
				}
			});
		}
	}

	/** {default, value} of the entry, or NameNotFoundException. */
	private String[] state(String name) throws ConfigurationException {
		String[] state = ConfigurationHandlerFactory.entry(handler.tree(), view(), name);
		if (state == null) {
			throw new NameNotFoundException("Property entry [" + name + "] does not exist in [" + path + "]");
		}
		return state;
	}

	/** The entry of this sheet's own node, stored here (and the node with it) if so far only inherited. */
	private static Entry localEntry(Map<String, Node> roots, String path, String name) throws ConfigurationException {
		if (ConfigurationHandlerFactory.entry(roots, ConfigurationHandlerFactory.existing(roots, path), name) == null) {
			throw new NameNotFoundException("Property entry [" + name + "] does not exist in [" + path + "]");
		}
		return ConfigurationHandlerFactory.local(roots, path).entries.computeIfAbsent(name, k -> new Entry(null, null));
	}

	/** A property entry of this sheet, read afresh at every call. */
	private final class PropertyEntryImpl implements PropertyEntry {

		private final String name;

		PropertyEntryImpl(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Object getValue() throws ConfigurationException {
			return state(name)[1];
		}

		@Override
		public Object getDBValue() throws ConfigurationException {
			return state(name)[1];
		}

		@Override
		public Object getDefaultDBValue() throws ConfigurationException {
			return state(name)[0];
		}

		@Override
		public boolean isInherited() throws ConfigurationException {
			state(name);
			Node node = view().local();
			return node == null || !node.entries.containsKey(name);
		}

		@Override
		public void setValue(String value) throws ConfigurationException {
			write(roots -> localEntry(roots, path, name).value = value);
		}

		@Override
		public void setDefault(String value) throws ConfigurationException {
			write(roots -> localEntry(roots, path, name).def = value);
		}

		@Override
		public void restoreDefault() throws ConfigurationException {
			write(roots -> {
				Node node = ConfigurationHandlerFactory.existing(roots, path).local();
				Entry own = node == null ? null : node.entries.get(name);
				if (own != null) {
					own.value = null;
					if (own.def == null) {
						node.entries.remove(name);
					}
				}
			});
		}
	}
}
