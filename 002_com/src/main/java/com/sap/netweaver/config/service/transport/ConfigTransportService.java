package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.service.impexp.ConfigurationImportExport;
import com.torberel.config.service.impexp.IConfigImport;
import com.torberel.config.service.impexp.IConfigImportExportManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * There are two fixed instances, one for explicit and one for implicit mode. They share the static
 * resolver registry.
 */
public class ConfigTransportService implements IConfigTransportService, ICTPConstants {

    /**
    * explicit instance of the service
    */
    private static final ConfigTransportService explicitInstance = new ConfigTransportService (true);

    /**
    * implicit instance of the service
    */
    private static final ConfigTransportService implicitInstance = new ConfigTransportService (false);

    /**
    * Location for logging and tracing.
    */
    private static final Location LOC = Location.getLocation(ConfigTransportService.class);

    /**
     * All registered custom resolvers
     */
    private static Map mm_resolvers = new HashMap ();

    /**
    * Mode the configuration transport service runs in.
    * If true it is in explicit mode otherwise in implicit mode
    */
    private boolean mm_explicit=false;

    /**
     * Obtained once per instance, which happens during class initialization of this class.
     */
    private CTPFactory mm_factory = CTPFactory.getInstance();

    /**
    * Retrieves the configuration transport service in explicit mode.
    *
    * @return the configuration transport service in explicit mode
    */
    public static IConfigTransportService getExplicitService( ) {
        return explicitInstance;
    }

    /**
    * Retrieves the configuration transport service in implicit mode.
    *
    * @return the configuration transport service in implicit mode
    */
    public static IConfigTransportService getImplicitService( ) {
        return implicitInstance;
    }

    /**
    * Retrieve the configuration transport service in specified mode.
    *
    * @return the configuration transport service in the specified mode
    */
    public static IConfigTransportService getInstance( Boolean explicitMode )
    {
        final String METHOD = "getInstance";
        LOC.entering(METHOD, new Object[]{explicitMode});
        IConfigTransportService result = null;
        // explicitMode is unboxed here, so it must not be null.
        if (explicitMode)
        {
            LOC.infoT(METHOD, "Explicit mode -> get explicite transport service.");
            result = getExplicitService();
        }
        else
        {
            LOC.infoT(METHOD, "Implicit mode -> get implicite transport service.");
            result = getImplicitService();
        }
        LOC.exiting(METHOD, new Object[]{result});
        return result;
    }

    /**
    * Constructor only for internal using.
    */
    private ConfigTransportService()
    {}

    /**
    * Constructs the service and sets the mode.
    *
    * @param explicit The mode the configuration transport service should work in. True means explicit mode, otherwise implicit mode is used.
    */
    private ConfigTransportService(boolean explicit)
    {
        // Runs during static initialization, before LOC and mm_resolvers are assigned, so it must
        // not use either of them.
        mm_explicit = explicit;
    }

    /**
     * Gets all existing (My) CTPs of this CTPService
     * @param user the current user
     * @return List of all existing CTPs. The entries are of type ICTP (read-only).
     * @throws ConfigException
     */
    public List getExistingCTPs (IConfigClientContext user) throws ConfigException  {
        return mm_factory.getCTPs(this, user);
    }

    /**
     * Gets the ids of all existing (My) CTPs of this ConfigTransportService.
     * @return the List of all existing CTP ids read-only (as defined in ICTP extends ICTPHeader)
     * @throws ConfigException ConfigException
     */
    public List getExistingCTPIds ()  throws ConfigException {
        return mm_factory.getCTPIds();
    }

