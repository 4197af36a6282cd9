/*
 * Runs against the started service with the sample plugin deployed, using host and dir from
 * SampleServiceTest. Before each test the manager and the /sample plugin are looked up again. The
 * helpers build SampleClass configurables, which callers add themselves, and lock existing ones,
 * which callers unlock or pass to removeConfigurable. The tests cover browsing, persistence across
 * a restart, check rules, list attributes, locks, event delivery, URI resolution, the helper, and
 * resource creation.
 */
package com.torberel.config.fwk.data;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.engine.lib.security.SecurityContext;
import com.sap.netweaver.config.util.ConfigHelper;
import com.torberel.config.event.ConfigEvent;
import com.torberel.config.event.IConfigEventListener;
import com.torberel.config.fwk.AlreadyExistLockConfigException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.ConfigurableRef;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigAttribute;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigProperty;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.ILockable;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.ITextProvider;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.portal.prt.service.config.SampleServiceTest;
import com.torberel.portal.prt.service.config.ServiceTest;

import sample.SampleResource;

/** Access to the started service with the sample deployed. */
public class AccessTest extends SampleServiceTest {

	/**
	 * Both fields are set by lookUpSample. Tests that restart or redeploy look plugin up again
	 * before reading through it.
	 */
	IConfigManager manager;
	IConfigPlugin plugin;

	@BeforeEach
	void lookUpSample() throws Exception {
		manager = ServiceTest.manager();
		plugin = manager.getConfigPlugin("/sample");
	}

	/**
	 * Only the first partner argument is used, and it goes into the partner property. The result
	 * is not added to the plugin.
	 */
	IMutableConfigurable create(String name, String title, String size, String mode, String... partner) throws Exception {
		Map<String, String> values = new HashMap<>(Map.of("title", title, "size", size, "mode", mode));
		if (partner.length > 0) {
			values.put("partner", partner[0]);
		}
		return plugin.createConfigurable(name, values, "SampleClass");
	}

	/**
	 * Lock the configurable before replacing or removing it, then unlock it or hand it to
	 * removeConfigurable.
	 */
	IMutableConfigurable locked(String name) throws Exception {
		IMutableConfigurable configurable = plugin.getConfigurable(name);
		configurable.lock(60000, 0);
		return configurable;
	}

	@Test
	void browse() throws Exception {
		assertTrue(java.util.Arrays.stream(manager.getConfigPlugins()).anyMatch(p -> p.getName().equals("sample")));
		IConfigClass configClass = plugin.getConfigClass("SampleClass");
		assertEquals("int", configClass.getAttribute("size").getTypeAsString());
		// Only the two deployed configurables, first and second, exist at the start of each test.
		assertEquals(2, plugin.getConfigurables().length);
		assertEquals("sample.SampleResource", plugin.getInfo("resource.demo"));
		assertEquals("Beispiel", plugin.getText(ITextProvider.TextToken.LABEL, Locale.GERMAN));
		// French has no label of its own, so the plugin falls back to the default label "Sample",
		// while German has its own.
		assertEquals("Sample", plugin.getText(ITextProvider.TextToken.LABEL, Locale.FRENCH));
		StringBuilder order = new StringBuilder();
		for (IConfigAttribute attribute : configClass.getSortedAttributes()) {
			order.append(attribute.getName()).append(' ');
		}
		// This pins the order that getSortedAttributes returns, which is not alphabetical.
		assertEquals("mode size partner name title ", order.toString());
	}

	@Test
	void createChangeRemoveAndReadBackAfterRestart() throws Exception {
		// Fourth is added here only so it can be removed; after the restart its absence shows the
		// removal was stored.
		plugin.addConfigurable(create("third", "Third", "30", "off"));
		plugin.addConfigurable(create("fourth", "Fourth", "40", "off"));
		IMutableConfigurable first = locked("first");
		first.setPropertyValue("size", "42");
		// properties handed over as items keep their values
		first.setProperties(new IConfigProperty[] { plugin.getConfigurable("second").getProperty("mode") });
		// The replace happens while the lock is still held, and the unlock comes after it.
		plugin.replaceConfigurable(first);
		first.unlock();
		plugin.removeConfigurable(locked("fourth"));

		// Restarting makes the later reads come from the store rather than from what is held in
		// memory.
		host.stop();
		host.start();
		plugin = ServiceTest.manager().getConfigPlugin("/sample");
		assertEquals("Third", plugin.getConfigurable("third").getPropertyValue("title"));
		assertEquals("42", plugin.getConfigurable("first").getPropertyValue("size"));
		// "auto" is the mode of second, so the property passed through setProperties kept its
		// value.
		assertEquals("auto", plugin.getConfigurable("first").getPropertyValue("mode"));
		assertNull(plugin.getConfigurable("fourth"));
	}

