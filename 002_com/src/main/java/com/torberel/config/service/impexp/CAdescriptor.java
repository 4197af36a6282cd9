package com.torberel.config.service.impexp;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigurable;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Describes one config archive. Dependencies and contained CMA descriptors are both kept in maps
 * keyed by name, so names are unique within each.
 */
public class CAdescriptor implements IMutableCAdescriptor
{
	private String name             = null; //required
	private String version          = null;
	private String creationTime     = null;
	private String creationDate     = null;
	private String creationUser     = null;
	private String creationMachine  = null;
	/**
	 * Only 1 or 2 is ever stored here, since setOwnerMode ignores other values.
	 */
	private int    ownerMode        = OWNER_MODE_FORCE_CA_NAME;
	/**
	 * Maps the trimmed dependency name to a DependencyImpl.
	 */
	private Map    dependencies     = new HashMap();
	private Map    cmaDescriptors   = new HashMap();
    /**
     * Raw "CA-Restart-Required" header text, or null.
     */
    private String restartRequired	= null;


    
    private static com.sap.tc.logging.Location LOC = com.sap.tc.logging.Location.getLocation(CAdescriptor.class);
	/**
	* constructor, defines a CA descriptor with a name.
	* @param name the name of this CA
	* @throws Exception cannot create this CAdescriptor instance.
	*/
	public CAdescriptor(String name) throws Exception
	{
		// The name is required: null or blank input throws, so every instance has a non-empty
		// trimmed name.
		this.setName(name);
	}
	
