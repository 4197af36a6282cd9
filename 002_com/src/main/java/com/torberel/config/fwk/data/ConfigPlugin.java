/*
 * Models one node of a tree of configuration plugins, built recursively from nested Properties.
 * Entries marked as classes become ConfigClass objects, resolved parent-first, and other nested
 * entries become child plugins. Configurables are not read at construction: the first call that
 * needs them loads them from persistent storage into a cache, and any whose class is missing or
 * whose construction fails are kept as raw properties. Add, remove and replace validate the object
 * and its lock, write to storage, refresh the cache from what was stored and send a cluster event.
 * The maps are shared state guarded by operationLock, and checkWithWarning records the latest
 * check result for the state getters.
 */
package com.torberel.config.fwk.data;

import com.sap.engine.frame.cluster.ClusterException;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.nw.kmc.readonly.api.ReadOnlyException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.event.EventProxy;
import com.torberel.config.fwk.AlreadyExistLockConfigException;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.DependentLockConfigException;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigResource;
import com.torberel.config.fwk.IConfigResourceContext;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.config.fwk.ITextProvider;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InternalConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidConfigUriFormat;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.config.fwk.InvalidLockException;
import com.torberel.config.fwk.LockConfigException;
import com.torberel.config.fwk.WarningCheckConfigException;
import com.torberel.config.fwk.meta.ConfigClass;
import com.torberel.portal.prt.config.deploy.PersistenceUtils;
import com.torberel.portal.prt.service.config.ConfigService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConfigPlugin implements IConfigPlugin {

	
	/**
	 * Prefix for header keys that name resources: getConfigResource looks up PROP_RESOURCE plus
	 * the resource id, and reads the provider under the fixed key
	 * resource.IConfigResourceProvider.
	 */
	public final static String PROP_RESOURCE = "resource.";
    public final static String PROP_RESOURCE_PROVIDER = PROP_RESOURCE+"IConfigResourceProvider";
	/**
	 * Suffix added to the plugin path to form bundleUri, where getText looks up localized texts; a
	 * plugin at /a/b reads /a/b/bundles/plugin.
	 */
	public final static String PLUGIN_BUNDLE_PATH = "/bundles/plugin";
	/**
	 * Name of the header bundle under the plugin path that getInfo reads, for example
	 * /a/b/plugin.header.
	 */
	public final static String PLUGIN_HEADER_PROPERTIES = "plugin.header";
	
	/**
	 * Result codes of updateLocally(String). UNDEFINED remains when a new entry could not be
	 * built; the other codes say whether the entry was dropped, reinitialised or added.
	 */
	public final static int EVENT_UNDEFINED = -1;
	public final static int EVENT_DELETE = 0;
	public final static int EVENT_UPDATE = 1;
	public final static int EVENT_ADD = 2;
	
	private static Location LOC = Location.getLocation(ConfigPlugin.class.getName());
	
    
    private String name;
    /**
     * Stays null for a plugin whose given parent has the empty path, so such a plugin reports no
     * parent and getText does not fall back past it.
     */
    private IConfigPlugin parent = null;
    protected IConfigUri uri = null;
    protected ConfigUri bundleUri = null;
    private ConfigManager configManager = null;
    
    private Map<String, ConfigPlugin> childPlugins = null;
    private Map<String, ConfigClass> childClasses = null;
    /**
     * Null until the first load through getChildConfigurables. deleteConfigClass and
     * addConfigClass read null as nothing loaded yet and skip their configurable work.
     */
    private Map<String, Configurable> childConfigurables = null;
    /**
     * Stored entries of configurables that could not be built, kept so addConfigClass can retry
     * them once their class arrives; it is created together with childConfigurables.
     */
    private Map<String, Properties> unresolvedConfigurables = null;
    /**
     * Raw class properties keyed by class name. An entry stays here while its parent class is
     * unresolved, while it has no classinfo, or while its ConfigClass constructor fails.
     */
    private Map<String, Properties> unresolvedClasses = null;
    private String path;
    /**
     * Maps an alias to a configurable name; getConfigurable consults it only when no configurable
     * has the asked name. This class only reads it, and getAliasesToNamesMap hands out the live
     * map.
     */
    private Map<String, String> aliasesToNames = null;
    
    /**
     * Starts as NOT_CHECKED and is changed only by checkWithWarning, which may also set
     * CHECKED_WARNING; getState hides that warning state.
     */
    private int checkState = NOT_CHECKED;
    private InvalidCheckConfigException checkException = null;

    /**
     * Guards the plugin, class and configurable maps. The lock is reentrant, so methods that hold
     * it may call getChildConfigurables or resolveClasses again.
     */
    private final Object operationLock = new Object();
    
    // initialise the plugin from the properties
    // collect unresolved classes
    // collect only no-class objects for children
    public ConfigPlugin(String plugin_name, IConfigPlugin parent, ConfigManager configmanager, Properties props) throws InitialConfigException {
       
    	// Nothing can be built without properties, so a null map fails before any field is set;
    	// toString then shows the plugin as undefined because uri is still null.
    	if (props == null) {
			throw new InitialConfigException(
					"Cannot initialise plugin because of <null> plugin properties : " + this);
		}
        
		
    	this.name = plugin_name;
        // A parent with the empty path is not kept, but path below is still taken from the given
        // parent. A child named b of such a root therefore gets the URI /b and no parent.
        this.parent = parent != null && parent.getUri().getPath().equals("") ? null : parent;
        this.path = parent == null ? "" : parent.getUri().getPath();
        this.configManager = configmanager;
        try {
        	// uri must be set before initialisePlugins, because each child plugin builds its own
        	// path from this plugin's getUri(). With parent path /a and name b, the URI is /a/b
        	// and the bundle URI is /a/b/bundles/plugin.
        	uri = new ConfigUri(path+"/"+plugin_name,IConfigPlugin.PLUGIN);
			bundleUri = new ConfigUri(uri.getPath()+PLUGIN_BUNDLE_PATH);
		} catch (InvalidConfigUriFormat e) {
			throw new InitialConfigException(
					"Cannot construct URIs for plugin ["+this+"]. Details: "+e.getMessage(), e);
		}
        // Classes are collected and resolved before child plugins are built; configurables are
        // left for the first lazy load.
        aliasesToNames = new HashMap<String, String>();
        initialiseClasses(props);
        resolveClasses(true);
        initialisePlugins(props);
    }
    
   
    /**
     * Puts each nested Properties value that carries ##_class_## into unresolvedClasses, keyed by
     * that value rather than by the outer key. Non-Properties values and nested entries without
     * the marker are ignored here. If two entries name the same class, only the one met last is
     * kept.
     */
    private void initialiseClasses(Properties props) {
        childClasses = new HashMap<String, ConfigClass>();
        unresolvedClasses = new HashMap<String, Properties>();
                
        for (Object key : props.keySet()) {
			Object value = props.get(key);
			
			if (value instanceof Properties) {
				Properties p = (Properties)value;
				if (p.getProperty("##_class_##") != null ) {
					unresolvedClasses.put(p.getProperty("##_class_##"), p);
				}
			}
		}
        
	}
    
	/**
	 * Repeats passes over unresolvedClasses until one pass resolves nothing. A class is built only
	 * when it has classinfo and either extends nothing or extends a class already in childClasses.
	 * For A extends B, pass one builds B, pass two builds A, and pass three finds nothing and
	 * stops. Classes resolved in a pass are merged only after the pass, so the map is not changed
	 * while it is iterated.
	 */
	private void resolveClasses(boolean reportProblems) {
		final String subLoc = "resolveClasses";
		HashMap<String,ConfigClass> newlyResolved = new HashMap<String,ConfigClass>();
       
        synchronized (operationLock) {
	        while (true) {
					newlyResolved.clear();
					
					for (String key : unresolvedClasses.keySet()) {
					    Properties val = unresolvedClasses.get(key);
					    Properties classinfo = (Properties)val.get("##_classinfo_##");
					    
					    if (classinfo != null) {
					    	
					        String extend = classinfo.getProperty(IConfigClass.InfoToken.EXTENDS.getValue());
				    	
					        if (extend != null) {
					            if (!childClasses.containsKey(extend)) {
					                // parent not found in resolved classes
					                continue;
					            }
					        }
					        ConfigClass parent = extend == null ? null : childClasses.get(extend);
					        try {
					            ConfigClass clazz = new ConfigClass(key, this, val, parent);
					            newlyResolved.put(key,clazz);
				            } catch (InitialConfigException e) {
				                LOC.traceThrowableT(Severity.ERROR,"Cannot construct ConfigClass ["+key+"] in plugin ["+this+"]",e);
				            }
					    }
					    else {
					    	LOC.errorT(subLoc, "Class ["+key+"] without classinfo attribute in plugin ["+this+"]");
					    }
					}
					
					// Entries that still fail are retried on every pass, so the loop stops only
					// when a whole pass adds nothing.
					if (newlyResolved.isEmpty()) break;
				
					for (String name : newlyResolved.keySet()) {
				        unresolvedClasses.remove(name);
				        childClasses.put(name, newlyResolved.get(name));
				    }
	        }  
			
			
			
			// addConfigClass passes false, so the retry after adding one class does not warn about
			// classes that are still waiting.
			if (!unresolvedClasses.isEmpty() && reportProblems) {
			    LOC.warningT("Plugin ["+this+"] has unresolved classes: "+unresolvedClasses.keySet());
			}
        }
	}



	/**
	 * Builds a child ConfigPlugin, with this plugin as parent, for each nested Properties value
	 * without the class marker, keyed by the outer key. Each child recursively builds its own
	 * classes and children. A child that fails to initialise is logged and left out.
	 */
	private void initialisePlugins(Properties props) {
         
        childPlugins = new HashMap<String, ConfigPlugin>();
        for (Object key : props.keySet()) {
			Object value = props.get(key);
			
			if (value instanceof Properties) {
				Properties p = (Properties)value;
				if ((p.getProperty("##_class_##")) == null ) {
					try {
						// The cast assumes that keys of nested plugin entries are strings.
						String name = (String)key;
			            ConfigPlugin plugin = new ConfigPlugin(name, this, configManager, p);
			            childPlugins.put(name, plugin);
			        } catch (InitialConfigException e) {
	                     LOC.traceThrowableT(Severity.ERROR,"Cannot construct ConfigPlugin ["+key+"] in plugin ["+this+"]",e);
				    }
				}
			}
		}
             
    }
    
    
    /**
     * It must be used if the childConfigurables are required only.
     * It ensures that all configurables are present. 
     * Otherwise they will be initialised.
     * @return the child configurables
     * @throws CannotAccessConfigException
     */
    private Map<String, Configurable> getChildConfigurables() throws CannotAccessConfigException {
    	// Loading under the lock means concurrent first calls load only once. The live map itself
    	// is returned, so a caller that changes it changes the cache.
    	synchronized (operationLock) {
    		if (childConfigurables == null) initialiseConfigurables();
    	}
    	return childConfigurables;
    }
    
    
    /**
     * It must be used by the methods which does not throw a CannotAccessConfigException.
     * @return the map
     * @throws InternalConfigException
     */
    private Map<String, Configurable> getConfigurablesInternal() throws InternalConfigException {
    	// Wraps the access failure in InternalConfigException for callers that do not declare
    	// CannotAccessConfigException.
    	try {
			return getChildConfigurables();
		} catch (CannotAccessConfigException e) {
			throw new InternalConfigException(e);
		}
    }

    /**
     * Sync block will be entered during the execution.
     * The child configurables and the unresolved configurables are created anew.
     * 
     * The result might be:
     * 1. Collected configurables.
     * 2. Empty child collection.
     * 3. Unresolved configurables, if their class is missing or unresolved,
     * or an instance of their singleton class already exists.
     * @throws CannotAccessConfigException
     */
    private void initialiseConfigurables() throws CannotAccessConfigException {
    	// Replaces both maps with new ones, so anything cached before is lost. The caller holds
    	// operationLock for the whole load. Entries whose class is missing or unresolved, or whose
    	// constructor fails, are kept as properties in unresolvedConfigurables. When storage has
    	// no node for this plugin, the maps simply stay empty.
    	final String subLoc = "initialiseConfigurables";
    	
        childConfigurables = new HashMap<String, Configurable>();
        this.unresolvedConfigurables = new HashMap<String, Properties>();
        
        try {
     
        	// Storage maps each configurable name to its stored properties under this plugin's
        	// path.
        	Map<String,Properties> storedconfigurables = configManager.getPersistentStorage().getConfigurables(uri.getPath());
        	
        	synchronized (operationLock) {
	        	
        		//loop for stored elements in the configuration layer
        		for (String cfgName : storedconfigurables.keySet()) {
	        		Properties properties = storedconfigurables.get(cfgName);
	
					// The stored #_configclass value names the class. A null or unknown name finds
					// no class and the entry is parked; the log calls the class unresolved when
					// the name waits in unresolvedClasses, and missing otherwise.
					String className = properties.getProperty("#_configclass");
					ConfigClass configClass = childClasses.get(className);
					
					if (configClass != null) {
					    boolean singletonTaken = false;
					    // Only one instance per singleton class is built. The loop compares class
					    // names with the instances already built, so when storage holds two
					    // entries of such a class, the one met second in map order is parked.
					    if (configClass.isSingleton()) {
					        for (Configurable cfg : childConfigurables.values()) {
					            if (cfg.getConfigClass().getName().equals(className)) {
					                LOC.errorT(subLoc, "Cannot create Configurable ["+cfgName
					                        +"] in plugin [" + this 
                            		+"] because " 
                            		+ "there is already an instance of singleton class [" + className + "]");
					                this.unresolvedConfigurables.put(cfgName, properties);
					                singletonTaken = true;
					            }
					        }
					    }
					    if (singletonTaken) {
					        continue;
					    }
					    
					    try {
					        Configurable cfg = new Configurable(cfgName, properties, this, configClass);
					        childConfigurables.put(cfgName, cfg);
					    } catch (ConfigException e) {
					        LOC.traceThrowableT(Severity.ERROR,"Cannot create Configurable ["+cfgName+"] in plugin ["+this+"]",e);
					        this.unresolvedConfigurables.put(cfgName, properties);
					    }
					} else {
					    LOC.errorT(subLoc, "Cannot create Configurable ["+cfgName+"] in plugin ["+this+"] because of "
							+(unresolvedClasses.containsKey(className) ? "unresolved" : "missing") + " class ["+className+"]");
					    this.unresolvedConfigurables.put(cfgName, properties);
					}
				}
        	}
        } catch (NameNotFoundException e) {
        	if (LOC.bePath()) {
        		LOC.pathT("No Configurables found for plugin ["+this+"]. Details: "+e.getMessage());
        	}
        } catch (ConfigurationException e) {
        	// The maps were already reset at the start, so after this failure childConfigurables
        	// is non-null and later calls to getChildConfigurables do not retry the load.
        	String message = "Cannot inisialise Configurables for plugin ["+this+"]";
        	LOC.traceThrowableT(Severity.ERROR,message,e);
        	throw new CannotAccessConfigException(message,e);
        }
    }

    
    
    /**
     * Null when no manager was given; toString relies on this to print [?].
     */
    public IConfigClientContext getContext() {
        return configManager == null ? null : configManager.getContext();
    }

    
    public String getName() {
		return name;
	}

	public IConfigUri getUri() {
        return uri;
    }

    
    public IConfigUriResolver getResolver() {
        return configManager.getResolver();
    }


    
    public String getInfo(IConfigPlugin.InfoToken name) {
        return getInfo(name.getValue());

    }
 

    
    /**
     * Reads one key from the header bundle at the plugin path plus /plugin.header. Every info
     * lookup in this class, including resources and imports, goes through here.
     */
    public String getInfo(String key) {
        PersistentStorage ps = configManager.getPersistentStorage();
        final String headerPath = uri.getPath()+"/"+PLUGIN_HEADER_PROPERTIES; 
		return ps.getBundleProperties(headerPath, key);
    }


    
    /**
     * Only the exact lowercase string true counts; a missing key or TRUE gives false.
     */
    public boolean isAdvanced() {
        String value = getInfo(IConfigPlugin.InfoToken.ADVANCED_PLUGIN);
        return value != null && value.equals("true");
    }

    
    public boolean isMonitored() {
        String value = getInfo(IConfigPlugin.InfoToken.MONITORED);
        return value != null && value.equals("true");

    }

    

    /**
     * Returns a snapshot array, so later additions or removals of child plugins do not show in it.
     */
    public IConfigPlugin[] getChildren() throws CannotAccessConfigException {
    	synchronized (operationLock) {
    		return childPlugins.values().toArray(new IConfigPlugin[childPlugins.size()]);
		}
       
    }

    
    public IConfigPlugin getChild(String name) throws CannotAccessConfigException {
    	synchronized (operationLock) {
    		return childPlugins.get(name);
		}
       
    }

    
    /**
     * Null for plugins created under a parent with the empty path; see the constructor.
     */
    public IConfigPlugin getParent() throws CannotAccessConfigException {
    	return parent;
       
    }

    

    /**
     * Answers only when the class is resolved in this plugin. It then returns each loaded
     * configurable whose class passes isSubClassOf for the name. An unknown class gives an empty
     * array and a warning. Configurables are loaded on first use.
     */
    public synchronized IMutableConfigurable[] getConfigurables(String configclassname, boolean dummy) throws CannotAccessConfigException {
        IConfigClass icc = getConfigClass(configclassname);
        if (icc != null) {
            ArrayList<IMutableConfigurable> list = new ArrayList<IMutableConfigurable>();
            for (Configurable configurable : getChildConfigurables().values()) {
                if (configurable.getConfigClass().isSubClassOf(configclassname)) {
                    list.add(configurable);
                }
            }
            return list.toArray(new IMutableConfigurable[list.size()]);
        } else {
            LOC.warningT("Class ["+configclassname+"] not found in plugin ["+this+"]");
            return new IMutableConfigurable[0];
        }
    }
    

    
    /**
     * Snapshot of all loaded configurables, loading them first if needed; aliases add no extra
     * entries.
     */
    public IMutableConfigurable[] getConfigurables() throws CannotAccessConfigException {
    	synchronized (operationLock) {
    		return getChildConfigurables().values().toArray(new IMutableConfigurable[getChildConfigurables().size()]);
		}
       
    }

    
    /**
     * A direct name wins over an alias: the name is looked up as an alias only when no
     * configurable has it. Returns null when neither matches.
     */
    public IMutableConfigurable getConfigurable(String name) throws CannotAccessConfigException {
        Configurable object = getChildConfigurables().get(name);
        synchronized (operationLock) {
	        if (object == null && aliasesToNames.containsKey(name)) {
	            object = getChildConfigurables().get(aliasesToNames.get(name));
	        }
        }
        
        return object;
    }

    
    public IConfigClass[] getConfigClasses() throws CannotAccessConfigException {
    	synchronized (operationLock) {
    		return childClasses.values().toArray(new IConfigClass[childClasses.size()]);
		}
      
    }

    
    /**
     * Filters this plugin's resolved classes by isSubClassOf; unresolved classes are never
     * returned.
     */
    public IConfigClass[] getSubConfigClasses(String configclassname) throws CannotAccessConfigException {
    	ArrayList<IConfigClass> lst = new ArrayList<IConfigClass>();
        
    	synchronized (operationLock) {
    		for (Iterator iterator = childClasses.values().iterator(); iterator.hasNext();) {
					ConfigClass icc = (ConfigClass) iterator.next();
					if (icc.isSubClassOf(configclassname)) {
					    lst.add(icc);
					}
			}
		}
        
        return lst.toArray(new IConfigClass[lst.size()]);
    }


    
    /**
     * Only resolved classes are found; a class still in unresolvedClasses gives null.
     */
    public IConfigClass getConfigClass(String classname) throws CannotAccessConfigException {
    	synchronized (operationLock) {
    		return childClasses.get(classname);
		}
       
    }




	/**
	 * When the name or alias is unknown, null is returned without locking. Lock failures from the
	 * configurable propagate to the caller.
	 */
	public IMutableConfigurable getAndLockConfigurable(String configurableName, long timeout, long wait)
            throws CannotAccessConfigException, LockConfigException, AlreadyExistLockConfigException,
            DependentLockConfigException {
    	final String subLoc = "getAndLockConfigurable";
    	LOC.entering(subLoc, new Object[] {configurableName,timeout,wait});
    	
        IMutableConfigurable result = getConfigurable(configurableName);
        if (result != null) {
            result.lock(timeout, wait);
        }
        
        LOC.exiting(subLoc,result);
        return result;
    }







    
    // Warnings are not reported here; only a real check error is returned.
    
    public InvalidCheckConfigException getLastCheckException() {
        return checkException instanceof WarningCheckConfigException ? null : checkException;
    }


    
    /**
     * Also returns a WarningCheckConfigException when the last check ended with warnings only.
     * Returns null before any check and after a clean one.
     */
    public InvalidCheckConfigException getLastCheckExceptionWithWarning() {
    	return checkException;
    }


    
    /**
     * Folds CHECKED_WARNING into CHECKED_VALID; getStateWithWarning keeps the difference.
     */
    public int getState() {
    	return checkState == CHECKED_WARNING ? CHECKED_VALID : checkState;
    }


    
    public int getStateWithWarning() {
        return checkState;
    }
    
    
    /**
     * Splits the imported-plugins header on commas, semicolons and spaces and resolves each token
     * against this plugin's URI; a value of a,b;c gives three URIs. Invalid tokens are logged and
     * skipped, and a missing header gives an empty array.
     */
    public IConfigUri[] getImportedPlugins() {
    	
    	String imports = getInfo(IConfigPlugin.InfoToken.IMPORTED_PLUGINS);
        if (imports != null) {
        	ArrayList<IConfigUri> list = new ArrayList<IConfigUri>();
            StringTokenizer toks = new StringTokenizer(imports, ",; ");
            while (toks.hasMoreTokens()) {
            	
            	String impUri = null;
                try {
                	impUri = toks.nextToken();
                    // This local uri hides the field, which is why the base is reached through
                    // getUri().
                    ConfigUri uri = new ConfigUri(impUri);
                    list.add(getUri().resolve(uri));
                   
                } catch (InvalidConfigUriFormat e) {
                    LOC.traceThrowableT(Severity.ERROR,"Invalid URI in the imported directive of ["+this+"] : ["+impUri+"].", e);
                }
            }
            return list.toArray(new IConfigUri[list.size()]);
        } else {
            return new IConfigUri[0];
        }
       
    }






    
    /**
     * LockHelper holds locks per plugin path, the same key that lock and unlock use.
     */
    public String isLockedBy() throws LockConfigException {
        return LockHelper.getInstance().getLockHolder(uri.getPath());
    }

    
    public boolean isLockedByMe() throws LockConfigException {
        final String user = LockHelper.getInstance().getCurrentUser();
        return LockHelper.getInstance().isLockedBy(uri.getPath(), user);
       
    }

    
    /**
     * Fails with InvalidEntryException when the class is not resolved in this plugin. A non-null
     * id is written into the given map under the name of the class's id attribute, so the caller's
     * map is changed; a null map is replaced by an empty one. The instance itself comes from the
     * class's newInstance.
     */
    public IMutableConfigurable createConfigurable(String id, Map properties, String classname) throws
            InvalidEntryException,
            InternalConfigException,
            InvalidCheckConfigException {
    	
    	final String subLoc = "createConfigurable";
		LOC.entering(subLoc, new Object[]{id,properties,classname});
        
		IConfigClass cls = null;
		synchronized (operationLock) {
			cls = childClasses.get(classname);
		}
        
        if (cls != null) {
            if (properties == null) properties = new HashMap();
            if (id != null) {
                properties.put(cls.getId().getName(),id);
            }
            return cls.newInstance(properties);
        } else {
            throw new InvalidEntryException("Cannot construct a new configurable with the invalid config class ["+classname+"]");
        }
    }

    
    public IMutableConfigurable createConfigurable(Map properties, String classname) throws
            InvalidEntryException,
            InternalConfigException,
            InvalidCheckConfigException {
        return createConfigurable(null, properties, classname);
    }

    	
    
    
    /**
     * Checks run in this order and stop at the first failure: null, a loaded configurable with the
     * same name, an object URI base that differs from this plugin's path, a failing check, a lock
     * held by another user, and an existing object for a singleton class. An unlocked object may
     * be added. The object must be a Configurable, since it is cast.
     */
    public IMutableConfigurable addConfigurable(IMutableConfigurable obj) throws InternalConfigException, InvalidEntryException, InvalidLockException {
    	
    	final String subLoc = "addConfigurable";
		LOC.entering(subLoc,new Object[]{obj});

    	if (obj == null) {
    		throw new InvalidEntryException("Cannot add a null configurable in ["+this+"]");
    	}
    	
    	if (getConfigurablesInternal().containsKey(((Configurable)obj).getName())) {
    		throw new InvalidEntryException("Cannot add an already existing configurable : ["+obj.getIdValue()+"] in plugin ["+this+"]");
    	}	
    	
    	if (!obj.getUri().getBase().getPath().equals(this.uri.getPath())) {
    		throw new InternalConfigException("Cannot add ["+obj+"] in plugin ["+this+"] because of URI inconsistency");
    	}
    	
    	try {
			obj.check();
		} catch (InvalidCheckConfigException e) {
			throw new InvalidEntryException("Cannot add invalid configurable ["+obj+"] in ["+this+"]", e);
		}
    	
    	try {
			if (obj.isLockedBy() != null) {
				if (!obj.isLockedByMe()) {
			    	throw new InvalidLockException("Cannot add ["+obj+"] as it is locked by ["+obj.isLockedBy()+"].");
			    }
			}
		} catch (LockConfigException e) {
			throw new InternalConfigException("Cannot check the lock for ["+obj+"]",e);
		}
    	
    	 
		if (obj.getConfigClass().isSingleton()) {
			try {
				 // Looks up through the object's own plugin; any configurable whose class passes
				 // isSubClassOf for the singleton's name blocks the add.
				 IMutableConfigurable[] mcs = obj.getConfigPlugin().getConfigurables(obj.getConfigClass().getName(),false);
				 if (mcs.length > 0) {
					 throw new InvalidEntryException("Cannot add configurable ["+obj+"]" 
							 +"  in singleton plugin ["
							 +this
							 +"] because it already has an object");
				 }
			} catch (CannotAccessConfigException e) {
				throw new InvalidEntryException("Cannot add configurable ["+obj+"] " 
						 +" in singleton plugin ["
						 +this
						 +"] - cannot access plugin connfigurables "
						 );
			}
		  }
    	
		try {
			// true if the storage was changed
			boolean changed = configManager.getPersistentStorage().storeConfigurable(uri.getPath(),((Configurable)obj).getName(), (Configurable) obj);
			// When storage reports no change, the cache and the cluster event are left alone, and
			// the object is still returned.
			if (changed) { 
				updateLocally(obj);
				//send the event
				EventProxy eventProxy = ConfigService.getConfigService().getConfigurationAccess().getEventProxy();
                eventProxy.sendSingleUpdate(obj.getUri().getPath(), EventProxy.TYPE_ADD);
			}	
		 } catch (ReadOnlyException e) {
			throw new InternalConfigException(e.getMessage(),e);
		} catch (ConfigurationException e) {
			LOC.errorT(subLoc,"Error storing Configurable ["+obj+"]. Details: "+e.getMessage());
			throw new InternalConfigException("Error storing Configurable ["+obj+"]",e);
		} catch (ClusterException e) {
			LOC.errorT(subLoc,"Error sending cluster event for Configurable ["+obj+"]. Details: "+e.getMessage());
			throw new InternalConfigException("Error sending cluster event for Configurable["+obj+"]",e);
		}
        
    	LOC.exiting(subLoc,obj);
        
        return obj;   
    }

    
    /**
     * Unlike add, removal needs a lock held by the current user. It also refuses objects that are
     * delete restricted or not loaded in this plugin.
     */
    public void removeConfigurable(IMutableConfigurable obj) throws InternalConfigException, InvalidEntryException, InvalidLockException {
  	  
    	
    	final String subLoc = "removeConfigurable";
		LOC.entering(subLoc,new Object[]{obj});
    	
    	if (obj == null) {
    		throw new InvalidEntryException("Cannot remove a null configurable in ["+this+"]");
    	}
    	
    	if (!getConfigurablesInternal().containsKey(((Configurable)obj).getName())) {
    		throw new InvalidEntryException("Cannot remove a non existing configurable : ["+obj.getIdValue()+"] in plugin ["+this+"]");
    	}	
    	
    	if (!obj.getUri().getBase().getPath().equals(this.uri.getPath())) {
    		throw new InternalConfigException("Cannot remove ["+obj+"] in plugin ["+this+"] because of URI inconsistency");
    	}

    	if (obj.isDeleteRestricted()) {
    		throw new InternalConfigException("Cannot remove ["+obj+"] in plugin ["+this+"] because it is delete restricted");
    	}
    	
		try {
			if (!obj.isLockedByMe()) {
				throw new InvalidLockException("Before removing a configurable, you must lock it. Either ["+obj+
						" is not properly locked, or the lock was removed because of a timeout");
			}
		} catch (LockConfigException e) {
			throw new InternalConfigException("Cannot check the lock for ["+obj+"]",e);
		}
		
		try {
			// true if the storage was changed
			boolean changed = configManager.getPersistentStorage().removeConfigurable(uri.getPath(), ((Configurable)obj).getName());
			// updateLocally rereads storage, so the cache entry goes only once storage no longer
			// has it.
			if (changed) { 
				updateLocally(obj);
				//send the event
				EventProxy eventProxy = ConfigService.getConfigService().getConfigurationAccess().getEventProxy();
                eventProxy.sendSingleUpdate(obj.getUri().getPath(), EventProxy.TYPE_REMOVE);
			}	
		 } catch (ReadOnlyException e) {
			throw new InternalConfigException(e.getMessage(),e);
		} catch (ConfigurationException e) {
			LOC.errorT(subLoc,"Error removing configurable ["+obj+"]. Details: "+e.getMessage());
			throw new InternalConfigException("Error removing configurable ["+obj+"]",e);
		} catch (ClusterException e) {
			LOC.errorT(subLoc,"Error sending cluster event for Configurable ["+obj+"]. Details: "+e.getMessage());
			throw new InternalConfigException("Error sending cluster event for Configurable["+obj+"]",e);
		}
			
    	LOC.exiting(subLoc);
    }

    
    /**
     * The configurable need not be loaded already: storage overwrites or creates the entry, and
     * updateLocally either reinitialises the cached instance or inserts this one. Objects that are
     * write restricted, fail their check or are not locked by the current user are refused.
     */
    public IMutableConfigurable replaceConfigurable(IMutableConfigurable obj) throws InternalConfigException, InvalidEntryException, InvalidLockException {
    	final String subLoc = "replaceConfigurable";
    	
    	if (obj == null) {
    		throw new InvalidEntryException("Cannot replace a null configurable in ["+this+"]");
    	}
    	
    	if (!obj.getUri().getBase().getPath().equals(this.uri.getPath())) {
    		throw new InternalConfigException("Cannot replace ["+obj+"] in plugin ["+this+"] because of URI inconsistency");
    	}

    	if (obj.isWriteRestricted()) {
    		throw new InternalConfigException("Cannot replace ["+obj+"] in plugin ["+this+"] because it is write restricted");
    	}
    	
    	try {
			obj.check();
		} catch (InvalidCheckConfigException e) {
			throw new InvalidEntryException("Cannot replace invalid configurable ["+obj+"] in ["+this+"]", e);
		}
    
		try {
			if (!obj.isLockedByMe()) {
				throw new InvalidLockException("Before replace a configurable, you must lock it. Either ["+obj+
						" is not properly locked, or the lock was removed because of a timeout");
			}
		} catch (LockConfigException e) {
			throw new InternalConfigException("Cannot check the lock for ["+obj+"]",e);
		}
		
		try {
			// true if the storage was changed
			boolean changed = configManager.getPersistentStorage().storeConfigurable(uri.getPath(),((Configurable)obj).getName(), (Configurable) obj);
			if (changed) { 
				updateLocally(obj);
				//send the event
				EventProxy eventProxy = ConfigService.getConfigService().getConfigurationAccess().getEventProxy();
                eventProxy.sendSingleUpdate(obj.getUri().getPath(), EventProxy.TYPE_REPLACE);
			}	
		 } catch (ReadOnlyException e) {
			throw new InternalConfigException(e.getMessage(),e);
		} catch (ConfigurationException e) {
			LOC.errorT(subLoc,"Error storing Configurable ["+obj+"]. Details: "+e.getMessage());
			throw new InternalConfigException("Error storing Configurable ["+obj+"]",e);
		} catch (ClusterException e) {
			LOC.errorT(subLoc,"Error sending cluster event for Configurable ["+obj+"]. Details: "+e.getMessage());
			throw new InternalConfigException("Error sending cluster event for Configurable["+obj+"]",e);
		}
        
    	
    	
        LOC.exiting(subLoc,obj);
        
        return obj; 
    }
    
    
    /**
     * Treats warnings as success: they are only traced, while real errors propagate.
     * checkWithWarning still records the state and the last exception.
     */
    public void check() throws InvalidCheckConfigException {
        final String subLoc = "check";    	
        LOC.entering(subLoc);
        
        try {
        	checkWithWarning();
        } catch (WarningCheckConfigException e) {
        	LOC.traceThrowableT(Severity.WARNING, "WarningCheckConfigException", e);
        }
        
        LOC.exiting(subLoc);
    }


    
    public void checkWithWarning() throws InvalidCheckConfigException {
        // The state is reset to valid before anything is checked. If the configurables cannot be
        // read, the exception therefore leaves the state valid with no stored exception.
        checkState = CHECKED_VALID;
    	checkException = null;    	
    	StringBuilder errors = new StringBuilder();
    	StringBuilder warnings = new StringBuilder();
    	
        Map<String, Configurable> configurables;
		try {
			configurables = getChildConfigurables();
		} catch (CannotAccessConfigException e) {
			throw new InvalidCheckConfigException(e);
		}
		
		// first, check all configurables
		for (Configurable element : configurables.values()) {
			try {
				element.checkWithWarning();
			} catch (WarningCheckConfigException e) {
				warnings.append(e.getMessage()); 
				warnings.append('\n');
			} catch (InvalidCheckConfigException e) {
				errors.append(e.getMessage());
				errors.append('\n');
			}
		}
		
		// Drops the trailing newline after the last message.
		if (errors.length() > 0) {
			errors.deleteCharAt(errors.length()-1);
		}
		if (warnings.length() > 0) {
			warnings.deleteCharAt(warnings.length()-1);
		}
		
		StringBuilder resultMessageBuilder = new StringBuilder();
		
		// With one error E1 and one warning W1, the message reads: Plugin [uri] contains
		// configurables with errors and warnings:, followed by Errors are: E1 and Warnings are: W1
		// on separate lines.
		if (errors.length() > 0 || warnings.length() > 0) {
			resultMessageBuilder.append("Plugin [" + getUri() + "] contains configurables with ");
			if (errors.length() > 0) {
				resultMessageBuilder.append("errors");
			}
			if (warnings.length() > 0) {
				resultMessageBuilder.append(errors.length() > 0 ? " and warnings" : "warnings");
			}
			resultMessageBuilder.append(':');
			if (errors.length() > 0) {
				resultMessageBuilder.append("\nErrors are:\n");
				resultMessageBuilder.append(errors);
			}
			if (warnings.length() > 0) {
				resultMessageBuilder.append("\nWarnings are:\n");
				resultMessageBuilder.append(warnings);
			}
		}
		
		
		// Errors take precedence over warnings for both the state and the thrown exception. With
		// no messages, the method returns normally and the state stays valid.
		if (errors.length() > 0) {
			checkState = CHECKED_INVALID;
			checkException = new InvalidCheckConfigException(resultMessageBuilder.toString());
			throw checkException;
		}
		else if (warnings.length() > 0) {
			checkState = CHECKED_WARNING;
			checkException = new WarningCheckConfigException(WarningCheckConfigException.WARN_DOM_NONE,resultMessageBuilder.toString());
			throw checkException;
		}
    }


    
    /**
     * Locks the plugin path through LockHelper, passing timeout and waitfor on as given.
     */
    public void lock(long timeout, long waitfor) throws LockConfigException {
        LockHelper.getInstance().lock(uri.getPath(), timeout, waitfor);
        
    }
   

    
    /**
     * Returns true whenever LockHelper does not throw.
     */
    public boolean unlock() throws LockConfigException {
        LockHelper.getInstance().unlock(uri.getPath());
        return true;
    }






    
    public boolean isObsolete() {
        // the plugin cannot be obsolete
        return false;
    }




    /**
     * Looks the token up in this plugin's bundle for the locale. Only inherited tokens that are
     * not found here are asked of the parent, which recurses up the chain until a text is found or
     * a plugin without a parent is reached.
     */
    public String getText(ITextProvider.TextToken token, Locale locale) {
        final String subLoc = "getText";
        
        LOC.entering(subLoc,new Object[] { token, locale } );
        
        
        String result = configManager.getPersistentStorage().getBundleProperties(bundleUri.getPath(), token.getValue(), locale);
      
        // fall back to the parent plugin for inherited texts
        if (result == null && token.isInherited() && parent != null) {
        	result = parent.getText(token, locale);
        }
        
        return result;
    }

    
	
	/**
	 * Resource keys are read from the header as resource.<id>, for example resource.x for id x,
	 * together with the provider id. A missing key gives null. Otherwise the created object must
	 * be an IConfigResource, or CannotAccessConfigException is thrown; the resource gets the given
	 * context before it is returned.
	 */
	public IConfigResource getConfigResource(String resourceID, IConfigResourceContext context) 
	    throws CannotAccessConfigException {
	    final String subLoc = "getConfigResource";
	    LOC.entering(subLoc, new Object[] {resourceID, context});
	    
	    String resource = getInfo(PROP_RESOURCE + resourceID);
	    String providerId = getInfo(PROP_RESOURCE_PROVIDER);

	    if (resource != null) {
	             
	      Object obj = Configuration.createConfigResource(resource,
	          providerId);
	      // instanceof is also false for null, so a null from createConfigResource ends in the
	      // exception too.
	      if (!(obj instanceof IConfigResource)) {
	        String msg = "resource [" + resourceID + "] : unexpected error in [" + this.toString() + "]";
	        LOC.errorT(msg);
	        
	        throw new CannotAccessConfigException("The resource "+resourceID+" is not instance of IConfigResource");
	      }
	      IConfigResource icr = (IConfigResource)obj;
	      if (icr != null) {
	    	  if (LOC.bePath()) {
	    		  LOC.pathT(subLoc, "The resource ["+resource+":"+providerId+"] exists. Set the context.");
	    	  }
	        icr.setContext(context);
	        return icr;
	      } else {
	    	  if (LOC.bePath()) {
	    		  LOC.pathT(subLoc, "The resource ["+resource+":"+providerId+"] is not available.");
	    	  }
	        return null;
	      }
	    } else {
			if (LOC.bePath()) {
				LOC.pathT(subLoc, "The resourceId is not available.");
			}
	      return null;
	    }
	}
	
	
	
	@Override
	public String toString() {
		// Produces plugin_<context>_<uri>, with [?] when there is no context, and undefinedPlugin_
		// while the URI is not yet built, as when the constructor fails early.
		return uri == null ? "undefinedPlugin_"+(getContext() == null ? "[?]" : getContext().toString()): "plugin_"+(getContext() == null ? "[?]" : getContext().toString())+"_"+uri.toString();
	}


	public ConfigManager getConfigManager() {
		return this.configManager;
	}


	/**
	 * Rereads one entry from storage and brings the cache in line. A missing entry is removed and
	 * gives EVENT_DELETE; a cached one is reinitialised and gives EVENT_UPDATE; a new one is built
	 * and gives EVENT_ADD. A new entry whose class is unknown or whose construction fails is
	 * parked and gives EVENT_UNDEFINED. If the cache was not loaded yet, the first access loads
	 * it, so an entry that loads cleanly is then found and reported as EVENT_UPDATE.
	 */
	public int updateLocally(String configurableName) throws ConfigException {
		final String subLoc = "updateLocally";
			
		int result = EVENT_UNDEFINED;
		
		Properties props;
		
		try {
			props = configManager.getPersistentStorage()
			.getConfigurable(uri.getPath(), configurableName);
		} catch (ConfigurationException e) {
			LOC.errorT(subLoc, "Error reading configurable ["+uri.getPath()+"/"+configurableName+"]. Details: "+e.getMessage());
			throw new InternalConfigException("Error reading configurable ["+uri.getPath()+"/"+configurableName+"]",e);
		}			
		
		synchronized (operationLock) {
			// Removing an absent name changes nothing but is still reported as EVENT_DELETE.
			if (props == null) {
				// removed
				 getConfigurablesInternal().remove(configurableName);
				result = EVENT_DELETE;
			} else {
					Configurable configurable = getConfigurablesInternal().get(configurableName); 
					if (configurable != null) {
						// changed
						configurable.initialize(props);
						result = EVENT_UPDATE;
					} else {
						// new
						String className = props.getProperty("#_configclass");
									
						ConfigClass configClass = childClasses.get(className);
						
						if (configClass != null) {
							try {
								 configurable = new Configurable(configurableName, props, this, configClass);
								 getConfigurablesInternal().put(configurableName,configurable);
								 result = EVENT_ADD;
						   } catch (ConfigException e) {
							   // something is wrong with the object
							    unresolvedConfigurables.put(configurableName, props);
			                    LOC.traceThrowableT(Severity.ERROR,"Cannot create Configurable ["+configurableName+"] in plugin ["+this+"]",e);
			                }
						} else {
							// without its class the object cannot be created
							unresolvedConfigurables.put(configurableName, props);
						}
						
					}
				}
		}
		
		
		return result;
	}




	/**
	 * Brings the cache in line with storage after a write, keyed by the object's name. An instance
	 * already cached is reinitialised from the stored properties and stays in the map, so the
	 * passed object is inserted only when no instance is cached.
	 */
	private void updateLocally(IMutableConfigurable obj) throws InternalConfigException {
		final String subLoc = "updateLocally";
		Properties props;
		
		
			try {
				props = configManager.getPersistentStorage()
				.getConfigurable(uri.getPath(), ((Configurable)obj).getName());
			} catch (ConfigurationException e) {
				LOC.errorT(subLoc, "Error reading configurable ["+obj+"]. Details: "+e.getMessage());
				throw new InternalConfigException("Error reading configurable ["+obj+"]",e);
			}
			
			synchronized (operationLock) {
				if (props == null) {
					// removed
					getConfigurablesInternal().remove(((Configurable)obj).getName());
				} else {
						Configurable configurable = getConfigurablesInternal().get(((Configurable)obj).getName()); 
						if (configurable != null) {
							// changed
							configurable.initialize(props);
						} else {
							// new
							getConfigurablesInternal().put(((Configurable)obj).getName(),(Configurable)obj);
						}
				 }
			}
		
	}
	
	/**
	 * Counts only child plugins and classes, resolved or not; configurables and parked
	 * configurables are ignored.
	 */
	public boolean isEmpty() {
		synchronized (operationLock) {
			return (childPlugins.size() == 0 && childClasses.size() == 0 &&
					unresolvedClasses.size() == 0);
		} 
	}

	
	
	 /**
	  * A child with the same name is replaced.
	  */
	 public void addConfigPlugin (ConfigPlugin icp) {
		 
		 synchronized (operationLock) {
			 childPlugins.put(icp.getName(), icp);
	}
		 
	 }

	/**
	 * A class that is still unresolved is simply dropped. For a resolved one, every other class
	 * passing isSubClassOf for it goes back to unresolvedClasses with its properties, and, when
	 * configurables are loaded, each configurable of such a class is parked with its basic data.
	 * The class itself is then removed outright. Names are collected first so the maps are not
	 * changed while they are iterated.
	 */
	public void deleteConfigClass(String className) {
		final String subloc = "deleteConfigClass";
		LOC.entering(subloc,new Object[]{className});
		
		synchronized (operationLock) {
			if (unresolvedClasses.containsKey(className)) {
					unresolvedClasses.remove(className);
			} else {
				 HashSet<String> forRemove = new HashSet<String>();
					for (String clsName: childClasses.keySet()) {
						ConfigClass cls = childClasses.get(clsName);
						if (cls.isSubClassOf(className)) {
							forRemove.add(clsName);
			    		}
					}
					forRemove.remove(className);
					
					for (String clsName: forRemove) {
						ConfigClass cls = childClasses.remove(clsName);
						unresolvedClasses.put(clsName, cls.getClassProperties());
					}
					
					
					// remove configurabales
					if (childConfigurables != null) {
					forRemove.clear();
					for (String cfgName: childConfigurables.keySet()) {
						Configurable cfg = childConfigurables.get(cfgName);
						if (cfg.getConfigClass().isSubClassOf(className)) {
							forRemove.add(cfgName);
						}
					}
					
					for (String cfgName: forRemove) {
						Configurable cfg = childConfigurables.remove(cfgName);
						unresolvedConfigurables.put(cfgName, cfg.getBasicData());
					}
					}
					childClasses.remove(className);
				}
		}
		
		LOC.exiting(subloc);
	}


	/**
	 * Reads the class properties for a file under this plugin's path and installs them; null
	 * properties change nothing. A class of the same name is deleted first, which parks its
	 * subclasses and configurables. The class is built if it has classinfo and its parent is
	 * resolved; otherwise it waits in unresolvedClasses. On success, resolveClasses picks up
	 * classes waiting for it, and parked configurables are retried when configurables are loaded.
	 */
	public void addConfigClass(String fileName) throws InternalConfigException {
		final String subloc = "addConfigClass";
		LOC.entering(subloc,new Object[]{fileName});
		
		synchronized (operationLock) {
		
				Properties props;
				try {
					props = configManager.getPersistentStorage().readClassProperties(uri.getPath(), fileName);
				} catch (ConfigurationException e) {
					LOC.errorT(subloc, "Error reading ConfigClass ["+uri.getPath()+"/"+fileName+"]. Details: "+e.getMessage());
					throw new InternalConfigException("Error reading ConfigClass ["+uri.getPath()+"/"+fileName+"]",e);
				}
				
				if (props != null) {
					
					ConfigClass clazz = null;
					
					String className = PersistenceUtils.escape(fileName);
					// Expects the escaped name to end in .cc.xml and cuts the last seven
					// characters without checking; an escaped name Foo.cc.xml gives the class Foo.
					className = className.substring(0, className.length()-".cc.xml".length());
					
					// if the same class in unresolved or child
					if ((unresolvedClasses.containsKey(className) ||
							childClasses.containsKey(className))) {
						// it is replaced
						deleteConfigClass(className);
					}
					
					Properties classinfo = (Properties)props.get("##_classinfo_##");

			        if (classinfo != null) {

			            String extend = classinfo.getProperty(IConfigClass.InfoToken.EXTENDS.getValue());
		    	
			            if (extend == null || childClasses.containsKey(extend)) {
		    				ConfigClass parent = extend == null ? null : childClasses.get(extend);
					        try {
					            clazz = new ConfigClass(className, this, props, parent);
					            
				            } catch (InitialConfigException e) {
				                LOC.traceThrowableT(Severity.ERROR,"Cannot construct ConfigClass ["+className+"] in plugin ["+this+"]",e);
				            }
			            }
				    }
		        if (clazz == null) {
					unresolvedClasses.put(className, props);
				} else {
					childClasses.put(className, clazz);
					// check if new resolved classes are unresolved
					resolveClasses(false);
					
					
					// check if there are unresolved Properties which match the class
					if (childConfigurables != null) {
					HashSet<String> resolvedKeys = new HashSet<String>();
					// Each parked entry is tried against all resolved classes, not only the new
					// one, since resolveClasses may have added several. Resolved keys are removed
					// after the loop so the map is not changed while it is iterated.
					for (String key : unresolvedConfigurables.keySet()) {
						Properties value = unresolvedConfigurables.get(key);
						
						String configClassName = value.getProperty("#_configclass");
					
						// it is possible a new class can resolve some other object
						clazz = childClasses.get(configClassName);
						
			        
					 	if (clazz != null) {
					 		// we have an existing class for unresolved Properties.
					 		// create a Configurable
					 		try {
			                    Configurable configurable = new Configurable(key, value, this, clazz);
			                    childConfigurables.put(key,configurable);
			                    resolvedKeys.add(key);
			                } catch (ConfigException e) {
			                    LOC.traceThrowableT(Severity.ERROR,"Cannot create Configurable ["+key+"] in plugin ["+this+"]",e);
			                }		 	
					 	}
						
					}
					// remove resolved
					for (String key: resolvedKeys) {
						unresolvedConfigurables.remove(key);
					}
					}
				}
		}
		}
		LOC.exiting(subloc);
	}

	/**
	 * Gives package code the live alias map; changes made through it affect getConfigurable.
	 */
	Map<String,String> getAliasesToNamesMap() {
		return aliasesToNames;
	}

	/**
	 * Only the map entry is dropped; an unknown name changes nothing.
	 */
	public void removePlugin(String pluginName) {
		synchronized (operationLock) {
			childPlugins.remove(pluginName);
		}
	}
    
}
