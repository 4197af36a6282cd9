/*
 * Exports /sample to a config archive, an SDA and a PAR, checks that an export follows references
 * and drops removed configurables, and imports archives by file, as a preview or for real, and by
 * stream into a fresh store. It also checks import errors and warnings and lists the deployed
 * archive descriptors. TransportTest uses the static helpers unzip, sample and elsewhere too.
 */
package com.torberel.config.service.impexp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.sap.netweaver.config.service.transport.ConfigTransportServiceLocator;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.portal.prt.config.deploy.DeployerException;
import com.torberel.portal.prt.service.config.SampleServiceTest;
import com.torberel.portal.prt.service.config.ServiceTest;

import host.Launcher;

/** Export to a config archive, an SDA and a PAR; import by file and by stream; descriptors. */
public class ImportExportTest extends SampleServiceTest {

	/** Entry names and contents of a zip held in memory. */
	public static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		// Entries are sorted by name, and a later entry with the same name overwrites an earlier
		// one.
		Map<String, byte[]> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes reads the current entry up to its end before moving to the next one.
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), in.readAllBytes());
			}
		}
		return entries;
	}

	/**
	 * The plugin is looked up on each call, so it follows whichever host is current after
	 * elsewhere.
	 */
	public static IConfigPlugin sample() throws Exception {
		return ServiceTest.manager().getConfigPlugin("/sample");
	}

	/** Stops the host and starts a service of its own in a fresh store, with the sample deployed. */
	public static Launcher elsewhere(Launcher host, Path dir) throws Exception {
		// The old host is stopped before the new one starts in dir/other. Callers must store the
		// returned launcher in their host field.
		host.stop();
		return startWithSample(Files.createDirectories(dir.resolve("other")).toFile());
	}

	/** Sets the size of a configurable of /sample under a lock. */
	static void setSize(String id, String size) throws Exception {
		IMutableConfigurable c = sample().getAndLockConfigurable(id, 10000, 20000);
		c.setPropertyValue("size", size);
		// The replace happens while the lock is held, and the unlock comes after it.
		sample().replaceConfigurable(c);
		c.unlock();
	}

	@Test
	void exportWritesArchiveSdaAndPar() throws Exception {
		IConfigImportExportManager ie = ConfigurationImportExport.getInstance();
		CAdescriptor descriptor = new CAdescriptor("exported");
		descriptor.setVersion("2.5");
		IConfigExport export = ie.newExport("exp", descriptor, IConfigClientContext.createContext());
		export.addConfigPlugin(sample(), false);
		Map<String, byte[]> archive = unzip(export.doExport());
		String manifest = new String(archive.get("META-INF/MANIFEST.MF"));
		// The manifest carries the descriptor's name and its version 2.5.
		assertTrue(manifest.contains("CA-Name: exported") && manifest.contains("CA-Version: 2.5"), manifest);
		assertTrue(archive.keySet().containsAll(Set.of("install/data/sample/first.co.xml", "install/data/sample/second.co.xml")));

		// The SDA nests the config archive as exported.configarchive next to its own manifest.
		Map<String, byte[]> sda = unzip(((IConfigSDAExport) export).doSdaExport("exported"));
		assertTrue(unzip(sda.get("exported.configarchive")).containsKey("install/data/sample/first.co.xml"));
		assertTrue(sda.containsKey("META-INF/MANIFEST.MF"));
		Map<String, byte[]> par = unzip(export.doParExport("exported"));
		// The PAR nests the config archive under PORTAL_INF/config.
		assertTrue(unzip(par.get("PORTAL_INF/config/exported.configarchive")).containsKey("install/data/sample/second.co.xml"));
		assertTrue(par.containsKey("META-INF/MANIFEST.MF"), par.keySet().toString());

		// After termination, the export is expected to be gone from the manager and no transport
		// package named "exp" to remain.
		export.terminateExport();
		assertTrue(export.isTerminated());
		assertEquals(0, ie.getExports().length);
		assertFalse(ConfigTransportServiceLocator.getInstance(true).getExistingCTPIds().contains("exp"));

		// the form without an owner, which the SDA and CTS exports name, writes what was added
		IConfigExport ownerless = ie.newExport("ownerless", descriptor);
		ownerless.addConfigurable(sample().getConfigurable("first"));
		assertTrue(unzip(ownerless.doExport()).containsKey("install/data/sample/first.co.xml"));
		ownerless.terminateExport();
	}

	@Test
	void exportFollowsReferencesAndDropsRemovedConfigurables() throws Exception {
		IConfigImportExportManager ie = ConfigurationImportExport.getInstance();
		// made by its public constructor, without a package: first and the partner it references
		ConfigExport local = new ConfigExport((ConfigImportExportManager) ie, null, "local");
		local.addConfigurableWithRefs(sample().getConfigurable("first"), 1);
		assertTrue(unzip(local.doExport()).keySet().containsAll(Set.of("install/data/sample/first.co.xml", "install/data/sample/second.co.xml")));
		local.terminateExport();

		// A null descriptor is accepted for an export.
		IConfigExport export = ie.newExport("removed", null);
		export.addConfigurable(sample().getConfigurable("first"));
		export.addConfigurable(sample().getConfigurable("second"));
		// Removing first after adding it keeps first out of the written archive.
		export.removeConfigurable(sample().getConfigurable("first"));
		Map<String, byte[]> archive = unzip(export.doExport());
		assertTrue(archive.containsKey("install/data/sample/second.co.xml") && !archive.containsKey("install/data/sample/first.co.xml"), archive.keySet().toString());
		export.terminateExport();
	}

	@Test
	void importAddsUpdatesAndPreviews() throws Exception {
		Map<String, String> values = new HashMap<>(Map.of("size", "5", "mode", "auto"));
		// Third exists only in the current store. It is exported to a file, and then the store is
		// replaced, so each later import finds it new or changed.
		sample().addConfigurable(sample().createConfigurable("third", values, "SampleClass"));
		IConfigImportExportManager ie = ConfigurationImportExport.getInstance();
		IConfigExport export = ie.newExport("third", null);
		export.addConfigurable(sample().getConfigurable("third"));
		File archive = dir.resolve("third.configarchive").toFile();
		Files.write(archive.toPath(), export.doExport());
		export.terminateExport();

		host = elsewhere(host, dir);

		// A preview reports third as added but does not create it, as the next line checks.
		assertTrue(ie.importConfgArchive(archive, true).getAddedConfigurables().contains("sample/third.co.xml"));
		assertNull(sample().getConfigurable("third"));
		IConfigImportInfo info = ie.importConfgArchive(archive, false);
		assertTrue(info.getAddedConfigurables().contains("sample/third.co.xml"), info.getAddedConfigurables().toString());
		assertEquals("5", sample().getConfigurable("third").getPropertyValue("size"));

		// After size is set to 9, the import reports third as updated and restores 5 from the
		// archive.
		setSize("third", "9");
		assertEquals(Set.of("sample/third.co.xml"), ie.importConfgArchive(archive, false).getUpdatedConfigurables());
		assertEquals("5", sample().getConfigurable("third").getPropertyValue("size"));

		setSize("third", "9");
		// An import by stream also restores size 5 from the archive.
		ie.newImport("stream", IConfigClientContext.createContext(), new FileInputStream(archive));
		assertEquals("5", sample().getConfigurable("third").getPropertyValue("size"));
	}

	@Test
	void importReportsErrorsAndWarningsAndDescriptorsListArchives() throws Exception {
		IConfigImportExportManager ie = ConfigurationImportExport.getInstance();
		// A missing file does not throw. The preview reports a DeployerException as its first
		// error and gives one warning.
		IConfigImportInfo missing = ie.importConfgArchive(dir.resolve("missing.configarchive").toFile(), false);
		assertInstanceOf(DeployerException.class, missing.getPreviewErrors().get(0));
		assertEquals(1, missing.getImportWarnings().size());

		// An unknown element in first.co.xml makes the import warn "Cannot parse [first]" instead
		// of failing.
		File broken = ServiceTest.sampleWith(dir, "install/data/sample/first.co.xml", "<Configurable><unknown/></Configurable>");
		IConfigImportInfo warned = ie.importConfgArchive(broken, false);
		assertTrue(warned.getImportWarnings().get(0).startsWith("Cannot parse [first]"), warned.getImportWarnings().toString());
		// Keeping only the first half of the archive's bytes gives a truncated zip, and importing
		// it by stream throws.
		byte[] cut = Arrays.copyOf(Files.readAllBytes(broken.toPath()), (int) broken.length() / 2);
		assertThrows(ImportExportConfigException.class, () -> ie.newImport("cut", IConfigClientContext.createContext(), new ByteArrayInputStream(cut)));

		Map<String, String> versions = new TreeMap<>();
		for (ICAdescriptor d : ie.getCAdescriptors()) {
			versions.put(d.getName(), d.getVersion());
		}
		// Only the system and sample archives are deployed, and both are at version 1.0.
		assertEquals(Map.of("system", "1.0", "sample", "1.0"), versions);
	}
}