	/**
	 * copy constructor.
	 * @param descriptor
	 * @throws Exception
	 */
	public CAdescriptor(ICAdescriptor descriptor) throws Exception
	{
		String METHOD = "CAdescriptor";
		if (LOC.bePath()) LOC.entering("CAdescriptor(descriptor)",new Object[] {descriptor}); 
		if(descriptor == null)
		{
			Exception exp = new Exception("cannot construct a CAdescriptor from a null CAdescriptor !");
			if(LOC.beDebug()) LOC.throwing("CAdescriptor: "+exp.getMessage(),exp);
			throw exp;
		}
		
		this.setName(descriptor.getName());
		this.setVersion(descriptor.getVersion());
		// Dependencies are copied through getTargetVersion, so a source dependency without a
		// version arrives here with version "0.0".
		this.setCAdependencies(descriptor.getDependencies());
		this.setCreationDate(descriptor.getCreationDate());
		this.setCreationMachine(descriptor.getCreationMachine());
		this.setCreationTime(descriptor.getCreationTime());
		this.setCreationUser(descriptor.getCreationUser());
		this.setCMAdescriptors(descriptor.getCMAdescriptors());
			
		
		if (LOC.bePath()) LOC.exiting("CAdescriptor");
	}
	/**
	 * constructor, initializes from a manifest file.
	 * Note: only initializes the attributes of this manifest that have a valid description.
	 * @param manifest
	 * @throws Exception
	 */
	public CAdescriptor(Manifest manifest) throws Exception
	{
		String METHOD = "CAdescriptor";
		if (LOC.bePath()) LOC.entering("CAdescriptor(manifest)",new Object[] {manifest}); 
		if(manifest == null)
		{
			Exception exp = new Exception("cannot construct a CAdescriptor from a null manifest");
			if(LOC.beDebug()) LOC.throwing("CAdescriptor: "+exp.getMessage(),exp);
			throw exp;
		}
		
		Attributes attributes = manifest.getMainAttributes();
		// The CA-Name format wins when both headers are present. The Application-Name format
		// supplies only name and version and no dependencies, and restartRequired stays null
		// there.
		if(attributes.getValue("CA-Name") != null)
		{
			this.setName(attributes.getValue("CA-Name"));
			this.setVersion(attributes.getValue("CA-Version"));
			this.setCAdependencies(attributes.getValue("CA-Dependencies"));
			this.setCreationDate(attributes.getValue("CA-Creation-Date"));
			this.setCreationMachine(attributes.getValue("CA-Creation-Machine"));
			this.setCreationTime(attributes.getValue("CA-Creation-Time"));
			this.setCreationUser(attributes.getValue("CA-Creation-User"));
            this.setRestartRequired(attributes.getValue("CA-Restart-Required"));
		}
		else if(attributes.getValue("Application-Name") != null)
		{
			this.setName(attributes.getValue("Application-Name"));
			this.setVersion(attributes.getValue("Application-Version"));
            // "none" is the marker that setCAdependencies treats as an empty dependency list.
            this.setCAdependencies("none");
		}
		else
		{
			Exception exp = new Exception("unknow ConfigArchive manifest format");
			if(LOC.beDebug()) LOC.throwing("CAdescriptor: "+exp.getMessage(),exp);
			throw exp;
		}
		
		
		if (LOC.bePath()) LOC.exiting("CAdescriptor");
	}
	
	
	/**
	 * constructor, initializes from configurable.
	 * Note: only initializes the attributes of this configurable that have a valid description.
	 * @param configurable
	 * @throws Exception
	 */
	public CAdescriptor(IConfigurable configurable) throws Exception
	{
		String METHOD = "CAdescriptor";
		if (LOC.bePath()) LOC.entering("CAdescriptor(configurable)",new Object[] {configurable}); 
		if(configurable == null)
		{
			Exception exp = new Exception("cannot construct a CAdescriptor from a null configurable");
			if(LOC.beDebug()) LOC.throwing("CAdescriptor: "+exp.getMessage(),exp);
			throw exp;
		}
		
		// The id becomes the name, so a configurable without a usable id makes construction fail
		// here.
		this.setName(configurable.getIdValue());
		this.setVersion(configurable.getPropertyValue("version"));
		this.setCAdependencies(configurable.getPropertyValue("dependencies"));
		this.setCreationDate(configurable.getPropertyValue("creationDate"));
		this.setCreationMachine(configurable.getPropertyValue("creationMachine"));
		this.setCreationTime(configurable.getPropertyValue("creationTime"));
		this.setCreationUser(configurable.getPropertyValue("creationUser"));
		// A failing CMA lookup is logged and swallowed, so the constructor still completes,
		// keeping whatever CMA descriptors were added before the failure.
		try
		{
			if(configurable.getPropertyValue("configMetaArchives") != null)
			{
				IConfigImportExportManager ieManager = ConfigurationImportExport.getInstance();
				String token = null;
				// The list is split on both spaces and commas, so "a, b c" gives the three names
				// a, b and c.
				StringTokenizer tokenizer = new StringTokenizer(configurable.getPropertyValue("configMetaArchives")," ,");
				while(tokenizer.hasMoreTokens())
				{
					token = tokenizer.nextToken();
					// Names with no registered CMA descriptor are skipped and only reported at
					// info level.
					if(ieManager.getCMAdescriptor(token) == null)
					{
						if (LOC.beInfo()) 
						{
							String msg = "[" + toString() + "] : reference an unexisting config meta archive [" + token + "]"; 
							LOC.infoT("CAdescriptor", msg);
						}
					}
					else
					{
						this.addCMAdescriptor(ieManager.getCMAdescriptor(token));
					}
				}
			}
		}
		catch(Exception e)
		{
			String errMsg = "CAdescriptor: [" + toString() + "] : error retrieving CMA descriptors : ";
			LOC.traceThrowableT(Severity.ERROR,errMsg + e.getMessage(), e);
		}
		
		if (LOC.bePath()) LOC.exiting("CAdescriptor");
	}
	
	/**
	* returns the name of this CA.
	* @return the name of this CA.
	*/
	public String getName()
	{
		return name;
	}
	
	
	/**
	* returns the version of this CA (can be null).
	* @return the version of this CA, or null.
	*/
	public String getVersion()
	{
		return version;
	}
	
	/**
	* gets the time of creation of this CA.
	* @return the time of creation, or null.
	*/
	public String getCreationTime()
	{
		return creationTime;
	}
	
	/**
	* gets the date of creation of this CA.
	* @return the date of creation, or null.
	*/
	public String getCreationDate()
	{
		return creationDate;
	}
	
	/**
	* gets the user who created this CA.
	* @return the creation user, or null.
	*/
	public String getCreationUser()
	{
		return creationUser;
	}
	
