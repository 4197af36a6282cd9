/*
 * Builds a read-only snapshot of a configuration archive's metadata. The constructor rejects a
 * null archive and calls initialize. initialize copies the name, version, preferred storages,
 * deprecation flag, creation details and dependencies into fields, and the getters return them.
 * Each dependency is wrapped in the inner DependencyImpl, which keeps only the target name and
 * version as strings. Any failure while copying surfaces as an exception from the constructor, so
 * a descriptor is either fully built or not built at all.
 */
package com.torberel.config.service.impexp;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.meta.IMetaConfigArchive;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class CMAdescriptor implements ICMAdescriptor{
    
    private static Location LOC = Location.getLocation(CMAdescriptor.class);
    
    private Collection dependencies = null;
    
    private String name = null;
    private String version = null;
    private String preferredStorages  = null;

    /**
     * These values are placeholders only until initialize runs, which overwrites all four creation
     * fields with whatever the archive returns, null included.
     */
    private String creationTime = "unknow";
    private String creationDate = "unknow";
    private String creationUser = "unknow";
    private String creationMachine = "unknow";

    private boolean deprecated = false;
    
    protected CMAdescriptor(IMetaConfigArchive metaArchive) throws Exception{
        String METHOD = "CMAdescriptor";
        if(LOC.bePath()){LOC.entering("CMAdescriptor(metaArchive)",new Object[]{metaArchive});}
        if(metaArchive == null){
            Exception exp  = new Exception("cannot construct a CMAdescriptor from a null meta archive !");
            if(LOC.beDebug()){LOC.throwing("CMAdescriptor: "+exp.getMessage(),exp);}
            throw exp;
        }
        initialize(metaArchive);
        if(LOC.bePath()){LOC.exiting("CMAdescriptor");}
        

    }
    
    public String getName(){
        return name;
    }

    public String getVersion(){
        return version;
    }
    
    public String getCreationTime(){
        return creationTime;
    }
    public String getCreationDate(){
        return creationDate;
    }
    public String getCreationUser(){
        return creationUser;
    }
    public String getCreationMachine(){
        return creationMachine;
    }
    
    public String getPreferredStorages(){
        return preferredStorages;
    }
    public boolean isDeprecated(){
        return deprecated;
    }
    
    /**
     * Copies the Vector filled by initialize into a new array on each call, so changing the array
     * does not touch the descriptor. The order is the iteration order of the archive's dependency
     * map.
     */
    public Dependency[] getDependencies(){
        return (Dependency[])dependencies.toArray(new Dependency[dependencies.size()]);
    }
    
    protected void initialize(IMetaConfigArchive metaArchive) throws Exception{
        String METHOD = "initialize";
        if(LOC.bePath()){LOC.entering("initialize(metaArchive)",new Object[]{metaArchive});}
        try{

            name = metaArchive.getName();

            // Versions are kept as strings. A null version throws here, and the catch below wraps
            // it in a ConfigException.
            version = metaArchive.getVersion().toString();
            preferredStorages = metaArchive.getPreferredSources();
            
            deprecated = metaArchive.isDeprecated();

            creationTime = metaArchive.getCreationTime();
            creationDate = metaArchive.getCreationDate();
            creationUser = metaArchive.getCreationUser();
            creationMachine = metaArchive.getCreationMachine();
            
            // A fresh Vector is created each time, so calling initialize again replaces the
            // dependencies rather than appending to them.
            dependencies = new Vector();
            Iterator iter = metaArchive.getDependencies().values().iterator();
            while(iter.hasNext()){
                dependencies.add(new DependencyImpl((IMetaConfigArchive.Dependency)iter.next()));
            }
            
        }
        catch(Exception e){
            if(LOC.beDebug()){LOC.traceThrowableT(Severity.ERROR,"initialize: "+e.getMessage(),e);}
            // The name is included if it was already read; otherwise the message shows null, for
            // example when getName itself failed.
            ConfigException ce = new ConfigException("unexpected error constructing CMAdescriptor from meta archive ["+(name == null?"null":name)+"]",e);
            if(LOC.beDebug()){LOC.throwing("initialize: "+ce.getMessage(),ce);}
            throw ce;
        }
    }

    /**
     * Non-static inner class that copies one archive dependency. A null target version throws in
     * its constructor, which initialize turns into a ConfigException.
     */
    protected class DependencyImpl implements Dependency{
        
        private String name = null;
        private String version = null;
        
        protected DependencyImpl(IMetaConfigArchive.Dependency dependency){
            String METHOD = "DependencyImpl";
            if(LOC.bePath()){LOC.entering("DependencyImpl(dependency)",new Object[]{dependency});}
            name = dependency.getTargetName();
            version = dependency.getTargetVersion().toString();
            if(LOC.bePath()){LOC.exiting("DependencyImpl");}
        }
        
        public String getTargetName(){
            return name;
        }
        
        public String getTargetVersion(){
            return version;
        }
        
    }

}