	/**
	 * Creates a new and empty CTP with the given id and persists it.
	 * 
     * @param id ID of the package to be created; it is escaped before use
     * @param owner the current user
     * @param parameters Set of parameters to be stored as header parameters of the package
     * @return the package representation
     * @throws CTPCreationException if the package could not be persisted
     * @see com.sap.netweaver.config.service.transport.IConfigTransportService#createCTP(java.lang.String,
     *      com.torberel.config.fwk.IConfigClientContext, java.util.Map)
     */
    public IConfigTransportPackage createCTP(String id, IConfigClientContext owner, Map parameters)  throws CTPCreationException  {
        final String METHOD = "createCTP";
        LOC.entering(METHOD,new Object[]{id,owner,parameters});
        
        // The package is stored under the escaped id. The error message below still shows the
        // caller's raw id.
        String idValue = IdEscaper.encode(id);
        IConfigTransportPackage result = new CTP(idValue,this,owner,mm_explicit,parameters);
        
        try
        {
            ((CTP)result).persist();
            LOC.exiting(METHOD, new Object[]{result});
        }
        catch (Exception ce)
        {
            String msg = "The Config transport package: " + id + " could not be created.";
            LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, ce);
            CTPCreationException cce = new CTPCreationException(msg, ce);
            LOC.throwing(cce);
            throw cce;
        }
        return result;
    }

    /**
     * Gets the ConfigTransportPackage boarded to the specified ConfigClientContext.
     * @param id the unique identifier of the CTP.
     * @param user the current user.
     * @return the corresponding ConfigTransportPackage
     * @throws ConfigException
     */
    public IConfigTransportPackage getCTP (String id, IConfigClientContext user) throws ConfigException {
        return mm_factory.getCTP(id, this, user);
    }

    /**
     * Deletes a ConfigTransportPackage.
     * @param id of the ICTP to be deleted
     * @throws CTPDeletionException
     */
    public void deleteCTP(String id, IConfigClientContext owner) throws CTPDeletionException  {
        final String METHOD = "deleteCTP";
        LOC.entering(METHOD,new Object[]{id, owner});
        try {
        // A lookup failure reported as a ConfigException is wrapped into a CTPDeletionException
        // that carries the id in its message.
        CTP toDelete = mm_factory.getCTP(id, this, owner);
        deleteCTP(toDelete);
        }        
        catch (ConfigException ce) {
            String msg = "The config transport package: " + id + " could not be deleted.";
            LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, ce);
            CTPDeletionException cde = new CTPDeletionException(msg, ce);
            LOC.throwing(cde);
            throw cde;
        }
        LOC.exiting(METHOD);
    }
    

    /**
     * Deletes a ConfigTransportPackage.
     * @param ctp to be deleted
     * @throws CTPDeletionException
     */
    public void deleteCTP(IConfigTransportPackage ctp) throws CTPDeletionException  {

        final String METHOD = "deleteCTP";
        LOC.entering(METHOD,new Object[]{ctp});

        String id = ctp.getId();

        try {
            LOC.infoT(METHOD, "Retreive the existing CTP Ids.");
            // Existence is checked by id before any rights check, so an unknown package is
            // reported as missing rather than as forbidden.
            List existingIds = getExistingCTPIds();
            
            if (!existingIds.contains(id)) {
                // the specified CTP does not exist
                String msg = "The deletion of a non-existing CTP (" + id + ") was requested.";
                LOC.debugT(METHOD, msg);
                CTPDeletionException cde = new CTPDeletionException(msg);
                LOC.traceThrowableT(Severity.ERROR, msg, cde);
                LOC.throwing(cde);
                throw cde;
            }
            
            // Yes the ctp exists
            CTP realCTP = (CTP)ctp;
            // Deletion is refused unless canUpdate allows it. The message names both the current
            // user and the owner.
            if (!realCTP.canUpdate()) {
                // Not the same owner or read_only
                LOC.debugT(METHOD, "Does not have the right to delete the CTP.");
                String msg = "The user: " + realCTP.getCurrentUser().getConfigClientId() + " does not have the right to delete the CTP: " + id + " because it has a restricted usage and is owned by: " + realCTP.getOwnerId();
                CTPDeletionException cde = new CTPDeletionException(msg);
                LOC.traceThrowableT(Severity.ERROR, msg, cde);
                LOC.throwing(cde);
                throw cde;
            }
            LOC.infoT(METHOD, "Can update.");
            mm_factory.delete(realCTP);

        }
        catch (CTPDeletionException cde)
        {
            // Rethrown as is, so the CTPDeletionException raised above is not wrapped again by the
            // handler below.
            String errMsg = METHOD + ": Unexpected error while do the deletion of the CTP: " + id + " .";
            LOC.traceThrowableT(Severity.ERROR, errMsg, cde);
            LOC.throwing(cde);
            throw cde;
        }
        catch (ConfigException ce) {
            String msg = "The config transport package: " + id + " could not be deleted.";
            LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, ce);
            CTPDeletionException cde = new CTPDeletionException(msg, ce);
            LOC.throwing(cde);
            throw cde;
        }

        LOC.exiting(METHOD);
    }



    /**
     * Imports the CTP persisted in the specified InputStream into the specified ConfigClientContext.
     * @param ctpId the escaped ID of the package to be imported.
     * @param user the current user.
     * @return a List of ImportResults. Each ImportResult represents an encountered Exception. null means no exception occured.
     * @throws ConfigException if the import could not be created
     */
    public List importCTP(String ctpId, IConfigClientContext user, InputStream content) throws ConfigException {
        // Imports with events disabled.
        return importCTP (ctpId, user, content, false);
    }

    /**
     * Imports the CTP persisted in the specified InputStream into the specified ConfigClientContext.
     * @param ctpId the escaped ID of the package to be imported.
     * @param user the current user.
     * @return a List of ImportResults. Each ImportResult represents an encountered Exception. null means no exception occured.
     * @throws ConfigException if the import could not be created
     */
    public List importCTP(String ctpId, IConfigClientContext user, InputStream content, boolean enableEvents) throws ConfigException {

        final String METHOD = "importCTP";
        if (LOC.bePath())
            LOC.entering(METHOD, new Object[]{ctpId,user,content, new Boolean (enableEvents)});

        IConfigImport ci = null;
        try {
            List exceptions = new ArrayList();
            LOC.infoT(METHOD, "Retreive the configuration import-manager.");
            IConfigImportExportManager manager = ConfigurationImportExport.getInstance();
            LOC.infoT(METHOD, "Create the import.");
            ci=manager.newImport(ctpId, user, content);          
            // do not finish import to leave lock as it is
            ci=null;
            
            // Returns null, not an empty list, when no exception was collected, so callers must
            // test for null.
            if ( exceptions.size()>0 ) {
                LOC.infoT(METHOD, "There are exceptions -> return them.");
                LOC.exiting(METHOD, new Object[]{exceptions});
                return exceptions;
            }
            else {
                LOC.infoT(METHOD, "No exceptions -> return null.");
                LOC.exiting(METHOD, new Object[]{null});
                return null;
            }
        }
        catch (ConfigException ce) {
            // A ConfigException passes through unchanged; any other exception is wrapped into a
            // ConfigException below.
            String errMsg = METHOD + ": ConfigException";
            LOC.traceThrowableT(Severity.ERROR, errMsg, ce);
            LOC.throwing(ce);
            throw ce;
        }
        catch (Exception e) {
            String msg = "Unexpected import exception.";
            LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, e);
            ConfigException ce = new ConfigException(msg, e);
            LOC.throwing(ce);
            throw ce;
        }
        finally {
            // Discards only while ci still holds an import. Once the assignment above has run, ci
            // is null, so a created import is left open.
            if (ci!=null) {
                // import might not have released (discarded or finished) the import
                LOC.infoT(METHOD, "A problem occured while importing, so finally discard this import.");
                try {
                    ci.discardImport();
                }
                catch (Exception e) {
                    String errMsg = METHOD + ": The import created for id: " + ctpId + " could not be discarded.";
                    LOC.traceThrowableT(Severity.ERROR, errMsg, e);
                }
            }
        }
        
    }
    
	/**
	 * Registers a custom reference resolver at the transport service.
	 * A resolver registered under an already known id replaces the previous one.
	 * 
	 * @param customResolver Implementation of the resolver. 
	 */
    public void registerCustomResolver (ICustomReferenceResolver customResolver) {
        final String METHOD = "registerCustomResolver";
        LOC.entering(METHOD, new Object[]{customResolver});
        // A null resolver is only logged; no exception is thrown.
        if (customResolver == null) {
            LOC.warningT(METHOD, "An attempt was made to register a null resolver.");
        }
        else {   
            LOC.infoT(METHOD, "The custom resolver exists.");
            // The map is static and shared by both service instances, so every access locks on it.
            synchronized (mm_resolvers) {
                String key = customResolver.getResolverId();
                if (mm_resolvers.containsKey(key)) {
                    LOC.infoT(METHOD, "The custom resolver with key: " + key + " is replaced in the transport service.");
                }
                // Keyed by getResolverId, so a later registration with the same id replaces the
                // earlier one.
                mm_resolvers.put(key, customResolver);
            }
        }
        LOC.exiting(METHOD);
    }

    /**
     * Unregisters a custom ICustomReferenceResolver from the transport service.
     * If the specified resolver is unknown (was not registered), calling this method has no effect.
     *
     * @param customResolver The reference resolver that should be unregistered.
     */
    public void unregisterCustomResolver (ICustomReferenceResolver customResolver) {
        // customResolver must not be null, because its id is read before the lookup.
        unregisterCustomResolver (customResolver.getResolverId());
    }

    /**
     * Unregisters a custom ICustomReferenceResolver from the transport service.
     * If the specified resolver is unknown (was not registered), calling this method has no effect.
     *
     * @param resolverId The Id of the resolver that should be unregistered.
     */
    public void unregisterCustomResolver (String resolverId) {
        final String METHOD = "unregisterCustomResolver";
        LOC.entering(METHOD, new Object[]{resolverId});

        synchronized (mm_resolvers) {
            // An unknown id is not an error; it is only logged at warning level.
            if (mm_resolvers.containsKey (resolverId)) {
                LOC.infoT ("Unregistering custom resolver: " + resolverId);
                mm_resolvers.remove (resolverId);
            }
            else {
                if (LOC.beWarning()) {
                    String msg = "A request was made to unregister the custom resolver: " + resolverId + " but this resolver was NOT registerd within the transport service.";
                    LOC.warningT(METHOD, msg);
                }    
            }
        }
        LOC.exiting(METHOD);
    }

    /**
     * Retreives the mode of this CTPService.
     * @return true if the CTPService works in explicit mode, false if the CTPService works 
     * 		in implicit mode.
     */
    protected boolean isExplicit() {
        return mm_explicit;
    }
    
    /**
     * Retreives all known CustomReferenceResolvers
     * @return Map of ICustomReferenceResolver objects mapped by their key
     */
    protected Map getResolvers() {
        synchronized (mm_resolvers) {
            // Returns a copy taken under the lock, so callers can iterate without locking and do
            // not see later registrations.
            return new HashMap (mm_resolvers);
        }
    }
}
