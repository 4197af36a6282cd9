package com.torberel.config.service.impexp;

import com.sap.netweaver.config.service.transport.CTP;
import com.sap.netweaver.config.service.transport.ConfigTransportServiceLocator;
import com.sap.netweaver.config.service.transport.ICTPItem;
import com.sap.netweaver.config.service.transport.IConfigTransportPackage;
import com.sap.netweaver.config.service.transport.IConfigTransportPackageParameters;
import com.sap.netweaver.config.service.transport.IConfigTransportService;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.AlreadyExistLockConfigException;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.DependentLockConfigException;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.ILockable;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.LockConfigException;
import com.torberel.config.util.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements an export operation used by the ConfigImportExportManager.
 *
 * @see IConfigExport
 * @see com.torberel.config.service.impexp.ConfigImportExportManager
 */
public class ConfigExport implements IConfigExport, IConfigTransportPackageParameters, IConfigSDAExport, IConfigCTSExport {
	public static final long LOCK_TIMEOUT = 5000;
	public static final Location LOC = Location.getLocation(ConfigExport.class);
	public static final long LOCK_WAIT_TIMEOUT = 1000;
	// the id for this export operation
	private String id = null;

	// flag for auto-lock
	private boolean autoLock = false;

	// flag for automatic CA dependencies
	private boolean autoCAdependencies = true;

	// flag for force-export
	private boolean forceExport = true;

	// flag for terminated export operation
	private boolean terminated = false;

	// CAdescriptor (for this export operation)
	private CAdescriptor descriptor = null;

	// map to hold configurations
	private Map configurables = new HashMap();

	/**
	 * the parent import-export manager for this export operation
	 */
	private ConfigImportExportManager manager = null;

	private IConfigTransportPackage mm_ctp = null;

	boolean mm_requiresRestart = false;

	/**
	 * true if the last export operation requires restart from running artifacts
	 * standpoint
	 */
	public boolean isRestartRequired() {
		// Reset by every constructor. It is only set again after a CTP export has finished.
		return mm_requiresRestart;
	}

	/**
	 * the logger/tracer
	 */
	private static Location location = Location.getLocation(ConfigExport.class);
	/**
	 * Creates an export operation
	 */
	public ConfigExport(ConfigImportExportManager manager, ICAdescriptor descriptor, String id) throws ImportExportConfigException {
		try {
			if (manager == null)
				throw new Exception("null import-export manager !");

			if (id == null)
				throw new ImportExportConfigException("exp_id_null");

			// The id is trimmed before the emptiness check, so an id of only blanks is rejected as
			// exp_id_empty.
			this.id = id.trim();

			this.manager = manager;
			// The default descriptor is built from the untrimmed id. A given descriptor is passed
			// to the CAdescriptor constructor rather than stored as is.
			this.descriptor = (descriptor == null ? new CAdescriptor(id) : new CAdescriptor(descriptor));
			mm_requiresRestart = false;
			if (this.id.length() == 0)
				throw new ImportExportConfigException("exp_id_empty");
			location.infoT("[" + this.toString() + "] : created");
		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_cons_unexpected", e, e);
		}
	}
	/**
	 * Creates an export operation
	 */
	protected ConfigExport(ConfigImportExportManager manager, ICAdescriptor descriptor, String id, IConfigClientContext owner) throws ImportExportConfigException {
		// Validation runs first. Without an owner the package is created for a guest context, so
		// the content added still reaches the archive.
		this(manager, descriptor, id);
		try {
			createCTP(id, owner != null ? owner : IConfigClientContext.createContext());
			mm_requiresRestart = false;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_cons_unexpected", e, e);
		}
	}
	/**
	 * Creates an export operation
	 */
	protected ConfigExport(ConfigImportExportManager manager, ICAdescriptor descriptor, String id, IConfigTransportPackage ctp) throws ImportExportConfigException {
		this(manager, descriptor, id);
		mm_ctp = ctp;
		mm_requiresRestart = false;
	}
	public String getId() {
		return id;
	}
	public boolean isTerminated() {
		return terminated;
	}
	/**
	 * Returns the descriptor of the archive to be exported
	 */
	public IMutableCAdescriptor getExportedMutableCAdescriptor() {
		return descriptor;
	}

	/**
	 * Returns the list of configurables and dependent configurables to be exported
	 */
	public IConfigurable[] getExportedConfigurables() {
		if (mm_ctp != null) {
			try {
				List content = mm_ctp.getContent();
				// If the CTP cannot compute its content, an empty array is returned after logging,
				// rather than an exception.
				return (IConfigurable[]) content.toArray(new IConfigurable[content.size()]);
			} catch (ConfigException ce) {
				LogUtil.errorWithStack(location, "A problem occurred when calculating the CTP content.", ce);
				return new IConfigurable[0];
			}

		}
		return (IConfigurable[]) configurables.values().toArray(new IConfigurable[configurables.size()]);
	}

