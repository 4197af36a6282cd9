package com.torberel.portal.prt.service.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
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

import host.Launcher;

/** Jobs 1 and 2: start and stop, deploy, update and undeploy through the launcher. */
public class ServiceTest {

	public static final File SAMPLE = new File("target/sample.configarchive");

	@TempDir
	Path dir;
	Launcher host;

	@BeforeEach
	void start() throws Exception {
		host = new Launcher(dir.toFile(), new Properties());
		host.start();
	}

	@AfterEach
	void stop() {
		host.stop();
	}

	/** The sample archive with one entry replaced, under the sample's file name. */
	public static File sampleWith(Path dir, String entry, String content) throws Exception {
		File file = Files.createDirectories(dir.resolve("changed")).resolve(SAMPLE.getName()).toFile();
		try (ZipFile in = new ZipFile(SAMPLE); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (ZipEntry e : java.util.Collections.list(in.entries())) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(e.getName().equals(entry) ? content.getBytes("UTF-8") : in.getInputStream(e).readAllBytes());
			}
		}
		return file;
	}

	public static IConfigManager manager() throws Exception {
		return Configuration.getInstance().getConfigManager((String) null);
	}

	static IConfigurable first() throws Exception {
		return manager().getConfigPlugin("/sample").getConfigurable("first");
	}

	static String coXml(String size, String mode) {
		return "<?xml version=\"1.0\"?><!DOCTYPE Configurable SYSTEM \"configurable.dtd\"><Configurable configclass=\"SampleClass\">"
				+ "<property name=\"name\" value=\"first\"/><property name=\"size\" value=\"" + size + "\"/>"
				+ "<property name=\"mode\" value=\"" + mode + "\"/></Configurable>";
	}

	@Test
	void startRegistersAndStopUndoes() throws Exception {
		assertNotNull(manager());
		assertNotNull(host.getContainers().getContainer("ConfigFwkContainer"));
		assertNotNull(UMFactory.getServiceUserFactory().getServiceUser("config_fwk_service", false));
		host.stop();
		assertThrows(InitialConfigException.class, Configuration::getInstance);
		assertNull(host.getContainers().getContainer("ConfigFwkContainer"));
		host.start();
		assertNotNull(host.getContainers().getContainer("ConfigFwkContainer"));
	}

	@Test
	void deployUpdateAndRemove() throws Exception {
		assertArrayEquals(new String[] { "sample.configarchive" }, host.deploy("sample", SAMPLE));
		assertEquals("10", first().getPropertyValue("size"));
		assertEquals("on", first().getPropertyValue("mode"));

		host.update("sample", sampleWith(dir, "install/data/sample/first.co.xml", coXml("77", "off")));
		assertEquals("77", first().getPropertyValue("size"));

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
		assertThrows(ContentHandlerException.class, () -> host.deploy("broken", notZip));
		assertNull(manager().getConfigPlugin("/sample"));

		// a property outside the configurable's children is refused by the DTD
		host.deploy("sample", sampleWith(dir, "install/data/sample/first.co.xml", coXml("5", "on").replace("<property name=\"name\"", "<unknown/><property name=\"name\"")));
		assertNull(first());
		assertNotNull(manager().getConfigPlugin("/sample").getConfigurable("second"));
	}

	@Test
	void deployedContentSurvivesRestart() throws Exception {
		host.deploy("sample", SAMPLE);
		host.stop();
		host.start();
		assertEquals("10", first().getPropertyValue("size"));
	}
}