	/**
	* gets the machine where this CA was created.
	* @return the creation machine, or null.
	*/
	public String getCreationMachine()
	{
		return creationMachine;
	}
	
	/**
	* lists the CMA contained by this CA, if any.
	* @return the array of CMA contained in this CA, could be empty (0 element array).
	*/
	public ICMAdescriptor[] getCMAdescriptors()
	{
		// The result is a new array in HashMap order, so changing it does not change this
		// descriptor.
		return (ICMAdescriptor[]) this.cmaDescriptors.values().toArray(new ICMAdescriptor[cmaDescriptors.size()]);
	}
	
	/**
	* lists the dependencies of this CA.
	* @return the array of dependent CA, could be empty (0 element array).
	*/
	public ICAdescriptor.Dependency[] getDependencies()
	{
		return (ICAdescriptor.Dependency[]) this.dependencies.values().toArray(new ICAdescriptor.Dependency[dependencies.size()]);
	}
	
	/**
	* formats the dependencies list of this CA into a String with the format 
	* <code>dependency_1_name#dependency_1_version,dependency_2_name#dependency_2_version,[...]dependency_N_name#dependency_N_version</code>.
	* @return the dependencies String.
	*/
	public String getDependenciesString()
	{
		String METHOD = "getDependenciesString";
		if (LOC.bePath()) LOC.entering("getDependenciesString");
		String dependencies = null;
		try
		{
			DependencyImpl dependency        = null;
			Iterator       iter              = this.dependencies.values().iterator();
			
			while (iter.hasNext())
			{
				dependency = (DependencyImpl) iter.next();
				// This yields null, not "", when there are no dependencies. toManifest relies on
				// that null to write "none". The order follows HashMap iteration, not the order of
				// adding. For example, {a: "1.0", b: no version} may give "a#1.0,b".
				dependencies = (dependencies == null) ? "" : dependencies + ",";
				dependencies = dependencies + dependency.getTargetName();
				// This reads the raw field, so a missing version is left out instead of being
				// written as "0.0" by getTargetVersion.
				dependencies = dependencies + ((dependency.version == null) ? "" : "#"+dependency.getTargetVersion());
			}
			
		}catch(Exception e)
		{
			String errMsg ="getDependenciesString: error constructing the CAdependencies string : "; 
			LOC.traceThrowableT(Severity.ERROR,errMsg + e.getMessage(), e);
		}
		
		if (LOC.bePath()) LOC.exiting("getDependenciesString",new Object[] {dependencies});
		return dependencies;
	}
	
	/**
	* defines the name of this CA.
	* @param name the name to set.
	* @throws Exception <code>name</code> is null or empty.
	*/
	public void setName(String name) throws Exception
	{
		String METHOD = "setName";
		if (LOC.bePath()) LOC.entering("setName"); 
		if(name == null)
		{
			Exception exp = new Exception("cannot construct a CAdescriptor with a null name !");
			LOC.throwing("setName: "+exp.getMessage(),exp);
			throw exp;
		}
		this.name = name.trim();
		if(this.name.length() == 0)
		{
			Exception exp = new Exception("cannot construct a CAdescriptor with an empty name !");
			LOC.throwing("setName: "+exp.getMessage(),exp);
			throw exp;
		}
		if (LOC.bePath()) LOC.exiting("setName");
	}
	
	/**
	* defines the version of this CA.
	* @param version the version to set.
	*/
	public void setVersion(String version)
	{
		String METHOD = "setVersion";
		if (LOC.bePath()) LOC.entering("setVersion(version)",new Object[] {version}); 
		// A null argument keeps the current value, while a blank string clears it to null. The
		// same rule applies to the creation setters below.
		if(version != null)
		{
			this.version = version.trim();
			this.version = (this.version.length() == 0) ? null : this.version; 
		}
		if (LOC.bePath()) LOC.exiting("setVersion");
	}
	