	public boolean isEmpty() {
		if (mm_ctp != null)
			return mm_ctp.isEmpty();
		else
			return configurables.isEmpty();
	}

	/**
	 * Returns the list of configurables and dependent configurables into a Map to be exported
	 */
	public Map getExportedConfigurablesAsMap() {
		// This is a read-only view of the local map keyed by URI path. It does not reflect CTP
		// content.
		return Collections.unmodifiableMap(configurables);
	}

	/**
	 * Returns true if the exported is configurations are not globally overwritten during import
	 */
	public boolean isForceExportedEnabled() {
		return forceExport;
	}

	/**
	 * Returns true if the exported is configurations are not globally overwritten during import
	 */
	public boolean isForceExportEnabled() {
		return forceExport;
	}

	/**
	 * Enables/disables the force-export mode of this export operation <br>
	 */
	public void enableForceExport() {
		if (location.beInfo())
			location.infoT("[" + this.toString() + "] : force-export enabled");
		forceExport = true;
	}

	/**
	 * Enables/disables the force-export mode of this export operation <br>
	 */
	public void disableForceExport() {
		if (location.beInfo())
			location.infoT("[" + this.toString() + "] : force-export disabled");
		forceExport = false;
	}

	public boolean isAutoCAdependencies() {
		return autoCAdependencies;
	}

	public void enableAutoCAdependencies() {
		autoCAdependencies = true;
	}

	public void disableAutoCAdependencies() {
		autoCAdependencies = false;
	}

	public boolean isAutoLocked() {
		return autoLock;
	}

	/**
	 * Enables/disables the auto-lock mode during export of this export operation
	 */
	public synchronized void enableAutoLock() {
		if (location.beInfo())
			location.infoT("[" + this.toString() + "] : auto-lock enabled");
		autoLock = true;
	}

	/**
	 * Enables/disables the auto-lock mode during export of this export operation
	 */
	public synchronized void disableAutoLock() {
		if (location.beInfo())
			location.infoT("[" + this.toString() + "] : auto-lock disabled");
		autoLock = false;
	}

	/**
	 * Add a set of configurables to export from their associated configuration plugins. If <code>deep</code>
	 * is true, then sub-plugins of the specified plugins are looked up and their configurables added too
	 */
	public void addConfigPlugins(IConfigPlugin[] plugins, boolean deep) throws ImportExportConfigException {
		// Level 0 takes the plugins' own configurables without following references.
		addConfigPluginsWithRefs(plugins, deep, 0, true);
	}

	/**
	 * Add a set of configurables to export from their associated configuration plugins with their dependent configurables. If <code>deep</code>
	 * is true, then sub-plugins of the specified plugins are looked up and their configurables added too
	 */
	public synchronized IConfigurable[] addConfigPluginsWithRefs(
		IConfigPlugin[] plugins,
		boolean deep,
		int refLevel,
		boolean force)
		throws ImportExportConfigException, MissingReferenceException {
		try {
			if (terminated) {
				throw new ImportExportConfigException("exp_plugins_terminated", this);
			}

			if (plugins == null)
				throw new ImportExportConfigException("exp_plugins_null", this);

			if (location.beInfo())
				location.infoT("[" + this.toString() + "] : add a set of plugins at level [" + refLevel + "]");

			// With a CTP attached, content goes to the CTP as well as to the local map.
			// getExportedConfigurables and isEmpty then answer from the CTP alone.
			if (mm_ctp != null) {
				for (int i = 0; i < plugins.length; i++) {
					mm_ctp.add(plugins[i], refLevel, deep);
				}
			}

			Map referenced = new HashMap();
			for (int i = 0; i < plugins.length; i++) {
				if (plugins[i] != null)
					retrieveReferencedConfigurables(plugins[i], referenced, refLevel, deep);
			}

			IConfigurable[] result = (IConfigurable[]) referenced.values().toArray(new IConfigurable[referenced.size()]);
			// Locks are taken on the plugins here, not on the resolved configurables. Locking and
			// unlocking do nothing unless auto-lock is on.
			try {
				for (int i = 0; i < plugins.length; i++) {
					if (plugins[i] != null)
						internal_lock(plugins[i]);
				}
				internal_addConfigurables(result);
			} finally {
				// Unlocks every non-null plugin, however far the lock loop got. An exception
				// thrown from here replaces any exception raised in the try block.
				for (int i = 0; i < plugins.length; i++) {
					if (plugins[i] != null)
						internal_unlock(plugins[i]);
				}
			}

			return result;

		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_plugins_unexpected", new Object[] { this, e }, e);
		}
	}