	@Test
	void checkRejectsEachBrokenRule() throws Exception {
		create("good", "Good", "100", "auto").check();
		// Each pair breaks one rule: a size that is not a number, 101, 0, and the mode "dim".
		// Because size 100 passes and 0 and 101 fail, the allowed range ends at 100 and starts
		// above 0. The third argument names the failing pair in the message.
		for (String[] bad : new String[][] { { "ten", "on" }, { "101", "on" }, { "0", "on" }, { "5", "dim" } }) {
			assertThrows(InvalidCheckConfigException.class, () -> create("bad", "Bad", bad[0], bad[1]).check(), bad[0] + bad[1]);
		}
		// A title of 41 characters is rejected.
		assertThrows(InvalidCheckConfigException.class, () -> create("bad", "x".repeat(41), "5", "on").check());
		// A partner that names no existing configurable is rejected.
		assertThrows(InvalidCheckConfigException.class, () -> create("dangling", "Dangling", "5", "on", "missing").check());
		// the checker that the config class names, loaded through the host's class loaders
		assertThrows(InvalidCheckConfigException.class, () -> create("bad", "refused", "5", "on").check());
	}

	@Test
	void listValuesSplitOnTheirSeparatorLiterally() throws Exception {
		String cc = "install/meta/lib/sample.configmeta/sample/SampleClass.cc.xml";
		// Redeploys the sample with SampleClass extended by a list attribute "tags" whose
		// separator is "|". The class file is read from ../sample relative to the working
		// directory.
		host.update("sample", ServiceTest.sampleWith(dir, cc, Files.readString(Path.of("../sample/" + cc)).replace("</ConfigClass>",
				"<attribute name=\"tags\" type=\"list\" listType=\"string\" separator=\"|\"/></ConfigClass>")));
		// The redeploy means the plugin is looked up again before the new attribute is used.
		plugin = manager.getConfigPlugin("/sample");
		IMutableConfigurable tagged = create("tagged", "Tagged", "5", "on");
		tagged.setPropertyValue("tags", "a|b");
		// "a|b" must split into a and b. If "|" were used as a regular expression it would match
		// the empty string, so the separator is taken literally.
		assertEquals(List.of("a", "b"), tagged.getPropertyValueAsObject("tags"));
	}

