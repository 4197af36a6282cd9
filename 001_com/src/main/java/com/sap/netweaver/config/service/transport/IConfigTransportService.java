package com.sap.netweaver.config.service.transport;

import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigClientContext;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Service allowing the export and import of ConfigTransportPackages.
 * 
 * <p>The CTP service gives the possibility to export/import packages.<br>
 * As well for the import as for the export of CTP objects, the following API method can be used:</p>
 * 
 * <li><tt>list = CTP.importCTP( String ctpId, IConfigClientContext ctx,
 * ConfigFile configFile)</tt></li>
 * 
 * <p>This method will return a list of <tt>ConfigType</tt> containing the
 * ids of the imported configs.</p>
 * 
 * <p>It is possible to pilot the whole configuration import/export with some parameters that have
 * to be set up at the CTP creation by using the <code>IConfigTransportPackageParameters</code> values
 * in the map of parameters.</p>
 * 
 * <p><b>Remark:</b> adapted from the AppService API.</p>
 * 
 * <p><b>Caution:</b> Every call to the <code>IConfigTransportService</code> API will be performed in the 
 * <u>context of the current calling user</u>.</p>
 * 
 */
public interface IConfigTransportService 
{
  /**
   * Returns all available CTPs.
   * 
   * <p><b>Caution:</b> This method selects CTPs available within the context the current calling user whose
   * identifiers are read from the context of the client passed as a parameter.</p>
   * 
   * @param clientContext The client context of the current calling user.
   * 
   * @return A list of the ctps (can be empty). <br/>If no package is available, then an empty list is returned 
   * (<b>not</b> <i>null</i>).
   * 
   * @throws ConfigException configitemspec keys not valid
   */
  public List getExistingCTPs( IConfigClientContext clientContext ) throws ConfigException;

  /**
   * Returns all CTP IDs.
   * 
   * @return list of ids for the ConfigTransportPackages of the calling user context.
   * 
   * @throws ConfigException configitemspec keys not valid.
   */
  public List getExistingCTPIds() throws ConfigException;

  /**
   * Creates a new ConfigTransportPackage in the store.
   * 
   * <p><b>Caution:</b> This method creates a CTP in the context of the current calling user that is also the 
   * <i>owner</i> of the newly created CTP. The identifier of the latest is read in the context 
   * of the client passed as a parameter.</p>
   * 
   * @param name The name of the new CTP (must be unique): invalid characters like semicolons might
   * produce faulty resource names.
   * @param clientContext <tt>name</tt> and <tt>owner</tt> information will come from the client.
   * @param parameters A map of parameters that will be proposed and that can then be used to pilot the CTP creation.
   * 
   * @return The new <tt>IConfigTransportPackage</tt>object.
   * 
   * @throws CTPCreationException (name is already in use).
   */
  public IConfigTransportPackage createCTP( String name, IConfigClientContext clientContext, Map parameters )
      throws CTPCreationException;

  /**
   * Retrieves a CTP from the system and returns it.
   * 
   * <p><b>Caution:</b> this method selects CTPs available for the context of the OWNER of them. The user's
   * identifier is read in the context of the client passed as a parameter.</p>
   * 
   * @param ctpName    The name of the CTP.
   * @param clientCtx  The client context; for CTPs the user ID must be set preferrably.
   * 
   * @return The configuration transport package, if the base argument is found.
   *
   * @throws ConfigException The given CTP is corrupt, the calling user has no permission or no CTP could be found.
   */
  public IConfigTransportPackage getCTP( String ctpName, IConfigClientContext clientCtx )
      throws ConfigException;

  /**
   * Deletes a CTP from the store.
   * 
   * <p><b>Caution:</b> this method selects CTPs available within the context of the OWNER of them.</p>
   * 
   * @param ctpName    The name of the CTP that needs to be deleted.
   * @param clientCtx  Preferrably containing the calling app user to determine the correct key of the CTP.
   * 
   * @throws CTPDeletionException The given CTP is corrupt,
   * the calling user has no permission to delete CTPs
   * or the CTP to delete cannot be found.
   */
  public void deleteCTP( String ctpName, IConfigClientContext clientCtx )
      throws CTPDeletionException;

  /**
   * Deletes a CTP from the store.
   * 
   * @param ctp    The CTP that needs to be deleted.
   * 
   * @throws CTPDeletionException The given CTP is corrupt,
   * the calling user has no permission to delete CTPs
   * or the CTP to delete cannot be found.
   */
  public void deleteCTP( IConfigTransportPackage ctp )
      throws CTPDeletionException;

  /**
   * Import some configs from the given input stream.
   * 
   * @param ctpName the name of the CTP to import at the system.
   * @param clientContext Depending on the implementation, the calling user is determined here.
   * @param configFile The package CTP archive file to import -> <tt>null</tt> if not needed.
   * 
   * @return A list of <i>ConfigType</i> objects describing the content of what has been imported.
   * 
   * @throws ConfigException Can be thrown for various reasons like if the deployment features are not
   * available, if the archive file can not be parsed, or the CTP name is unknown.
   */
  public List importCTP( String ctpName,
                         IConfigClientContext clientContext,
                         InputStream configFile ) throws ConfigException;

  /**
   * Import some configs from the given input stream.
   * 
   * @param ctpName the name of the CTP to import at the system.
   * @param clientContext Depending on the implementation, the calling user is determined here.
   * @param configFile The package CTP archive file to import.
   * @param overwrite Flag indicating whether configurables with the same <tt>ConfigUri</tt> must be
   * overwritten at the same point in the configuration tree.
   * 
   * @return A list of <i>ConfigType</i> objects describing the content of what has been imported.
   * 
   * @throws ConfigException Can be thrown for various reasons like if the deployment features are not
   * available, if the archive file can not be parsed, or the CTP name is unknown.
   */
  public List importCTP( String ctpName,
                         IConfigClientContext clientContext,
                         InputStream configFile,
                         boolean overwrite ) throws ConfigException;

  /**
   * Registers a custom resolver.
   * 
   * <p>Use this method to register ICustomReferenceResolver objects. These objects will be triggered
   * at export time to resolve some variables information into the content of items that are to be exported
   * into the CTP.</p>
   * 
   * @param resolver The <code>ICustomReferenceResolver</code> implementation to register.
   * 
   * @see ICustomReferenceResolver
   */
  public void registerCustomResolver( ICustomReferenceResolver resolver );

  /**
   * Unregisters a custom resolver.
   * 
   * <p>Use this method to unregister ICustomReferenceResolver objects that have been previously
   * registered.</p>
   * 
   * @param resolver The <code>ICustomReferenceResolver</code> implementation to unregister.
   * 
   * @see ICustomReferenceResolver
   */
  public void unregisterCustomResolver( ICustomReferenceResolver resolver );

  /**
   * Unregisters a custom resolver.
   * 
   * <p>Use this method to unregister ICustomReferenceResolver objects that have been previously
   * registered.</p>
   * 
   * @param resolverId The identifier of the <code>ICustomReferenceResolver</code> implementation
   * to unregister.
   * 
   * @see ICustomReferenceResolver
   */
  public void unregisterCustomResolver( String resolverId );
}
