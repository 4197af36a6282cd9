/*
 * Checks the migration of the old KMC tables into the store when the service starts. Each test
 * gets its own in-memory H2 database, named through a system property that
 * DataSourceContextFactory reads, and its own Launcher on a temporary directory. The tests build
 * the node, content and relation tables and start the host. They then read the migrated items and
 * the migrationPerformed entry of the CFroot configuration.
 */
package com.torberel.portal.prt.config.migration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.portal.prt.service.config.ServiceTest;

import host.DataSourceContextFactory;
import host.Launcher;

/** The old KMC tables are migrated into the store when the service starts. */
public class MigrationTest {

	@TempDir
	Path dir;
	Launcher host;
	Connection db;

	@BeforeEach
	void database() throws Exception {
		// A random name gives each test its own database. DB_CLOSE_DELAY=-1 keeps the in-memory
		// database alive after its connections close, until SHUTDOWN runs.
		String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
		// The property must be set before the Launcher is created and started.
		System.setProperty(DataSourceContextFactory.URL_PROPERTY, url);
		db = DriverManager.getConnection(url);
		host = new Launcher(dir.toFile(), new Properties());
	}

	@AfterEach
	void stop() throws Exception {
		host.stop();
		System.clearProperty(DataSourceContextFactory.URL_PROPERTY);
		// SHUTDOWN drops the in-memory database, which the close delay would otherwise keep.
		db.createStatement().execute("SHUTDOWN");
	}

	/** The tables with the root levels the migration walks: data is node 4, meta/lib node 6. */
	void tables() throws Exception {
		try (Statement s = db.createStatement()) {
			s.execute("CREATE TABLE KMC_DBRM_NODES (ID BIGINT PRIMARY KEY, CONTENTID BIGINT, INTCREATIONDATE BIGINT)");
			s.execute("CREATE TABLE KMC_DBRM_CONTENT (ID BIGINT PRIMARY KEY, CONTENT BLOB)");
			s.execute("CREATE TABLE KMC_DBRM_RELATIONS (PARENTNODEID BIGINT, CHILDNODEID BIGINT, NAME VARCHAR(200))");
		}
		// The fixed ids 1 to 6 build the path com.sap.portal.runtime.config/cm/store with data and
		// meta/lib under it, so the tests start their own nodes at 7.
		node(null, 1, "com.sap.portal.runtime.config", null);
		node(1L, 2, "cm", null);
		node(2L, 3, "store", null);
		node(3L, 4, "data", null);
		node(3L, 5, "meta", null);
		node(5L, 6, "lib", null);
	}

	/** One node under parent; a node with content is a file, its content row under the node's id. */
	void node(Long parent, long id, String name, byte[] content) throws Exception {
		try (PreparedStatement n = db.prepareStatement("INSERT INTO KMC_DBRM_NODES VALUES (?, ?, ?)");
				PreparedStatement c = db.prepareStatement("INSERT INTO KMC_DBRM_CONTENT VALUES (?, ?)");
				PreparedStatement r = db.prepareStatement("INSERT INTO KMC_DBRM_RELATIONS VALUES (?, ?, ?)")) {
			n.setLong(1, id);
			// CONTENTID equals the node id only for a file. A null CONTENTID marks a folder. The
			// creation date is simply the id.
			n.setObject(2, content == null ? null : id);
			n.setLong(3, id);
			n.executeUpdate();
			if (content != null) {
				c.setLong(1, id);
				c.setBytes(2, content);
				c.executeUpdate();
			}
			// A null parent marks the root node.
			r.setObject(1, parent);
			r.setLong(2, id);
			r.setString(3, name);
			r.executeUpdate();
		}
	}