	/**
	 * Add a single configuration to export from its associated configuration plugin. If <code>deep</code>
	 * is true, then sub-plugins of the specified plugins are looked up and their configurables added too
	 */
	public void addConfigPlugin(IConfigPlugin plugin, boolean deep) throws ImportExportConfigException {
		addConfigPluginWithRefs(plugin, deep, 0, true);
	}

	/**
	 * Add a single configuration to export from its associated configuration plugin with its dependent
	 * configurables. If <code>deep</code> is true, then sub-plugins of the specified
	 * plugins are looked up and their configurables added too
	 */
	public IConfigurable[] addConfigPluginWithRefs(
		IConfigPlugin plugin,
		boolean deep,
		int refLevel,
		boolean force)
		throws ImportExportConfigException, MissingReferenceException {
		try {
			if (location.beDebug())
				location.infoT("[" + this.toString() + "] : add [" + plugin + "] with references at level [" + refLevel + "]");

			if (plugin == null)
				throw new ImportExportConfigException("exp_plugin_null", new Object[] { this });

			return addConfigPluginsWithRefs(new IConfigPlugin[] { plugin }, deep, refLevel, force);

		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_plugin_unexpected", new Object[] { this, e }, e);
		}
	}

	/**
	 * Add a set of configurables to export
	 */
	public void addConfigurables(IConfigurable[] configurables) throws ImportExportConfigException {
		// Level 0 adds only the given configurables.
		addConfigurablesWithRefs(configurables, 0, true);
	}

	/**
	 * Add a set of configurables to export with their dependent configurables
	 */
	public synchronized IConfigurable[] addConfigurablesWithRefs(IConfigurable[] configurables, int refLevel, boolean force) throws ImportExportConfigException, MissingReferenceException {
		try {
			if (terminated) {
				throw new ImportExportConfigException("exp_configurables_terminated", this);
			}

			if (configurables == null)
				throw new ImportExportConfigException("exp_configurables_null", this);

			if (location.beInfo())
				location.infoT("[" + this.toString() + "] : add a set of configurables with references at level [" + refLevel + "]");

			if (mm_ctp != null) {
				List allConfigurables = new ArrayList(Arrays.asList(configurables));

				mm_ctp.add(allConfigurables, refLevel);
			}

			Map referenced = new HashMap();
			retrieveReferencedConfigurables(configurables, referenced, refLevel);

			IConfigurable[] result = (IConfigurable[]) referenced.values().toArray(new IConfigurable[referenced.size()]);
			try {
				// The resolved set, including referenced configurables, is locked for the duration
				// of the add.
				for (int i = 0; i < result.length; i++) {
					if (result[i] != null)
						internal_lock(result[i]);
				}
				// real add here
				internal_addConfigurables(result);
			} finally {
				for (int i = 0; i < result.length; i++) {
					if (result[i] != null)
						internal_unlock(result[i]);
				}
			}
			return result;
		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_configurables_unexpected", new Object[] { this, e }, e);
		}
	}

	/**
	 * Add a single configuration to export
	 */
	public void addConfigurable(IConfigurable configurable) throws ImportExportConfigException {
		addConfigurableWithRefs(configurable, 0, true);
	}

	/**
	 * Add a single configuration to export with its dependent configurables
	 */
	public IConfigurable[] addConfigurableWithRefs(IConfigurable configurable, int refLevel) throws ImportExportConfigException, MissingReferenceException {
		return addConfigurableWithRefs(configurable, refLevel, true);
	}

	/**
	 * Add a single configuration to export with its dependent configurables
	 */
	public synchronized IConfigurable[] addConfigurableWithRefs(IConfigurable configurable, int refLevel, boolean force)
	throws ImportExportConfigException, MissingReferenceException {
		try {
			if (location.beDebug())
				location.infoT("[" + this.toString() + "] : add [" + configurable + "] with references at level [" + refLevel + "]");

			if (configurable == null)
				throw new ImportExportConfigException("exp_configurable_null", new Object[] { this });

			return addConfigurablesWithRefs(new IConfigurable[] { configurable }, refLevel, force);

		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_configurable_unexpected", new Object[] { this, e }, e);
		}
	}

	/**
	 * Removes a configuration from the list of configurables to export
	 */
	public void removeConfigurable(IConfigurable configurable) throws ImportExportConfigException {
		removeConfigurableWithRefs(configurable, 0, true);
	}