	/**
	* sets the time of creation of this CA.
	* @param time The creationTime to set.
	*/
	public void setCreationTime(String time)
	{
		String METHOD = "setCreationTime";
		if (LOC.bePath()) LOC.entering("setCreationTime(time)",new Object[] {time}); 
		if(time != null)
		{
			this.creationTime = time.trim();
			this.creationTime = (this.creationTime.length() == 0) ? null : this.creationTime;
		}
		if (LOC.bePath()) LOC.exiting("setCreationTime");
	}
	
	/**
	* sets the date of creation of this CA.
	* @param date The creationDate to set.
	*/
	public void setCreationDate(String date)
	{
		String METHOD = "setCreationDate";
		if (LOC.bePath()) LOC.entering("setCreationDate(date)",new Object[] {date}); 
		if(date != null)
		{
			this.creationDate = date.trim();
			this.creationDate = (this.creationDate.length() == 0) ? null : this.creationDate;
		}
		if (LOC.bePath()) LOC.exiting("setCreationDate");
	}
	
	/**
	* sets the user who created this CA.
	* @param user the creation user to set.
	*/
	public void setCreationUser(String user)
	{
		String METHOD = "setCreationUser";
		if (LOC.bePath()) LOC.entering("setCreationUser(user)",new Object[] {user}); 
		if(user != null)
		{
			this.creationUser = user.trim();
			this.creationUser = (this.creationUser.length() == 0) ? null : this.creationUser;
		}
		if (LOC.bePath()) LOC.exiting("setCreationUser");
	}
	
	/**
	* sets the machine where this CA was created.
	* @param machine the creation machine to set.
	*/
	public void setCreationMachine(String machine)
	{
		String METHOD = "setCreationMachine";
		if (LOC.bePath()) LOC.entering("setCreationMachine(machine)",new Object[] {machine}); 
		if(machine != null)
		{
			this.creationMachine = machine.trim();
			this.creationMachine = (this.creationMachine.length() == 0) ? null : this.creationMachine;
		}
		if (LOC.bePath()) LOC.exiting("setCreationMachine");
	}
	
	/**
	* sets the force import owner policy; only the modes 1 and 2 are accepted.
	* @param ownerMode the forced owner policy
	*/
	public void setOwnerMode(int ownerMode)
	{
		String METHOD = "setOwnerMode";
		if (LOC.bePath()) LOC.entering("setOwnerMode(ownerMode)",new Object[] {new Integer(ownerMode)}); 
		// Values other than 1 and 2 are ignored, leaving the previous mode in place.
		if(OWNER_MODE_FORCE_CA_NAME == ownerMode)
		{
			this.ownerMode = OWNER_MODE_FORCE_CA_NAME;
		}
		else if(OWNER_MODE_FORCE_INSTALL_OWNER == ownerMode)
		{
			this.ownerMode = OWNER_MODE_FORCE_INSTALL_OWNER;
		}
	
		if (LOC.bePath()) LOC.exiting("setOwnerMode");
	}
	
	/**
	* adds a CMA dependency to this CA.
	* @param descriptor the CMAdescriptor to add.
	* @throws Exception <code>descriptor</code> is null.
	*/
	public void addCMAdescriptor(ICMAdescriptor descriptor) throws Exception
	{
		String METHOD = "addCMAdescriptor";
		if (LOC.bePath()) LOC.entering("addCMAdescriptor(descriptor)",new Object[] {descriptor}); 
		if(descriptor == null)
		{
			Exception exp = new Exception("cannot add a null CMAdescriptor to [" + toString() + "]");
			LOC.throwing("addCMAdescriptor: "+exp.getMessage(),exp);
			throw exp;
		}
		// Keyed by CMA name, so a second descriptor with the same name replaces the first.
		this.cmaDescriptors.put(descriptor.getName(), descriptor);
		if (LOC.bePath()) LOC.exiting("addCMAdescriptor");
	}
	
	/**
	* removes a CMA dependency of this CA.
	* @param descriptor the CMAdescriptor to remove.
	* @throws Exception <code>descriptor</code> is null.
	*/
	public void removeCMAdescriptor(ICMAdescriptor descriptor) throws Exception
	{
		if(descriptor == null)
		{
			throw new Exception("cannot remove a null CMAdescriptor to [" + toString() + "]");
		}
		cmaDescriptors.remove(descriptor.getName());
	}
	