	/** Name and content (String or byte[]) pairs. */
	static byte[] zip(Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Entries come in name and content pairs, and an odd count throws
			// ArrayIndexOutOfBoundsException. String contents are written as UTF-8.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				out.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Property values are inserted as given, so callers write "<" as &lt; themselves.
	 */
	static String co(String clazz, String... properties) {
		StringBuilder xml = new StringBuilder("<Configurable configclass=\"" + clazz + "\">");
		for (int i = 0; i < properties.length; i += 2) {
			xml.append("<property name=\"" + properties[i] + "\" value=\"" + properties[i + 1] + "\"/>");
		}
		return xml.append("</Configurable>").toString();
	}

	Configuration root(ConfigurationHandler handler) throws Exception {
		return handler.openConfiguration("CFroot", 1, false);
	}

	/**
	 * All configurations are closed in finally, so the handler does not keep the root open after a
	 * failed read.
	 */
	String flag() throws Exception {
		ConfigurationHandler handler = host.getStore().getConfigurationHandler();
		try {
			return (String) root(handler).getConfigEntry("migrationPerformed");
		} finally {
			handler.closeAllConfigurations();
		}
	}

	/** A class and a configurable are migrated at the first start; a second start migrates nothing. */
	@Test
	void migratesOnceAndKeepsLaterChanges() throws Exception {
		tables();
		// The class metadata comes from the build output at target/meta and goes under meta/lib,
		// node 6.
		node(6L, 7, "sample.configmeta", Files.readAllBytes(new File("target/meta/sample.configmeta").toPath()));
		node(4L, 8, "sample", null);
		// Under data/sample: first with size 12, which must show up after the first start.
		node(8L, 9, "first.co.xml", co("SampleClass", "name", "first", "size", "12", "mode", "auto").getBytes("UTF-8"));
		host.start();
		IConfigPlugin plugin = ServiceTest.manager().getConfigPlugin("/sample");
		assertNotNull(plugin.getConfigClass("SampleClass"));
		assertEquals("12", plugin.getConfigurable("first").getPropertyValue("size"));
		assertEquals("1", flag());

		// Size 33 set after the migration must survive the second start.
		IMutableConfigurable first = plugin.getAndLockConfigurable("first", 10000, 1000);
		first.setPropertyValue("size", "33");
		plugin.replaceConfigurable(first);
		// an old file that a second migration would bring in
		node(8L, 10, "second.co.xml", co("SampleClass", "name", "second").getBytes("UTF-8"));
		host.stop();
		host.start();
		plugin = ServiceTest.manager().getConfigPlugin("/sample");
		assertEquals("33", plugin.getConfigurable("first").getPropertyValue("size"));
		assertNull(plugin.getConfigurable("second"));
	}

	/**
	 * An empty database still sets the flag. With the flag set back to pending, an old object that
	 * stands in install/data is merged: a listed property keeps its installed value while the old
	 * one holds place holders, and takes the old one otherwise; an unlisted property takes the old
	 * value.
	 */
	@Test
	void emptyDatabaseSetsFlagAndInstalledObjectIsMerged() throws Exception {
		// Without any KMC tables, the first start still sets the flag to "1".
		host.start();
		assertEquals("1", flag());
		File archive = dir.resolve("urlgenerator.configarchive").toFile();
		// Builds an archive whose class has four string attributes and whose installed object has
		// title "new" and placeholders <%new%> in both resource values. The "<" is written as &lt;
		// in the XML.
		Files.write(archive.toPath(), zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCA-Name: urlgenerator\nCA-Version: 1.0\n",
				"install/meta/lib/urlgenerator.configmeta", zip("urlgenerator/URLGeneratorService.cc.xml",
						"<ConfigClass name=\"URLGeneratorService\"><attribute name=\"name\" type=\"string\"/><attribute name=\"title\" type=\"string\"/>"
								+ "<attribute name=\"userresource\" type=\"string\"/><attribute name=\"roleresource\" type=\"string\"/></ConfigClass>"),
				"install/data/urlgenerator/urlgenerator.co.xml", co("URLGeneratorService", "name", "urlgenerator", "title", "new",
						"userresource", "&lt;%new%>/u", "roleresource", "&lt;%new%>/r")));
		host.deploy("urlgenerator", archive);
		host.stop();
		ConfigurationHandler handler = host.getStore().getConfigurationHandler();
		// With the host stopped, the flag is set back to "0" and committed, so the next start
		// migrates again.
		root(handler).modifyConfigEntry("migrationPerformed", "0", false);
		handler.commit();
		handler.closeAllConfigurations();
		tables();
		node(4L, 7, "urlgenerator", null);
		// The old object has title "old", a placeholder in userresource, and a plain value in
		// roleresource.
		node(7L, 8, "urlgenerator.co.xml", co("URLGeneratorService", "name", "urlgenerator", "title", "old",
				"userresource", "&lt;%old%>/u", "roleresource", "old/r").getBytes("UTF-8"));

		host.start();
		assertEquals("1", flag());
		IMutableConfigurable merged = ServiceTest.manager().getConfigPlugin("/urlgenerator").getConfigurable("urlgenerator");
		// Title is not listed, so it takes the old "old". Userresource keeps the installed
		// "<%new%>/u" because the old value holds a placeholder. Roleresource takes the old
		// "old/r" because the old value has none.
		assertEquals("old", merged.getPropertyValue("title"));
		assertEquals("<%new%>/u", merged.getPropertyValue("userresource"));
		assertEquals("old/r", merged.getPropertyValue("roleresource"));
	}
}
