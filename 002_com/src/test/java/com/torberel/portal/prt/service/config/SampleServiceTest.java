package com.torberel.portal.prt.service.config;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import host.Launcher;

/** Base of the tests that run on a started service with the sample deployed. */
public abstract class SampleServiceTest {

	@TempDir
	protected Path dir;
	protected Launcher host;

	@BeforeEach
	void start() throws Exception {
		host = startWithSample(dir.toFile());
	}

	@AfterEach
	void stop() {
		host.stop();
	}

	/** A service started on a store of its own, with the sample deployed. */
	public static Launcher startWithSample(File globalDir) throws Exception {
		Launcher launcher = new Launcher(globalDir, new Properties());
		launcher.start();
		launcher.deploy("sample", ServiceTest.SAMPLE);
		return launcher;
	}
}