	/**
	* adds a dependency on a CA to this CA.
	* @param name the dependency to the CA name to add.
	* @param version the dependency to the CA version to add.
	* @throws Exception <code>name</code> is null or empty.
	*/
	public void addCAdependency(String name,String version) throws Exception
	{
		String METHOD = "addCAdependency";
		if (LOC.bePath()) LOC.entering("addCAdependency(name, version)",new Object[] {name, version}); 
		if(name == null)
		{
			Exception exp = new Exception("cannot add a CAdependency to [" + toString() + "] with a null name");
			LOC.throwing("addCAdependency: "+exp.getMessage(),exp);
			throw exp;
		}
		name = name.trim();
		if(name.length() == 0)
		{
			Exception exp = new Exception("cannot add a CAdependency to [" + toString() + "] with an empty name");
			LOC.throwing("addCAdependency: "+exp.getMessage(),exp);
			throw exp;
		}
		// A blank or null version is stored as null. Adding a name that already exists replaces
		// the earlier dependency.
		version = (version == null) ? "" : version.trim();
		version = (version.length() == 0) ? null : version; 
		this.dependencies.put(name, new DependencyImpl(name, version));
		if (LOC.bePath()) LOC.exiting("addCAdependency");
	}
	
	/**
	* removes a dependency on a CA of this CA.
	* @param name the name of the CA dependency to remove.
	* @throws Exception <code>name</code> is null.
	*/
	public void removeCAdependency(String name) throws Exception
	{
		String METHOD = "removeCAdependency";
		if (LOC.bePath()) LOC.entering("removeCAdependency(name)",new Object[] {name}); 
		if(name == null)
		{
			Exception exp = new Exception("cannot remove a CAdependency to [" + toString() + "] with a null name");
			LOC.throwing("removeCAdependency: "+exp.getMessage(),exp);
			throw exp;
		}
		// The key is the trimmed name stored by addCAdependency, and this argument is not trimmed,
		// so it must match that trimmed form exactly.
		this.dependencies.remove(name);
		if (LOC.bePath()) LOC.exiting("removeCAdependency");
	}
	
	/**
	* sets the CMA contained by this CA.
	* @param descriptors the array of CMAdescriptor to set.
	* @throws Exception <code>descriptors</code> is null, or contains a null element.
	*/
	public void setCMAdescriptors(ICMAdescriptor[] descriptors) throws Exception
	{
		String METHOD = "setCMAdescriptors";
		if (LOC.bePath()) LOC.entering("setCMAdescriptors(descriptors)",new Object[] {descriptors}); 
		if(descriptors == null)
		{
			Exception exp = new Exception("cannot set null CMAdescriptors to [" + toString() + "]");
			LOC.throwing("setCMAdescriptors: "+exp.getMessage(),exp);
			throw exp;
		}
		// Descriptors are added to the existing ones, not replacing them. A null element throws
		// after the earlier elements have already been added.
		for(int i = 0; i< descriptors.length ; i++)
		{
			this.addCMAdescriptor(descriptors[i]);
		}
		if (LOC.bePath()) LOC.exiting("setCMAdescriptors");
	}
	
	/**
	* sets dependencies on other CA for this CA.
	* @param dependencies the dependencies to set.
	* @throws Exception <code>dependencies</code> is null, or contains a null dependency.
	*/
	public void setCAdependencies(ICAdescriptor.Dependency[] dependencies) throws Exception
	{
		String METHOD = "setCAdependencies";
		if (LOC.bePath()) LOC.entering("setCAdependencies(dependencies)",new Object[] {dependencies}); 
		if(dependencies == null)
		{
			Exception exp = new Exception("cannot set null CAdependencies to [" + toString() + "]");
			LOC.throwing("setCAdependencies: "+exp.getMessage(),exp);
			throw exp;
		}
		// A null element fails with a NullPointerException after the earlier elements have been
		// added.
		for(int i = 0; i< dependencies.length ; i++)
		{
			this.addCAdependency(dependencies[i].getTargetName(), dependencies[i].getTargetVersion());
		}
		if (LOC.bePath()) LOC.exiting("setCAdependencies");
	}
	
