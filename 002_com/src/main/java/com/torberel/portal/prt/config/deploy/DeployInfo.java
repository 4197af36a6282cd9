package com.torberel.portal.prt.config.deploy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Result of deploying a config archive. It is filled through package-private methods, and the
 * getters return the live collections, not copies.
 */
public class DeployInfo implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = -9091472818251622491L;

	/**
	 * the manifest of the config archive.
	 */
	private byte[] configArchiveManifest;

	// map with meta archive manifests
	private HashMap<String,byte[]> metaArchiveManifests;

	/**
	 * a set holding a string for every configurable/configclass in the archive.
	 */
	private HashSet<String> configObjects;

	/**
	 * a set holding a string for every configclass in the archive.
	 */
	private HashSet<String> configClasses;

	/**
	 * a list holding user warning from applications
	 */
	private ArrayList<String> warnings;

	/**
	 * application/system configuration name
	 */
	private String configArchiveName;
	/**
	 * application/system configuration Owner
	 */
	private String configArchiveOwner;

	/**
	 * indicates if the archive to deploy only contains data that should be imported
	 */
	private boolean isImport = false;

	//-- helpers for custom installers

	/**
	 * the IDs of all system Configurables deployed trough this archive
	 */
	private transient HashSet< String >m_newConfigurables;

	/** 
	 * list that contains uri's of system configurables that were updated  
	 * ( added one or more atributes/properties )
	 */
	private transient HashSet< String > m_updatedConfigurables;

	/**
	 * list that contains uri's of user configurables added as part of deployment
	 */
	private transient ArrayList< String > addedConfigurables;

	/**
	 * list that contains uri's of user configurables deleted as part of deployment
	 */
	private transient ArrayList< String > deletedConfigurables;

	/**
	 * list that contains uri's of user configclasses added as part of deployment
	 */
	private transient ArrayList< String > addedConfigClasses;

	/**
	 * list that contains uri's of user configclasses deleted as part of deployment
	 */
	private transient ArrayList< String > deletedConfigClasses;
	
	/**
	 * Every collection is created here. The transient ones are not serialized, so on a
	 * deserialized instance those fields and their getters yield null.
	 */
	public DeployInfo(){
		metaArchiveManifests = new HashMap<String,byte[]>(2);
		configObjects = new HashSet<String>();
		configClasses = new HashSet<String>();
		m_newConfigurables = new HashSet< String >();
		m_updatedConfigurables = new HashSet<String>();
		addedConfigurables = new ArrayList< String >();
		deletedConfigurables = new ArrayList< String >();
		addedConfigClasses = new ArrayList< String >();
		deletedConfigClasses = new ArrayList< String >();
		warnings = new ArrayList<String>();
	}

	public byte[] getConfigArchiveManifest(){
		return this.configArchiveManifest;
	}

	/**
	 * Keyed by the metaArchiveName given to setMetaArchiveManifest, one manifest per key.
	 */
	public HashMap<String,byte[]> getMetaArchiveManifest(){
		return this.metaArchiveManifests;
	}

	/**
	 * the IDs of all config objects deployed trough this archive
	 */
	public HashSet<String> getConfigObjectsInfo(){
		return this.configObjects;
	}

	/**
	 * the IDs of all config classes deployed trough this archive
	 */
	public HashSet<String> getConfigClassesInfo(){
		return this.configClasses;
	}
	
	/**
	 * get warning messages from the  warning container.
	 * 
	 * @return String list with warnings
	 */
	public ArrayList<String> getWarnings() {
		return this.warnings;
	}

	public String getName(){
		return this.configArchiveName;
	}

	public String getOwner(){
		return this.configArchiveOwner;
	}

	/**
	 * returns a list with uri's for every new Configurable/ConfigClass added to the system config as part of 
	 * this deploy process
	 */
	public HashSet< String > getNewConfigurables(){
		// Sets, so a uri recorded twice counts once. The added and deleted lists keep duplicates
		// and insertion order.
		return m_newConfigurables;
	}

	/**
	 * returns a list with uri's for every system Configurable that were updated  
	 * ( added one or more atributes/properties ) as part of this deploy process
	 */
	public HashSet< String > getUpdatedConfigurables(){
		return m_updatedConfigurables;
	}

	/**
	 * returns a list with uri's for every user Configurable added as part of this deploy process
	 */
	public ArrayList< String > getAddedConfigurables(){
		return addedConfigurables;
	}

	/**
	 * returns a list with uri's for every user Configurable deleted as part of this deploy process
	 */
	public ArrayList< String > getDeletedConfigurables(){
		return deletedConfigurables;
	}

	/**
	 * returns a list with uri's for every ConfigClass added as part of this deploy process
	 */
	public ArrayList< String > getAddedConfigClasses(){
		return addedConfigClasses;
	}

	/**
	 * returns a list with uri's for every ConfigClass deleted as part of this deploy process
	 */
	public ArrayList< String > getDeletedConfigClasses(){
		return deletedConfigClasses;
	}
	
	/**
	 * returns true if the archive to deploy only contains data that should be imported
	 */
	public boolean isImport(){
		return isImport;
	}

	/**
	 * The array is kept as given, so later changes by the caller show here.
	 */
	void setConfigArchiveManifest(byte[] manifest){
		this.configArchiveManifest = manifest;
	}

	/**
	 * A second manifest for the same metaArchiveName replaces the first.
	 */
	void setMetaArchiveManifest(String metaArchiveName, byte[] manifest){
		this.metaArchiveManifests.put(metaArchiveName, manifest);
	}

	void addConfigObjectURI(String uri){
		configObjects.add(uri);
	}

	void addConfigClassURI(String uri){
		configClasses.add(uri);
	}

	void addWarning(String warningMessage) {
		warnings.add(warningMessage);
	}

	void setName(String name){
		this.configArchiveName = name;
	}

	void setOwner(String owner){
		this.configArchiveOwner = owner;
	}

	/**
	 * adds the specified uri to the list of system configurables/classes deployed by this archive
	 * @param uri The uri of the system configurable object
	 */
	void  addNewConfigurable( String uri )
	{
		m_newConfigurables.add( uri );
	}

	/**
	 * adds the specified uri to the list of system configurables updated by this archive
	 * system configurables are updated by adding new attributes to the given system configurable
	 * @param uri The uri of the system configurable object
	 */
	void addUpdatedConfigurables( String uri ){
		this.m_updatedConfigurables.add( uri );
	}  
	
	/**
	 * registers the uri of a user Configurable added trough this deploy process
	 * @param uri uri of the user Configurable added
	 */
	void addConfigurableEvent( String uri ){
		addedConfigurables.add( uri );
	}

	/**
	 * registers the URI of a user Configurable deleted through this deploy process
	 * @param uri uri of the user Configurable deleted
	 */
	void deleteConfigurableEvent( String uri ){
		deletedConfigurables.add( uri );
	}

	/**
	 * registers a user ConfigClass added trough this deploy process
	 */
	void addConfigClassEvent( String uri ){
		addedConfigClasses.add( uri );
	}

	/**
	 * registers a user ConfigClass deleted trough this deploy process
	 */
	void deleteConfigClassEvent( String uri ){
		deletedConfigClasses.add( uri );
	}

	/**
	 * Can only be switched on.
	 */
	void setImport(){
		this.isImport = true;
	}
}
