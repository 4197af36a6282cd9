/*
 * Tests a configuration service by driving a Launcher that each test starts on a fresh temporary
 * store and stops afterwards. Archives come either from the packed file at SAMPLE or from a copy
 * rebuilt out of the ../sample sources by sampleWith. sampleWith zips the tree through the
 * recursive pack and swaps chosen files for given text. Results are read back through the
 * framework's singleton config manager, so every check needs the launcher to be started; after
 * stop, Configuration.getInstance throws. SAMPLE is public so the other sample tests deploy the
 * same archive.
 */
package com.torberel.portal.prt.service.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.security.api.UMFactory;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.portal.prt.config.deploy.DTDReplacer;

import host.Launcher;

/** Start and stop, deploy, update and undeploy through the launcher. */
public class ServiceTest {

	/**
	 * Relative, so it is resolved against the working directory the tests run in.
	 */
	public static final File SAMPLE = new File("target/sample.configarchive");

	@TempDir
	Path dir;
	Launcher host;

	@BeforeEach
	void start() throws Exception {
		// A new Launcher over the per-test TempDir, so no deployed content carries over from one
		// test to the next; it is given an empty Properties.
		host = new Launcher(dir.toFile(), new Properties());
		host.start();
	}

	@AfterEach
	void stop() {
		host.stop();
	}

	/**
	 * The sample archive packed from its sources in ../sample, each folder named *.configmeta as a
	 * nested archive, with the given files (by path below ../sample) replaced.
	 */
	public static File sampleWith(Path dir, String... replacements) throws Exception {
		Map<String, String> replaced = new HashMap<>();
		// replacements is read as pairs of path then content, so ("a", "x", "b", "y") replaces a
		// with x and b with y; an odd count throws ArrayIndexOutOfBoundsException at the last,
		// unpaired element.
		for (int i = 0; i < replacements.length; i += 2) {
			replaced.put(replacements[i], replacements[i + 1]);
		}
		// The archive keeps SAMPLE's file name but sits in a folder named by the map's hash code,
		// so replacement sets with different hash codes are written to separate folders.
		File file = Files.createDirectories(dir.resolve("changed" + replaced.hashCode())).resolve(SAMPLE.getName()).toFile();
		Files.write(file.toPath(), pack(Path.of("../sample"), "", replaced));
		return file;
	}

