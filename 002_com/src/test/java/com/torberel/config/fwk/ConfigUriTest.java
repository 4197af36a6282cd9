package com.torberel.config.fwk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigUriTest {

	@Test
	void parsesAndResolvesAgainstItsBase() throws Exception {
		ConfigUri base = new ConfigUri("//local/sample/SampleClass#frag");
		assertEquals("local", base.getAuthority());
		assertEquals("/sample/SampleClass", base.getPath());
		assertArrayEquals(new String[] { "sample", "SampleClass" }, base.getPathSegments());
		assertEquals("/sample", base.getBase().getPath());

		IConfigUri resolved = base.resolve(new ConfigUri("first"));
		assertEquals("local", resolved.getAuthority());
		assertEquals("/sample/SampleClass/first", resolved.getPath());
		// an absolute path keeps its path and takes only the authority
		assertEquals("/other", base.resolve(new ConfigUri("/other")).getPath());
		// built from its parts, and parsed back from its string form
		ConfigUri built = new ConfigUri("local", "/sample/first", null, "f");
		assertEquals("config://local/sample/first#f", built.toString());
		assertEquals("/sample/first", new ConfigUri(built.toString()).getPath());
		// another authority and a relative path keep their own form
		assertEquals("config://other/a", new ConfigUri("//other/a").toString());
		assertEquals("first", new ConfigUri("first").toString());
	}

	@Test
	void rejectsMalformedUri() {
		assertThrows(InvalidConfigUriFormat.class, () -> new ConfigUri("http://local/sample"));
		assertThrows(InvalidConfigUriFormat.class, () -> new ConfigUri("//local/a=b"));
	}
}