	/**
	* sets dependencies on other CA for this CA from a specially formatted string.
	* @param dependencies the dependencies to set, according to the format
	* <code> dependencyOne#1.2.3.4.5,dependencyTwo#11.22.33.44.55 </code> or <code> dependencyOnly</code>.
	*/
	public void setCAdependencies(String dependencies) throws ConfigException
	{
		String METHOD = "setCAdependencies";
		if (LOC.bePath()) LOC.entering("setCAdependencies(dependencies)",new Object[] {dependencies}); 
		try
		{
			dependencies = (dependencies == null) ? "" : dependencies.trim();
			// "none" in any letter case, or a null or blank string, adds no dependency.
			// Dependencies already present are kept, because this method only adds.
			if("none".equalsIgnoreCase(dependencies))
			{
				if (LOC.bePath()) LOC.exiting("setCAdependencies");
				return;
			}
			StringTokenizer tokenizer = new StringTokenizer(dependencies,",");
			int lastIndex = 0;
			String dependencyName = null;
			String dependencyVersion = null;
			
			while(tokenizer.hasMoreElements())
			{
				// A bad entry such as "#1.0" (empty name) is logged and skipped, so the remaining
				// entries are still added.
				try
				{
					dependencyName = tokenizer.nextToken();
					lastIndex = dependencyName.lastIndexOf("#");
					// The token is split at the last '#'. For example, "x#1.2" gives name "x" and
					// version "1.2", "lib#a#2" gives name "lib#a" and version "2", and "y" gives
					// no version. "y#" yields an empty version, which addCAdependency stores as
					// null.
					dependencyVersion = ((lastIndex > -1) && (lastIndex < dependencyName.length())) ?  dependencyName.substring(lastIndex + 1) : null ;
					dependencyName = (lastIndex > -1) ? dependencyName.substring(0,lastIndex) : dependencyName;
					this.addCAdependency(dependencyName, dependencyVersion);
				}
				catch(Exception e)
				{
					String errMsg = "setCAdependencies: error adding a CAdependency to [" + toString() + "] : ";
					LOC.traceThrowableT(Severity.ERROR,errMsg + e.getMessage(), e);
				}
			}
		}
		catch(Exception e)
		{
			if(LOC.beDebug()) LOC.traceThrowableT(Severity.ERROR,"setCAdependencies: "+e.getMessage(),e);
			ConfigException ce = new ConfigException("["+ toString() + "] error setting CAdependencies from [" + ((dependencies == null) ? "null" : dependencies) + "] : " + e.toString(),e);
			if(LOC.beDebug()) LOC.throwing("setCAdependencies: "+ce.getMessage(),ce);
			throw ce;
		}
		if (LOC.bePath()) LOC.exiting("setCAdependencies");
	}
	