	@Test
	void lockRefusesASecondUser() throws Exception {
		IMutableConfigurable first = plugin.getConfigurable("first");
		// Runs the same lock sequence on a configurable, a plugin and the manager.
		for (ILockable lockable : new ILockable[] { first, plugin, manager }) {
			lockable.lock(60000, 0);
			// The test thread's lock reports the owner "config_fwk_service".
			assertEquals("config_fwk_service", lockable.isLockedBy());
			assertTrue(lockable.isLockedByMe());
			// The second thread sets a security context for the user "other" in the host's thread
			// context before it tries to lock. Its failure is wrapped first in RuntimeException
			// and then in ExecutionException, which is why the cause is taken twice.
			CompletableFuture<Void> other = CompletableFuture.runAsync(() -> {
				host.getContext().getCoreContext().getThreadSystem().getThreadContext()
						.setContextObject("security", new SecurityContext(() -> "other"));
				try {
					lockable.lock(60000, 0);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			ExecutionException refused = assertThrows(ExecutionException.class, other::get);
			assertInstanceOf(AlreadyExistLockConfigException.class, refused.getCause().getCause());
			// unlock returns true and clears the owner, so the next lockable in the loop starts
			// unlocked.
			assertTrue(lockable.unlock());
			assertNull(lockable.isLockedBy());
		}
	}

	@Test
	void eventsReachListenersOfTheDomainOnly() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<>();
		List<String> other = new CopyOnWriteArrayList<>();
		// One listener is registered for /sample and one for /other. The /other listener must see
		// nothing from the changes that follow.
		ConfigHelper.addConfigEventListener(listener("sample", seen), new String[] { "/sample" });
		ConfigHelper.addConfigEventListener(listener("other", other), new String[] { "/other" });
		// a listener that fails on each event still gets the later ones
		List<String> failing = new CopyOnWriteArrayList<>();
		ConfigHelper.addConfigEventListener(new IConfigEventListener() {
			public String getConfigListenerId() {
				return "failing";
			}

			public void configEvent(ConfigEvent event) {
				failing.add(event.getType().getValue());
				throw new IllegalStateException("refused");
			}
		}, new String[] { "/sample" });
		// a registration with a domain that does not parse leaves nothing behind
		assertThrows(InvalidEntryException.class,
				() -> ConfigHelper.addConfigEventListener(listener("partial", other), new String[] { "/sample", "http://x/y" }));
		// Adding, updating and removing third should produce exactly three events.
		plugin.addConfigurable(create("third", "Third", "30", "off"));
		IMutableConfigurable third = locked("third");
		third.setPropertyValue("size", "31");
		plugin.replaceConfigurable(third);
		plugin.removeConfigurable(locked("third"));
		// await returns quietly on timeout, so the assertion after it is what fails the test.
		await(() -> seen.containsAll(List.of("CONFIGURABLE_ADDED", "CONFIGURABLE_UPDATED", "CONFIGURABLE_DELETED")));
		assertTrue(seen.containsAll(List.of("CONFIGURABLE_ADDED", "CONFIGURABLE_UPDATED", "CONFIGURABLE_DELETED")), seen.toString());
		// Even though this listener throws on every event, it is expected to see all three in
		// order.
		await(() -> failing.size() == 3);
		assertEquals(List.of("CONFIGURABLE_ADDED", "CONFIGURABLE_UPDATED", "CONFIGURABLE_DELETED"), failing);
		seen.clear();

		// a deploy that changes a configurable and the plugin's texts
		assertEquals("Sample", plugin.getText(ITextProvider.TextToken.LABEL, Locale.ENGLISH));
		// The redeploy changes 50 to 51 in second.co.xml and replaces the plugin label.
		host.update("sample", ServiceTest.sampleWith(dir, "install/data/sample/second.co.xml",
				Files.readString(Path.of("../sample/install/data/sample/second.co.xml")).replace("50", "51"),
				"install/meta/lib/sample.configmeta/sample/bundles/plugin.properties", "lbl=Changed"));
		await(() -> !seen.isEmpty());
		// The short wait after the first event lets any extra event arrive. The test then expects
		// a single CONFIGURABLE_UPDATED, so the text change raises no configurable event.
		Thread.sleep(200);
		assertEquals(List.of("CONFIGURABLE_UPDATED"), seen);
		assertTrue(other.isEmpty(), other.toString());
		// The new label is read through a plugin fetched again after the redeploy.
		assertEquals("Changed", manager.getConfigPlugin("/sample").getText(ITextProvider.TextToken.LABEL, Locale.ENGLISH));
	}

	/** Events arrive through the service's executor: waits up to five seconds for them. */
	static void await(java.util.function.BooleanSupplier arrived) throws InterruptedException {
		// Polls 50 times at 100 ms, which is five seconds at most.
		for (int i = 0; i < 50 && !arrived.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Records each event's type value in the given list.
	 */
	static IConfigEventListener listener(String id, List<String> seen) {
		return new IConfigEventListener() {
			public String getConfigListenerId() {
				return id;
			}

			public void configEvent(ConfigEvent event) {
				seen.add(event.getType().getValue());
			}
		};
	}

	@Test
	void urisResolveToItemsAndReferencesToTargets() throws Exception {
		IConfigUriResolver resolver = Configuration.getInstance().getConfigUriResolverInstance();
		// The resolver gives the plugin for one path segment, and the class or the configurable
		// for two. For three segments it gives the attribute or the property.
		assertSame(plugin, resolver.getItem(new ConfigUri("/sample")));
		assertEquals("SampleClass", ((IConfigClass) resolver.getItem(new ConfigUri("/sample/SampleClass"))).getName());
		assertEquals("size", ((IConfigAttribute) resolver.getItem(new ConfigUri("/sample/SampleClass/size"))).getName());
		assertEquals("first", ((IConfigurable) resolver.getItem(new ConfigUri("/sample/first"))).getIdValue());
		assertEquals("10", ((IConfigProperty) resolver.getItem(new ConfigUri("/sample/first/size"))).getValueAsString());

		// The partner property of first holds a reference that resolves to second.
		ConfigurableRef ref = (ConfigurableRef) plugin.getConfigurable("first").getPropertyValueAsObject("partner");
		assertEquals("second", ref.getConfigurable().getIdValue());
		// the partner reference is exclusive: a second configurable pointing at the same target gets nothing
		plugin.addConfigurable(create("third", "Third", "30", "off", "second"));
		// Third also names second as partner. Because second is already referenced by first,
		// third's reference resolves to null.
		assertNull(((ConfigurableRef) plugin.getConfigurable("third").getPropertyValueAsObject("partner")).getConfigurable());
	}

	@Test
	void helperReturnsTheSameItems() throws Exception {
		// The two plugins are compared by their URI strings.
		assertEquals(plugin.getUri().toString(), ConfigHelper.getConfigPlugin("/sample").getUri().toString());
		assertEquals("10", ConfigHelper.getPluginConfigurable("/sample", "first").getPropertyValue("size"));
		assertEquals(2, ConfigHelper.getPluginConfigurables("/sample").length);
		assertEquals("auto", ConfigHelper.getPluginConfigurableProperties("/sample", "second").getProperty("mode"));
	}

	@Test
	void resourceIsCreatedThroughTheLoadContext() throws Exception {
		com.torberel.config.fwk.IConfigResourceContext context = new com.torberel.config.fwk.IConfigResourceContext() {
		};
		// The resource is expected to keep the context it was created with.
		SampleResource resource = (SampleResource) plugin.getConfigResource("demo", context);
		assertSame(context, resource.context);
		// A resource name the plugin does not know gives null.
		assertNull(plugin.getConfigResource("none", context));
		// The default provider creates a resource from a class name alone.
		assertNotNull(Configuration.getDefaultProvider().createConfigResource("sample.SampleResource"));
	}
}
