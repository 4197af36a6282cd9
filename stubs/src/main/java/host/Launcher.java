/* Stand-in for the host server's part: starts the configuration service, hands it archives through the content service, stops it. */
package host;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.cluster.ClusterContext;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.monitor.ClusterMonitor;
import com.sap.engine.frame.container.ContainerContext;
import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.frame.core.CoreContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationHandlerFactory;
import com.sap.engine.frame.core.load.LoadContext;
import com.sap.engine.frame.core.locking.AdministrativeLocking;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.frame.state.ServiceState;
import com.sap.engine.services.content.container.api.Helper;
import com.sap.engine.services.content.handler.api.ContentHandlerInfo;
import com.sap.engine.services.content.handler.api.ContentOperationInfo;
import com.sap.engine.services.content.handler.api.ContentTransaction;
import com.sap.engine.services.content.handler.api.ContentDeployItem;
import com.sap.engine.services.content.handler.api.TransactionContext;
import com.sap.engine.services.content.handler.api.TransactionFactory;
import com.sap.engine.services.deploy.container.ContainerManagement;

/**
 * Does what the host does for the configuration service and no more: builds its context, creates
 * and starts it, deploys, updates or removes archives through its content handler, and stops it.
 * The store, users and locks outlive a stop, so a second start sees what the first one left.
 * Usage: Launcher archive.configarchive...
 */
public class Launcher {

	public static final String SERVICE_CLASS = "com.torberel.portal.prt.service.config.ConfigService";
	public static final String CONTENT_HANDLER = "ConfigFwkContentHandler";
	public static final int CLUSTER_ID = 4711;

	private final ConfigurationHandlerFactory store;
	private final Properties serviceProperties;
	private final AdministrativeLocking locking = new AdministrativeLocking();
	private final Helper content = new Helper();
	private final ContainerManagement containers = new ContainerManagement();
	private final File globalDir;
	private ApplicationServiceContext context;
	private ApplicationServiceFrame service;
	private boolean systemDeployed;

	public Launcher(File globalDir, Properties serviceProperties) {
		// Instance values are fixed in code here, while the real server reads them from its
		// instance profile.
		Properties profile = new Properties();
		profile.setProperty("INSTANCE_ID", "ID" + CLUSTER_ID);
		profile.setProperty("INSTANCE_HOST", "localhost");
		profile.setProperty("INSTANCE_NUMBER", "00");
		profile.setProperty("SYS_GLOBAL_DIR", globalDir.getAbsolutePath());
		this.globalDir = globalDir;
		this.store = new ConfigurationHandlerFactory(profile);
		this.serviceProperties = serviceProperties;
	}

	public void start() throws Exception {
		ObjectRegistry registry = new ObjectRegistry();
		registry.registerServiceInterface("tc~je~content", content);
		registry.registerProvidedInterface("container", containers);
		LoadContext loaders = new LoadContext();
		Class<?> serviceClass = Class.forName(SERVICE_CLASS);
		loaders.registerClassLoader("application", serviceClass.getClassLoader());
		context = new ApplicationServiceContext(
				new CoreContext(store, new ThreadSystem(), loaders, new LockingContext(locking)),
				new ServiceState("configuration", serviceProperties),
				new ClusterContext(new MessageContext(CLUSTER_ID), new ClusterMonitor(CLUSTER_ID)),
				new ContainerContext(registry));
		service = (ApplicationServiceFrame) serviceClass.getDeclaredConstructor().newInstance();
		service.start(context);
		if (!systemDeployed) {
			// the service's own content, deployed once before any other archive
			File system = new File(globalDir, "system.configarchive");
			try (java.io.InputStream in = serviceClass.getClassLoader().getResourceAsStream("system.configarchive")) {
				Files.copy(in, system.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			deploy("system", system);
			systemDeployed = true;
		}
	}

	public void stop() {
		service.stop();
		service = null;
	}

	public String[] deploy(String component, File... archives) throws Exception {
		return run(handlerInfo().getDeployTransactionFactory(), component, archives);
	}

	public String[] update(String component, File... archives) throws Exception {
		return run(handlerInfo().getUpdateTransactionFactory(), component, archives);
	}

	public String[] remove(String component) throws Exception {
		return run(handlerInfo().getRemoveTransactionFactory(), component, new File[0]);
	}

	public ApplicationServiceContext getContext() {
		return context;
	}

	public ConfigurationHandlerFactory getStore() {
		return store;
	}

	public ContainerManagement getContainers() {
		return containers;
	}

	private ContentHandlerInfo handlerInfo() {
		return content.getRegistryManager().getContentHandler(CONTENT_HANDLER).getInfo();
	}

	/**
	 * One transaction as the content service runs it: the component's own configuration is kept
	 * across transactions and committed or rolled back with the handler's transaction.
	 */
	private String[] run(TransactionFactory factory, String component, File[] archives) throws Exception {
		ConfigurationHandler handler = store.getConfigurationHandler();
		Configuration contentRoot;
		try {
			contentRoot = handler.openConfiguration("content", 1, false);
		} catch (com.sap.engine.frame.core.configuration.NameNotFoundException e) {
			contentRoot = handler.createRootConfiguration("content");
		}
		Configuration componentConfig = contentRoot.existsSubConfiguration(component)
				? contentRoot.getSubConfiguration(component) : contentRoot.createSubConfiguration(component);
		ContentTransaction transaction = factory.getTransactionInstance(new TransactionContext(componentConfig));
		ContentOperationInfo info;
		try {
			info = transaction.begin(new ContentDeployItem(archives, component));
		} catch (Exception e) {
			transaction.rollback();
			handler.rollback();
			handler.closeAllConfigurations();
			throw e;
		}
		transaction.commit();
		handler.commit();
		handler.closeAllConfigurations();
		return info.getArchiveNames();
	}

	public static void main(String[] args) throws Exception {
		File globalDir = Files.createTempDirectory("config-global").toFile();
		File[] archives = new File[args.length];
		for (int i = 0; i < args.length; i++) {
			archives[i] = new File(args[i]);
		}
		Launcher launcher = new Launcher(globalDir, System.getProperties());
		launcher.start();
		try {
			for (String name : launcher.deploy("launcher", archives)) {
				System.out.println("deployed " + name);
			}
		} finally {
			launcher.stop();
		}
	}
}