	/**
	* fills a blank configurable from the info of this CA descriptor (blank = without other mandatory attributes set yet).
	* @param configurable the configurable to fill. It should have an id already set.
	* @throws Exception <code>configurable</code> is null, or the filling operation has failed.
	*/
	public void toConfigurable(IConfigurable configurable) throws Exception
	{
		String METHOD = "toConfigurable";
		if (LOC.bePath()) LOC.entering("toConfigurable(configurable)",new Object[] {configurable}); 
		if(configurable == null)
		{
			Exception exp = new Exception("cannot construct an import status in a null configurable !");
			LOC.throwing("toConfigurable: "+exp.getMessage(),exp);
			throw exp;
		}
		configurable.setPropertyValue("version",this.getVersion());
		configurable.setPropertyValue("dependencies",this.getDependenciesString());
		configurable.setPropertyValue("creationDate",this.getCreationDate());
		configurable.setPropertyValue("creationTime",this.getCreationTime());
		configurable.setPropertyValue("creationMachine",this.getCreationMachine());
		configurable.setPropertyValue("creationUser",this.getCreationUser());
		
		Calendar rightNow = Calendar.getInstance();
		StringBuffer installationTime = new StringBuffer(32);
		StringBuffer installationDate = new StringBuffer(32);
		
		// Calendar months start at 0, hence the +1. Values are not zero-padded, so the 5th day of
		// the third month gives "5.3.<year>".
		installationDate.append(Integer.toString(rightNow.get(Calendar.DAY_OF_MONTH))+".");
		installationDate.append(Integer.toString(rightNow.get(Calendar.MONTH)+1)+".");
		installationDate.append(Integer.toString(rightNow.get(Calendar.YEAR)));
		
		// Hours use the 24-hour field without padding, so 9:05 is stored as "9.5".
		installationTime.append(Integer.toString(rightNow.get(Calendar.HOUR_OF_DAY))+".");
		installationTime.append(Integer.toString(rightNow.get(Calendar.MINUTE)));
	
		configurable.setPropertyValue("installationDate",installationDate.toString());
		configurable.setPropertyValue("installationTime",installationTime.toString());
		// The installing user is the configurable context's client id, not the creation user.
		configurable.setPropertyValue("installationUser",configurable.getContext().getConfigClientId());
		
		String cmasString = null;
		ICMAdescriptor[] cmas = this.getCMAdescriptors();
		
		for(int i=0; i< cmas.length;i++)
		{
						
			// A CMA named "expanded" (any letter case) is never recorded. If no other CMA exists,
			// null is stored.
			if(!"expanded".equalsIgnoreCase(cmas[i].getName()))
			{
				
					cmasString = (cmasString == null) ? cmas[i].getName() : cmasString + "," + cmas[i].getName(); 
			}
		}
		configurable.setPropertyValue("configMetaArchives",cmasString);
        
        // The stored history is capped by dropping only the oldest entry, and at most one per
        // call. If 21 versions are stored, one is removed and the current one appended, so 21
        // remain. A list of 25 would become 25 again. The copy into a new LinkedList is what
        // allows removeFirst on whatever Collection type was stored.
        Collection versionsList = (Collection) configurable.getPropertyValueAsObject("versionHistory");
        versionsList = (versionsList==null) ? new LinkedList() : versionsList;
        if (versionsList.size() > 20) {
            LinkedList newVersionsList = new LinkedList(versionsList);
            newVersionsList.removeFirst();
            versionsList = newVersionsList;
        }
        // A descriptor without a version leaves the history unchanged apart from the trimming
        // above.
        if (this.getVersion() != null)
            versionsList.add(this.getVersion());
        configurable.setPropertyValue("versionHistory",versionsList);

		if (LOC.bePath()) LOC.exiting("toConfigurable");	
	}
	