	/**
	 * Removes a configuration with its dependent configurations from the list of
	 * configurables to export
	 */
	public synchronized IConfigurable[] removeConfigurableWithRefs(IConfigurable configurable, int refLevel, boolean force) throws ImportExportConfigException, MissingReferenceException {
		try {

			if (terminated) {
				throw new ImportExportConfigException("exp_remove_terminated", this);
			}

			if (configurable == null)
				throw new ImportExportConfigException("exp_remove_null", this);

			if (location.beInfo())
				location.infoT("[" + this.toString() + "] : remove configurable [" + configurable.toString() + "]");

			Map referenced = new HashMap();
			retrieveReferencedConfigurables(configurable, referenced, refLevel);

			IConfigurable[] result = (IConfigurable[]) referenced.values().toArray(new IConfigurable[referenced.size()]);
			try {
				for (int i = 0; i < result.length; i++) {
					if (result[i] != null)
						internal_lock(result[i]);
				}
				// Only the given configurable leaves the local map and, with its own item, the CTP.
				// The resolved ones are locked and returned but stay in the export.
				configurables.remove(configurable.getUri().getPath());
				if (mm_ctp != null) {
					Iterator items = mm_ctp.getItems().iterator();
					while (items.hasNext()) {
						ICTPItem item = (ICTPItem) items.next();
						if (item.getItemType() == IConfigurable.CONFIGURABLE && item.getTargetPath().equals(configurable.getUri().getPath()))
							mm_ctp.removeItem(item);
					}
				}
			} finally {
				for (int i = 0; i < result.length; i++) {
					if (result[i] != null)
						internal_unlock(result[i]);
				}
			}

			return result;

		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_remove_unexpected", new Object[] { this, e }, e);
		}
	}

