/*
 * Tests the transport service against the started service with the sample deployed. One test fills
 * a package with a configurable, the /sample plugin and a config class, and reads the stored items
 * back. It then writes the package as a zip, deletes a second package, and imports the zip into a
 * fresh store. The other test checks item removal and the stored creation time. Both use the base
 * class's host and dir, and the first test replaces host through elsewhere.
 */
package com.sap.netweaver.config.service.transport;

import static com.torberel.config.service.impexp.ImportExportTest.elsewhere;
import static com.torberel.config.service.impexp.ImportExportTest.sample;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.service.impexp.ImportExportTest;
import com.torberel.portal.prt.service.config.SampleServiceTest;
import com.torberel.portal.prt.service.config.ServiceTest;


/** Transport packages through the started service. */
public class TransportTest extends SampleServiceTest {

	@Test
	void packageListsWritesImportsElsewhereAndDeletes() throws Exception {
		// Third is not among the deployed configurables and has size 5, so finding size 5 after
		// the import shows it came from the package.
		sample().addConfigurable(sample().createConfigurable("third", new HashMap<>(Map.of("size", "5")), "SampleClass"));
		IConfigTransportService ts = ConfigTransportServiceLocator.getInstance(true);
		IConfigClientContext ctx = IConfigClientContext.createContext();
		// The space, slash and comma in the id check that the id comes back exactly as given.
		String id = "my pack/1,2";
		IConfigTransportPackage ctp = ts.createCTP(id, ctx, new HashMap<>());
		assertEquals(id, ctp.getId());
		ctp.add(sample().getConfigurable("third"));
		// The expected items show which flag each add call sets: adding the plugin at level 0 sets
		// includeSubPlugins, and adding the class at level 1 sets includeSubClasses with reference
		// level 1.
		ctp.add(sample(), 0, true);
		ctp.add(sample().getConfigClass("SampleClass"), 1, true);

		// the items come back from the store with their flags and reference level
		Map<String, String> items = new TreeMap<>();
		// Items are keyed by type and target path in a TreeMap, so the comparison does not depend
		// on the order the store returns them in.
		for (Object o : ctp.getItems()) {
			ICTPItem item = (ICTPItem) o;
			assertTrue(item.getCreationTime() > 0);
			items.put(item.getType() + " " + item.getTargetPath(), item.isExplicit() + " " + item.includeSubPlugins() + " "
					+ item.includeSubClasses() + " " + item.getReferenceLevel());
		}
		assertEquals(Map.of("Configurable /sample/third", "true false false 0", "Config Plugin /sample", "true true false 0",
				"Config Class /sample/SampleClass", "true false true 1"), items);
		assertTrue(ts.getExistingCTPIds().contains(id));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The archive is expected to hold first and second, which come in through the plugin item,
		// and third, which was added on its own.
		ctp.finalize(out);
		assertTrue(ImportExportTest.unzip(out.toByteArray()).keySet().containsAll(Set.of("META-INF/MANIFEST.MF",
				"install/data/sample/first.co.xml", "install/data/sample/second.co.xml", "install/data/sample/third.co.xml")));
		// the release comes from the installed system archive's /system/deployment configuration
		assertEquals(caVersion(getClass().getResourceAsStream("/system.configarchive").readAllBytes()), caVersion(out.toByteArray()));

		// The test expects /system/transport to hold no configurables once this package is
		// deleted, with the first package already finalized.
		IConfigTransportPackage other = ts.createCTP("other", ctx, new HashMap<>());
		other.add(sample().getConfigurable("first"));
		ts.deleteCTP("other", ctx);
		assertFalse(ts.getExistingCTPIds().contains("other"));
		assertEquals(0, ServiceTest.manager().getConfigPlugin("/system/transport").getConfigurables().length);

		// elsewhere returns a new host on a fresh store, and it must be assigned back to host so
		// the base class stops the right one.
		host = elsewhere(host, dir);
		assertNull(sample().getConfigurable("third"));
		// The test takes a null result from importCTP as a successful import.
		assertNull(ts.importCTP(id, ctx, new ByteArrayInputStream(out.toByteArray())));
		assertEquals("5", sample().getConfigurable("third").getPropertyValue("size"));
	}

	@Test
	void removesWholeItemIdsAndKeepsCreationTime() throws Exception {
		IConfigTransportService ts = ConfigTransportServiceLocator.getInstance(true);
		IConfigClientContext ctx = IConfigClientContext.createContext();
		IConfigTransportPackage ctp = ts.createCTP("pack", ctx, new HashMap<>());
		// the creation time is the stored one on a package just fetched
		assertEquals(ctp.getParameters().get("creationTime"), String.valueOf(ts.getCTP("pack", ctx).getCreationTime()));

		// the plugin's item id is contained in the configurable's, which is listed first
		ctp.add(sample().getConfigurable("first"));
		ctp.add(sample(), 0, true);
		String first = (String) ctp.getItemIds().get(0);
		// Removing the second id must leave the first, even though the first id contains the
		// second, so removal has to match whole ids.
		ctp.removeItem((String) ctp.getItemIds().get(1));
		assertEquals(List.of(first), ctp.getItemIds());
		// added again after the last one was removed, both items read back
		ctp.add(sample(), 0, true);
		// Both items read back after the re-add, so removing the last item did not break later
		// adds.
		assertEquals(2, ctp.getItems().size());
	}

	/**
	 * Reads the CA-Version main attribute from the manifest entry of a zip held in memory.
	 */
	private static String caVersion(byte[] archive) throws Exception {
		return new Manifest(new ByteArrayInputStream(ImportExportTest.unzip(archive).get("META-INF/MANIFEST.MF"))).getMainAttributes()
				.getValue("CA-Version");
	}
}