	/**
	 * prefix is the path of folder below the top sample folder, so a replaced file is matched by
	 * its full path even inside a nested .configmeta archive.
	 */
	static byte[] pack(Path folder, String prefix, Map<String, String> replaced) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
			for (Path path : (Iterable<Path>) files::iterator) {
				// Backslashes become slashes so that entry names and replacement keys also match
				// when paths use the Windows separator.
				String name = folder.relativize(path).toString().replace('\\', '/');
				boolean nested = name.endsWith(".configmeta");
				// Skips the contents of a .configmeta folder, which go into its nested archive
				// instead, and every other folder, so only files and .configmeta folders become
				// entries; the walk's first path, the folder itself, gives the empty name and is
				// skipped as a directory.
				if (name.contains(".configmeta/") || (Files.isDirectory(path) && !nested)) {
					continue;
				}
				out.putNextEntry(new ZipEntry(name));
				// A nested entry holds its folder packed in turn with prefix extended, so a file
				// b.xml inside a.configmeta is looked up as a.configmeta/b.xml.
				out.write(nested ? pack(path, prefix + name + "/", replaced)
						: replaced.containsKey(prefix + name) ? replaced.get(prefix + name).getBytes("UTF-8") : Files.readAllBytes(path));
			}
		}
		return bytes.toByteArray();
	}

	public static IConfigManager manager() throws Exception {
		// The cast picks the String overload of getConfigManager for the null argument.
		return Configuration.getInstance().getConfigManager((String) null);
	}

	static IConfigurable first() throws Exception {
		// Looks up the configurable afresh at each call, through a new manager() call, so checks
		// after an update see the new content; the tests expect null here when that configurable
		// was skipped.
		return manager().getConfigPlugin("/sample").getConfigurable("first");
	}

	static String coXml(String size, String mode) {
		// size and mode are put in unescaped, so they must not hold quotes or angle brackets.
		return "<?xml version=\"1.0\"?><!DOCTYPE Configurable SYSTEM \"configurable.dtd\"><Configurable configclass=\"SampleClass\">"
				+ "<property name=\"name\" value=\"first\"/><property name=\"size\" value=\"" + size + "\"/>"
				+ "<property name=\"mode\" value=\"" + mode + "\"/></Configurable>";
	}

	@Test
	void startRegistersAndStopUndoes() throws Exception {
		assertNotNull(manager());
		assertNotNull(host.getContainers().getContainer("ConfigFwkContainer"));
		assertNotNull(UMFactory.getServiceUserFactory().getServiceUser("config_fwk_service", false));
		// The same Launcher is stopped and restarted, so this also checks that stop leaves nothing
		// behind that blocks a second start; @AfterEach then stops it again.
		host.stop();
		assertThrows(InitialConfigException.class, Configuration::getInstance);
		assertNull(host.getContainers().getContainer("ConfigFwkContainer"));
		host.start();
		assertNotNull(host.getContainers().getContainer("ConfigFwkContainer"));
	}

	@Test
	void deployUpdateAndRemove() throws Exception {
		// deploy returns the names of the archives it took, which here must be the single file.
		assertArrayEquals(new String[] { "sample.configarchive" }, host.deploy("sample", SAMPLE));
		assertEquals("10", first().getPropertyValue("size"));
		assertEquals("on", first().getPropertyValue("mode"));

		// size moves from 10 to 77 only if the update rereads first.co.xml rather than keeping the
		// deployed state.
		host.update("sample", sampleWith(dir, "install/data/sample/first.co.xml", coXml("77", "off")));
		assertEquals("77", first().getPropertyValue("size"));

		// Removal is checked on two levels: the framework no longer knows the plugin, and neither
		// deployment folder in the store keeps a sub configuration for it.
		host.remove("sample");
		assertNull(manager().getConfigPlugin("/sample"));
		ConfigurationHandler handler = host.getStore().getConfigurationHandler();
		for (String monitor : new String[] { "archives", "upgrades" }) {
			assertFalse(handler.openConfiguration("CFroot/local/data/system/deployment/" + monitor, 0, false)
					.existsSubConfiguration("sample.co"));
		}
	}

	@Test
	void badArchiveRollsBackAndBadConfigurableIsSkipped() throws Exception {
		File notZip = dir.resolve("broken.configarchive").toFile();
		Files.writeString(notZip.toPath(), "not a zip");
		// A file that is not a zip fails the whole deploy and must leave no /sample plugin behind.
		assertThrows(ContentHandlerException.class, () -> host.deploy("broken", notZip));
		assertNull(manager().getConfigPlugin("/sample"));

		// a property outside the configurable's children is refused by the DTD
		host.deploy("sample", sampleWith(dir, "install/data/sample/first.co.xml", coXml("5", "on").replace("<property name=\"name\"", "<unknown/><property name=\"name\"")));
		// Only the refused configurable is dropped; second, from the same archive, still loads.
		assertNull(first());
		assertNotNull(manager().getConfigPlugin("/sample").getConfigurable("second"));

		// a document that ends inside its DOCTYPE is skipped too, and the update ends
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> host.update("sample",
				sampleWith(dir, "install/data/sample/first.co.xml", "<?xml version=\"1.0\"?><!DOCTYPE Configurable SYSTEM")));
		// The 30 second limit above is what catches an update that never ends on the truncated
		// document.
		assertNull(first());
		assertNotNull(manager().getConfigPlugin("/sample").getConfigurable("second"));

		// a DOCTYPE of 128 bytes or more put in after a comment arrives whole
		String id = "x".repeat(120);
		// The inserted DOCTYPE is 31 + 120 + 3 = 154 bytes, over the 128 named above, and the
		// expected text shows it placed after the comment and before the root element.
		byte[] read = new DTDReplacer(new ByteArrayInputStream("<!-- c --><Configurable/>".getBytes()), id, "Configurable").readAllBytes();
		assertEquals("<!-- c --><!DOCTYPE Configurable SYSTEM '" + id + "'>\n<Configurable/>", new String(read));
	}

	@Test
	void deployedContentSurvivesRestart() throws Exception {
		// The restart reuses the same TempDir store, so reading size 10 afterwards shows the
		// deployed content is loaded again at start.
		host.deploy("sample", SAMPLE);
		host.stop();
		host.start();
		assertEquals("10", first().getPropertyValue("size"));
	}
}