	/**
	 * Performs the configuration export operation to the specified outputstream in a zip-formatted
	 * archive. The outputstream is not automatically closed at the end of the operation.
	 */
	public synchronized void doExport(final OutputStream output) throws ImportExportConfigException {
		createConfigArchive(output);
	}
	/**
	 * Export config archive into PAR
	 * 
	 * @param output
	 *                         output
	 * @param archiveName
	 *                         archive name
	 */
	public void doParExport(OutputStream output, String archiveName) throws ImportExportConfigException {
		try {
			createParArchive(output, archiveName);
		} catch (IOException e) {
			throw new ImportExportConfigException(e.getMessage(), e);
		}
	}
	/**
	 * Export PAR
	 * 
	 * @param archiveName
	 * @return byte[] exported PAR 
	 * @throws ImportExportConfigException
	 */
	public byte[] doParExport(String archiveName) throws ImportExportConfigException {
		byte[] result = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doParExport(out, archiveName);
			out.flush();
			result = out.toByteArray();
        } catch (IOException e) {
            LOC.traceThrowableT(Severity.ERROR, "an IOException occured while exporting par archive", e);
            throw new ImportExportConfigException(e.getMessage(), e);
        }
        return result;
    }
	/**
	 * Export SDA
	 * 
	 * @param archiveName
	 * @return byte[] exported SDA 
	 * @throws ImportExportConfigException
	 */
	public byte[] doSdaExport(String archiveName) throws ImportExportConfigException {
		byte[] result = null;
		try {			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The SDA is built from the bytes of doExport(); the stream created just above is
			// replaced by the generator's result.
			out = SDAGenerator.generateSDA(doExport(), archiveName);
			out.flush();
			result = out.toByteArray();
        } catch (IOException e) {
            LOC.traceThrowableT(Severity.ERROR, "an IOException occured while exporting par archive", e);
            throw new ImportExportConfigException(e.getMessage(), e);
        }
        return result;
    }
	
	/**
	 * Update description for a given export
	 * 
	 * @param export
	 *                          export object
	 * @param creationUser
	 *                          creation user
	 * @param archiveName
	 *                          archive name
	 * @param archiveVersion
	 *                          archive version
	 * @param displayVersion
	 *                          true if we will set version
	 */
	public void updateCADescriptor(
		IConfigExport export,
		String creationUser,
		String archiveName,
		String archiveVersion,
		boolean displayVersion) {
		try {
			IMutableCAdescriptor CAdescriptor = export.getExportedMutableCAdescriptor();

			// name for config archive
			CAdescriptor.setName(archiveName);

			//setting version
			if (displayVersion)
				if (archiveVersion != null && !archiveVersion.equals(""))
					CAdescriptor.setVersion(archiveVersion);

			long systemTime = System.currentTimeMillis();
			// set creation date
			CAdescriptor.setCreationDate(formatCreationDate(systemTime));
			// set creation time
			CAdescriptor.setCreationTime(formatCreationTime(systemTime));

			// user which triggered archive creation
			CAdescriptor.setCreationUser(creationUser);

			// Falls back to "UNKNOWN" when the system property is absent.
			String systemName = "SID: " + System.getProperty("SAPSYSTEMNAME", "UNKNOWN");
			// getLocalHost can throw. Every exception here is logged, and the descriptor may be
			// left partly updated.
			CAdescriptor.setCreationMachine(
				systemName + "(" + InetAddress.getLocalHost().getHostName() + ")");

			CAdescriptor.setOwnerMode(IMutableCAdescriptor.OWNER_MODE_FORCE_INSTALL_OWNER);
		} catch (Exception ex) {
			LogUtil.errorWithStack(location, "unexpected error updating the descriptor of [" + export + "]", ex);
		}
	}
	/**
	 * Format creationDate parameter for ConfigArchive
	 * 
	 */
	protected String formatCreationDate(long time) {
		DateFormat formatter =
			DateFormat.getDateInstance(DateFormat.SHORT, Locale.ENGLISH);
		// The date comes from the current clock; the time argument is only used as a MessageFormat
		// argument.
		Date creationDate = new Date();
		String dateString = formatter.format(creationDate);

		// The formatted date itself is the pattern. A short English date has no braces, so the
		// result equals dateString.
		return MessageFormat.format(dateString, Long.toString(time), dateString);
	}
	/**
	 * Format creationTime parameter for ConfigArchive
	 * 
	 */
	protected String formatCreationTime(long time) {
		DateFormat formatter =
			DateFormat.getTimeInstance(DateFormat.SHORT, Locale.ENGLISH);
		Date creationTime = new Date();
		String dateString = formatter.format(creationTime);
		return MessageFormat.format(dateString, Long.toString(time), dateString);
	}
	/**
	 * Write into given stream *.par archive 
	 * 
	 * @param outputStream as output source
	 * @param archiveName
	 * @throws IOException
	 */
	private void createParArchive(OutputStream outputStream, String archiveName)
		throws IOException, ImportExportConfigException {
		try {
			ZipOutputStream zipStream = new ZipOutputStream(outputStream);
			zipStream.putNextEntry(
				new java.util.zip.ZipEntry("PORTAL_INF/config/" + archiveName + ".configarchive"));
			ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
			// The whole config archive is built in memory before it is written as the first entry.
			createConfigArchive(tempOutput);
			zipStream.write(tempOutput.toByteArray());
			zipStream.closeEntry();

			zipStream.putNextEntry(new java.util.zip.ZipEntry("PORTAL_INF/portalapp.xml"));
			// Uses the platform default charset. If building the XML fails, the entry is written
			// empty.
			zipStream.write(getPortallAppXml().getBytes());
			zipStream.closeEntry();

			zipStream.putNextEntry(new java.util.zip.ZipEntry("META-INF/MANIFEST.MF"));
			zipStream.write(createParManifest(archiveName));
			zipStream.closeEntry();

			zipStream.flush();
			zipStream.close();
		} catch (ImportExportConfigException e) {
			LOC.traceThrowableT(Severity.ERROR, "an ImportExportConfigException occured while creating par archive!", e);
			throw e;
		} catch (IOException e) {
			LOC.traceThrowableT(Severity.ERROR, "an IOException occured while creating par archive!", e);
			throw e;
		} finally {
			// This closes the caller's stream in every case, unlike doExport(OutputStream), which
			// leaves it open.
			outputStream.close();
		}
	}

	/**
	 * Performs the configuration export operation to the specified outputstream in a zip-formatted
	 * archive. The outputstream is not automatically closed at the end of the operation.
	 */
	private void createConfigArchive(final OutputStream output) throws ImportExportConfigException {
		try {
			if (location.beInfo()) {
				location.infoT("[" + this.toString() + "] : running");
			}
			if (terminated) {
				throw new ImportExportConfigException("exp_export_terminated", this);
			}
			if (output == null) {
				throw new ImportExportConfigException("exp_export_null", this);
			}

			// Bytes reach the output only through the transport package. An export built without a
			// CTP gets one here for a guest context, holding what it collected.
			if (mm_ctp == null) {
				createCTP(id, IConfigClientContext.createContext());
				mm_ctp.add(new ArrayList(configurables.values()), 0);
			}
			if (mm_ctp != null) {
				setExtraCTPInformation();
				// The descriptor must be handed to the CTP before finalize, or the archive is
				// written without it.
				mm_ctp.finalize(output, false);
				// Assumes the package is a CTP. Any other implementation fails the cast, and that
				// failure surfaces as exp_export_unexpected.
				mm_requiresRestart = ((CTP) mm_ctp).isRestartRequired();
			}
		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_export_unexpected", new Object[] { this, e }, e);

		}
	}

	/**
	 * Get portallapp xml content in string format
	 */
	private String getPortallAppXml() {
		String result = "";
        try {
        	javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        	javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element elementApplication = document.createElement("application"); 
            Element elApplCnfg = document.createElement("application-config");
            Element elComponents = document.createElement("components"); 
            Element elSrvs = document.createElement("services");
            document.appendChild(elementApplication);
            elementApplication.appendChild(elApplCnfg);
            elementApplication.appendChild(elComponents);
            elementApplication.appendChild(elSrvs);            	            
            javax.xml.transform.TransformerFactory trFact = javax.xml.transform.TransformerFactory.newInstance();
            Transformer transformer = trFact.newTransformer();
			// Serialises from the document element with a default transformer, giving application
			// with three empty child elements.
			DOMSource nodeSource = new DOMSource(document.getDocumentElement());
			StringWriter writer = new StringWriter();
			StreamResult res = new StreamResult(writer);
			transformer.transform(nodeSource, res);
			result = writer.toString();
        } catch (Exception e) {
            LOC.traceThrowableT(Severity.ERROR, "an Error occured during creating of portalapp.xml!\nWe will return empty string in this case!", e);
			result = "";
        }
		return result;
	}

	/**
	 * Create par file manifest
	 * 
	 * @param archiveName
	 * @return appropriate manifest distributed as byte array
	 * @throws IOException
	 */
	private byte[] createParManifest(String archiveName) throws IOException {
		ByteArrayOutputStream out = null;
		try {
			Manifest manifest = new Manifest();
			Attributes mainAttributes = manifest.getMainAttributes();
			
			// Manifest-Version is written as the first line of the manifest's main section.
			mainAttributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
			mainAttributes.putValue(
				Attributes.Name.SPECIFICATION_TITLE.toString(),
				archiveName);
			mainAttributes.putValue(Attributes.Name.SPECIFICATION_VENDOR.toString(), "SAP AG");
			mainAttributes.putValue(Attributes.Name.IMPLEMENTATION_VENDOR_ID.toString(), "sap.com");
			mainAttributes.putValue(Attributes.Name.IMPLEMENTATION_VENDOR.toString(), "SAP");
            mainAttributes.putValue("Comment", "This PAR file has been created via Cfg Fwk export utility!");
            Date creationDate = new Date(System.currentTimeMillis());
			// The timestamp comes from the current clock at manifest creation, not from the
			// descriptor.
			mainAttributes.putValue("Implementation-Date", creationDate.toGMTString());
            mainAttributes.putValue(Attributes.Name.IMPLEMENTATION_TITLE.toString(), archiveName + ".configarchive");
            
            out = new ByteArrayOutputStream();
			manifest.write(out);			
            out.flush();
			return out.toByteArray();
        } catch (IOException e) {
            LOC.traceThrowableT(Severity.ERROR, "an IOException occured while creating par manifest!", e);
            throw e;
        } finally {
            if (null != out) {
                out.close();
            }
        }
	}

	/**
	 * Passes the archive descriptor to the CTP as extra parameters
	 */
	private void setExtraCTPInformation() {
		// Only a CTP accepts the descriptor as extra parameters; other package types get nothing.
		if (mm_ctp instanceof CTP) {
			CTP ctp = (CTP) mm_ctp;
			ctp.setExtraParams(descriptor); //allways export this
		}
	}
	/**
	 * Forces this export operation to be terminated
	 */
	public synchronized void terminateExport() {
		try {
			location.infoT("[" + this.toString() + "] : terminated");

			// Termination runs at most once; later calls only log. Since terminated is set first,
			// a failure in removeExport or destroyCTP is logged and is not retried.
			if (!terminated) {
				this.terminated = true;
				// After termination the descriptor getter returns null, and every add, remove and
				// export call is refused with an *_terminated error.
				descriptor = null;
				configurables.clear();
				// The manager must be told before it is dropped; this call is the only use of the
				// manager field.
				manager.removeExport(this);
				manager = null;
				destroyCTP();
			}
		} catch (Exception e) {
			LogUtil.errorWithStack(
				location,
				"unexpected error terminating [" + this.toString() + "]",
				e);
		}
	}

	/**
	 * Returns a string representation of this export operation
	 */
	public String toString() {
		// Used in every log line, so it shows the lock mode and state at the time of logging.
		String lockString = autoLock ? "_(auto-lock)" : "(no-lock)";
		String stateString = terminated ? "(terminated)" : "(active)";
		return "export_" + id + "_" + stateString + lockString;
	}

	/*
	 * Add a set of configurables in this current export operation
	 */
	protected void internal_addConfigurables(IConfigurable[] configurables) throws Exception {
		for (int i = 0; i < configurables.length; i++) {
			if (configurables[i] != null)
				internal_addConfigurable(configurables[i]);
		}
	}

	/*
	 * Add a single configurable in this current export operation
	 */
	protected void internal_addConfigurable(IConfigurable configurable) throws Exception {
		if (configurable != null) {
			// Keyed by URI path, so adding a configurable whose path is already present replaces
			// the earlier entry. What is stored is the result of doClone, not the argument itself.
			this.configurables.put(configurable.getUri().getPath(), (configurable.doClone(configurable.getIdValue())));
			if (location.beDebug())
				location.debugT(
					"[" + this.toString() + "] : configurable added [" + configurable.toString() + "]");
		}
	}

	/*
	 * Lock the lockable if auto-lock enabled
	 */
	protected void internal_lock(ILockable lockable) throws ImportExportConfigException {
		try {
			if (autoLock && lockable != null) {

				// Any existing lock, whoever holds it, aborts the operation; the locker id goes
				// into the message.
				String lockerId = lockable.isLockedBy();

				if (lockerId != null)
					throw new ImportExportConfigException("exp_lock_already", new Object[] { this, lockable, lockerId });
				if (location.beDebug())
					location.debugT("[" + this.toString() + "] : lock [" + lockable.toString() + "]");
				// The lock is taken with LOCK_TIMEOUT (5000) and LOCK_WAIT_TIMEOUT (1000) as its
				// two arguments.
				lockable.lock(LOCK_TIMEOUT, LOCK_WAIT_TIMEOUT);
			}

		} catch (ImportExportConfigException e) {
			throw e;
		} catch (AlreadyExistLockConfigException e) {
			// The locker is not known in this path, so "?" stands in its message slot.
			throw new ImportExportConfigException("exp_lock_already", new Object[] { this, lockable, "?" }, e);
		} catch (DependentLockConfigException e) {
			throw new ImportExportConfigException("exp_lock_dependent", new Object[] { this, lockable }, e);
		} catch (LockConfigException e) {
			throw new ImportExportConfigException("exp_lock_error", new Object[] { this, lockable, e }, e);
		} catch (Exception e) {
			throw new ImportExportConfigException("exp_lock_unexpected", new Object[] { this, lockable, e }, e);
		}
	}
	/*
	 * Unlock the lockable if auto-lock enabled
	 */
	protected void internal_unlock(ILockable lockable) throws ImportExportConfigException {
		try {
			if (autoLock && lockable != null) {
				if (location.beDebug())
					location.debugT("[" + this.toString() + "] : unlock [" + lockable.toString() + "]");
				// Failures are wrapped with the lockable in the message. Callers invoke this from
				// finally blocks, so such a failure can hide the original exception.
				lockable.unlock();
			}

		} catch (Exception e) {
			throw new ImportExportConfigException(
				"unexpected error trying to unlock [" + lockable + "] : " + e.toString(),
				e);
		}
	}

	/**
	 * This method adds internal export mapping for each depending root plugin which:
	 * 1 - path is corresponding to the root plugin path or the sub-plugin of this one<br>
	 * 2 - command property explicitly tells the merger to perform a plugin import nevertheless of the
	 *         existance of the plugin in the target merge configuration <br>
	 */
	protected void internal_addExportMapping() throws ImportExportConfigException {
		try {

			IConfigPlugin systemCommandPlugin =
				Configuration.getInstance().getConfigManager("local").getConfigPlugin("/system/command");

			if (systemCommandPlugin == null) {
				throw new ImportExportConfigException(
					"unable to retrieve system plugin (/system/command) in local configuration");
			}

			if (systemCommandPlugin.getConfigClass("MergeCommandMapping") == null) {
				throw new ImportExportConfigException(
					"unable to retrieve system configclass (MergeCommandMapping) in local configuration");
			}

			Map rootPlugins = new HashMap();
			String[] uriSegments = null;
			Iterator configurabesIterator = configurables.values().iterator();
			while (configurabesIterator.hasNext()) {
				// Only the first path segment matters. Every configurable under the same root
				// yields one entry, so each root plugin gets a single mapping.
				uriSegments = ((IConfigurable) configurabesIterator.next()).getUri().getPathSegments();
				rootPlugins.put(uriSegments[0], uriSegments[0]);
			}

			Iterator rootPluginsIterator = rootPlugins.values().iterator();
			String rootPluginId = null;
			String exportMappingId = null;
			IMutableConfigurable exportMapping = null;
			while (rootPluginsIterator.hasNext()) {
				rootPluginId = (String) rootPluginsIterator.next();
				exportMappingId = "export_" + rootPluginId + "_mapping";
				int counter = 0;
				// Probes ids until one is free in /system/command. The candidates run
				// export_X_mapping, export_X_mapping_0, _1, _2 and so on.
				while (systemCommandPlugin.getConfigurable(exportMappingId) != null) {
					exportMappingId = "export_" + rootPluginId + "_mapping_" + counter;
					counter++;
				}
				// Each new mapping is created in the local /system/command plugin and also added
				// to this export under its own path.
				exportMapping = systemCommandPlugin.createConfigurable(exportMappingId, null, "MergeCommandMapping");
				exportMapping.setPropertyValue("uri", "/" + rootPluginId);
				exportMapping.setPropertyValue("command", "merge_plugin_force_install");
				internal_addConfigurable(exportMapping);
			}
		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			throw new ImportExportConfigException(
				"unexpected error adding export-mapping : " + e.toString(),
				e);
		}
	}

	// retrieve recursively the list of all referenced configurables
	protected void retrieveReferencedConfigurables(IConfigPlugin plugin, Map referenceds, int level, boolean deep) throws ImportExportConfigException {
		try {
			// Errors are logged and thrown, so a failing plugin fails the add.
			retrieveReferencedConfigurables(plugin.getConfigurables(), referenceds, level);

			if (deep) {
				IConfigPlugin[] plugins = plugin.getChildren();

				for (int i = 0; i < plugins.length; i++) {
					// Child plugins use the same level and map, so duplicates across the tree
					// collapse into one entry.
					retrieveReferencedConfigurables(plugins[i], referenceds, level, deep);
				}
			}
		} catch (ImportExportConfigException e) {
			throw e;
		} catch (Exception e) {
			LogUtil.errorWithStack(
				location,
				"error looking for configurables referenced in [" + plugin + "]",
				e);
			throw new ImportExportConfigException("exp_plugins_unexpected", new Object[] { this, e }, e);
		}
	}

	// retrieve recursively the list of all referenced configurables
	protected void retrieveReferencedConfigurables(
		IConfigurable[] configurables,
		Map referenceds,
		int level) {
		try {

			// Null entries are skipped. An exception stops the remaining entries but is only
			// logged.
			for (int i = 0; i < configurables.length; i++) {
				if (configurables[i] != null)
					retrieveReferencedConfigurables(configurables[i], referenceds, level);
			}
		} catch (Exception e) {
			LogUtil.errorWithStack(
				location,
				"error looking for configurables referenced in a set of configurables",
				e);

		}

	}

	// retrieve recursively the list of all referenced configurables
	protected void retrieveReferencedConfigurables(IConfigurable configurable, Map referenceds, int level) {
		try {
			// Already-seen URIs return at once, so a configurable reached twice is stored once and
			// the first instance wins. The map is keyed by getUri(), while the export map is keyed
			// by getUri().getPath().
			if (referenceds.get(configurable.getUri()) != null) {
				return;
			}

			// we put it, we are not anymore interessed in the closing action
			referenceds.put(configurable.getUri(), configurable);

			// Level 0 stops here; a positive level is decremented; a negative level is left
			// unchanged.
			if (level == 0)
				return;
			else if (level > 0)
				level--;

			// the configurables it references directly follow with the level left
			retrieveReferencedConfigurables(configurable.getReferencedConfigurables(1, null), referenceds, level);
		} catch (Exception e) {
			LogUtil.errorWithStack(
				location,
				"unexpected error retrieving configurables referenced by [" + configurable + "]",
				e);

		}
	}

	private void createCTP(String id, IConfigClientContext owner) throws Exception {
		Map parameters = new HashMap();
		// These parameters mark the package as an unrestricted export. The description uses the
		// default locale's short date and time.
		parameters.put("type", "export");
		parameters.put("description", "Config Export created on: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
		parameters.put("restricted", "false");

		IConfigTransportService ts = ConfigTransportServiceLocator.getInstance(true);
		mm_ctp = ts.createCTP(id, owner, parameters);
	}

	private void destroyCTP() throws Exception {
		if (mm_ctp != null) {
			// The package is deleted through the manager's service, not through the locator that
			// created it.
			ConfigImportExportManager.getCTPService().deleteCTP(mm_ctp);
			mm_ctp = null;
		}
	}

	/**
	 * 
	 * @see IConfigCTSExport#doExport()
	 */
	public byte[] doExport() throws ImportExportConfigException {

		byte[] result = null;
		try {
			// The flush is a no-op on a byte stream and is what the IOException catch covers.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			createConfigArchive(out);
			out.flush();
			result = out.toByteArray();

		} catch (IOException e) {

			LOC.traceThrowableT(Severity.ERROR, "an IOException occured while exporting configarchive", e);

			throw new ImportExportConfigException(e.getMessage(), e);

		}

		return result;
	}
}