	/**
	* renders this CA descriptors into a new manifest file.
	* @return a new manifest object, never null (the main attributes are filled with the props of this descriptor). 
	* @throws Exception if the creation of this manifest has failed.
	*/
	public Manifest toManifest() throws Exception
	{
		String METHOD = "toManifest";
		if (LOC.bePath()) LOC.entering("toManifest"); 
		try
		{
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			// Version header of the standard jar manifest format.
			attributes.putValue("Manifest-Version","1.0");
			if(name != null)
			{
				attributes.putValue("CA-Name",name);
			}
			if(version != null)
			{
				attributes.putValue("CA-Version",version);
			}
			else
			{
				// The defaults "0.0", "none" and "unknown" are read back literally by the manifest
				// constructor. "none" becomes no dependencies, but "0.0" and "unknown" become real
				// values.
				attributes.putValue("CA-Version","0.0");
			}
			String dependencies = this.getDependenciesString();
			if(dependencies != null)
			{
				attributes.putValue("CA-Dependencies",dependencies);
			}
			else
			{
				attributes.putValue("CA-Dependencies","none");
			}
			if(creationTime != null)
			{
				attributes.putValue("CA-Creation-Time",creationTime);
			}
			else
			{
				attributes.putValue("CA-Creation-Time","unknown");
			}
			if(creationDate != null)
			{
				attributes.putValue("CA-Creation-Date",creationDate);
			}
			else
			{
				attributes.putValue("CA-Creation-Date","unknown");
			}
			if(creationUser != null)
			{
				attributes.putValue("CA-Creation-User",creationUser);
			}
			else
			{
				attributes.putValue("CA-Creation-User","unknown");
			}
			if(creationMachine != null)
			{
				attributes.putValue("CA-Creation-Machine",creationMachine);
			}
			else
			{
				attributes.putValue("CA-Creation-Machine","unknown");
			}
			
			// Only mode 2 adds a header; the default mode 1 writes nothing here.
			if(this.ownerMode == OWNER_MODE_FORCE_INSTALL_OWNER)
			{
				attributes.putValue("CA-Configurable-Owners","forceInstallOwners");
			}
		
			if (LOC.bePath()) LOC.exiting("toManifest",new Object[] {manifest});
			
			return manifest;
			
		}catch(Exception e)
		{
			if(LOC.beDebug()) LOC.traceThrowableT(Severity.ERROR,"toManifest: "+e.getMessage(),e);
			ConfigException ce = new ConfigException("error constructing manifest file for [" + this.toString() +"] : "+ e.toString() , e);
			if(LOC.beDebug()) LOC.throwing("toManifest: "+ce.getMessage(),ce);
			throw ce;
		}
		
	}
	
	
	/**
	 * toString is used inside exception messages, including before a name may be set, so it must
	 * not throw on null fields.
	 */
	@Override
	public String toString()
	{
		String METHOD = "toString";
		if (LOC.bePath()) LOC.entering("toString"); 
		if(name == null)
		{
			String result = "null_config_archive_descriptor";
			if (LOC.bePath()) LOC.exiting("toString",new Object[] {result});
			return result;
		}
		
		if(this.version == null)
		{
			String result = "config_archive_descriptor_"+name;
			if (LOC.bePath()) LOC.exiting("toString",new Object[] {result});
			return result;
		}
		
		String result = "config_archive_descriptor_"+name+"_("+version+")";
		if (LOC.bePath()) LOC.exiting("toString",new Object[] {result});
		return result;
	}
	
	
	
	
	////////////////////////
	// inner class
	public class DependencyImpl implements ICAdescriptor.Dependency
	{
		/**
		 * The name is always non-empty and trimmed, and the version is trimmed or null.
		 */
		protected String name      = null;
		protected String version   = null;
		
		public DependencyImpl(String name, String version) throws Exception
		{
			String METHOD = "DependencyImpl";
			if (LOC.bePath()) LOC.entering("DependencyImpl(name, version)",new Object[] {name, version}); 
			if(name == null)
			{
				Exception e = new Exception("cannot construct a CA dependency with a null name !");
				LOC.throwing("DependencyImpl: "+e.getMessage(),e);
				throw e;
			}
			this.name = name.trim();
			if(this.name.length() == 0)
			{
				Exception e = new Exception("cannot construct a CA dependency with an empty name !");
				LOC.throwing("DependencyImpl: "+e.getMessage(),e);
				throw e;
			}
			if(version != null)
			{
				this.version = version.trim();
				this.version = (this.version.length() == 0) ? null : this.version;
			}
			if (LOC.bePath()) LOC.exiting("DependencyImpl");
		}
		/**
		 * Get CA dependent target name.
		 * @return the target name of the dependency.
		 */
		public String getTargetName()
		{
			return name;
		}
		
		/**
		 * Get CA dependent target version.
		 * @return the target version of the dependency, "0.0" if none is set.
		 */
		public String getTargetVersion()
		{
			// This returns "0.0" in place of null. Any dependency copied through this getter
			// therefore carries "0.0" as an explicit version.
			return (version == null) ? "0.0" : version;
		}
	
	}
    /**
     * Only the exact, case-sensitive value "false" maps to "Not required"; any other text maps to
     * "Required". The value is set only by the manifest constructor's CA-Name branch, so other
     * instances answer "Not known".
     */
    public String isRestartRequired()
    {
        if (restartRequired != null)
            return (restartRequired.equals("false") ? "Not required" : "Required");
        else
            return "Not known";
    }
	/**
	 * Called only while reading a CA-Name manifest; the raw header text is kept as given.
	 */
	private void setRestartRequired(String isRestartRequired) {
		restartRequired = isRestartRequired;
	}
}
