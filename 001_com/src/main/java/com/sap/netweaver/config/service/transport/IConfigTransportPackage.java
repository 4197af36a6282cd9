package com.sap.netweaver.config.service.transport;

import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.IConfigClass;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigurable;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * The Configuration Transport Package contains the active / deactivated / deleted configurations that 
 * should be used to export from one system and to import to another.
 * 
 * <p>General concept:
 *      <ul>
 *          <li>creation of a package including:
 *              <ol>
 *                  <li>a name</li>
 *                  <li>a description</li>
 *                  <li>the user id who created it</li>
 *                  <li>the creation time</li>
 *                  <li>public or private</li>
 *              </ol>
 *          </li>
 *          <li>selection of the content must be flexible via a wizard then by including specific configs</li>
 *          <li>the user decides if some sub-nodes will be included or not
 *          (prompt)</li>
 *          <li>the user decides if links will be included or not (prompt)</li>
 *          <li>the user can implement a handler to resolve dependencies to links and load these configs into the
 *          package</li>
 *          <li>close to be able to export</li>
 *          <li>open to modify, adding and removing configs</li>
 *      </ul>
 * </p>
 * 
 * <p><b>Remark:</b> adapted from the AppService API.</p>
 * 
 * <p><b>Caution:</b> Every call to the <code>IConfigTransportPackage</code> API will be performed in the 
 * <u>context of the current calling user</u> having first created the <code>ConfigTransportPackage</code>
 * instance.</p>
 * 
 * <p>The <i>content</i> that can be added through all the following methods can be of the following types:</p>
 * <ul>
 * <li><tt>IConfigurable</tt>,</li>
 * <li><tt>IConfigClass</tt>,</li>
 * <li><tt>IConfigPlugin</tt>.</li>
 * </ul>
 * <p>In any case please read carefully the description of the methods <b>as the type of the item and/or 
 * the type of the actual content will determine what kind of import or export will be performed</b>.<br/>
 * The expected behaviour and result from the calling user can be different for same types of content 
 * depending on the chosen API method.<br/><b>Specifically:</b></p>
 * <ul>
 * <li><tt>IConfigurable</tt> contents will always be considered as <i>Configurables</i> and will therefore
 * <b>have to be referenced with a valid descendent of the corresponding <tt>IConfigClass</tt></b> with the
 * <tt>add</tt> methods taking a specified <tt>targetPath</tt> as a parameter,</li>
 * <li>with <tt>IConfigClass</tt> contents, <b>the parameter <tt>includeSubClasses</tt> will always force
 * the inclusion of the whole sub class hierarchy</b>,</li>
 * <li>with <tt>IConfigPlugin</tt> contents, <b>the parameter <tt>includeSubPlugins</tt> will always force
 * the inclusion of the whole sub plugin hierarchy</b>.</li>
 * </ul>
 * 
 */
public interface IConfigTransportPackage
{
  /**
   * Returns the parameters associated with this CTP.
   * 
   * @return The map of parameters of the CTP.
   */
  public Map getParameters();

  /**
   * Returns the unique (within the system) ID of this package.
   * 
   * @return CTP ID
   */
  public String getId();

  /**
   * Returns the unique (within the database, could be within a distributed system) internal ID of this CTP. This
   * is said to be dependent of the underlying implementation.
   * 
   * @return the internal ID of the CTP.
   */
  public String getInternalId();

  /**
   * Returns the ID of the package owner.
   * 
   * @return The ID of the package owner (in the original system)
   */
  public String getOwnerId();

  /**
   * Returns the descrption associated with this CTP.
   * 
   * @return The description of the CTP.
   */
  public String getDescription();

  /**
   * Returns the time (timestamp in milliseconds) when this package was created.
   * 
   * @return The creation time of the CTP
   */
  public long getCreationTime();

  /**
   * Returns the time (timestamp in milliseconds) when this package was last changed. Every adding/removing of a
   * config should be marked as a new modification.
   * 
   * @return The last modification time of the CTP
   */
  public long getLastModificationTime();

  /**
   * Returns the ID of the system user who modified this package for the last time.
   * 
   * @return The ID of the last modifier of the CTP.
   */
  public String getLastModifiedBy();

  /**
   * Returns true if this package is an internal package for specific system purposes.
   * 
   * @return <tt>true</tt> if the CTP is a private one <tt>false</tt> else.
   */
  public boolean isPrivate();

  /**
   * Returns <tt>true</tt> if no configs are stored in this package.
   * 
   * @return <tt>true</tt> if the CTP is empty, <tt>false</tt> else.
   */
  public boolean isEmpty();

  /**
   * Updates the description of this package.
   * 
   * @param description the new description
   * @throws ConfigException If the user is not allowed to change the description of this package.
   */
  public void setDescription( String description ) throws ConfigException;

  /**
   * Adds some configurables to this CTP.
   * 
   * <br/><b>Note that the <i>targetPath</i> of the CTP items will be taken from the one of the configurables.
   * </b>
   * 
   * <p><b>Important:</b> the targetPath of the configurable will be used to determine where to add the
   * configurable in the CTP.<br/>
   * However if the targetPath of the configurable cannot be found in the CTP, the default behaviour will
   * be to try to find the deepest existing parent of the current target in the CTP and to add the configurable
   * as a child of this node.</p>
   * 
   * @param configurables the configurables to add.
   * 
   * @throws ConfigException If something goes wrong.
   * 
   * @see ICTPItem#getTargetPath()
   * @see IConfigurable#getPath()
   */
  public void add( final List configurables ) throws ConfigException;

  /**
   * Adds some configurables to this CTP at the specified position.
   * 
   * <br/><b>Note that 
   * <ul>
   * <li>when the position is set to n that means before the (n+1)th element</li>
   * <li>the <i>targetPath</i> of the CTP items will be taken from the one of the configurables.</li>
   * </ul></b>
   * 
   * <p><b>Important:</b> the targetPath of the configurable will be used to determine where to add the
   * configurable in the CTP.<br/>
   * However if the targetPath of the configurable cannot be found in the CTP, the default behaviour will
   * be to try to find the deepest existing parent of the current target in the CTP and to add the configurable
   * as a child of this node. Furthermore an ordering operation will be performed by moving the added node
   * to the specified position.</p>
   * 
   * @param configurables the configurables to add.
   * @param pos The position offset where to add the nodes.
   * 
   * @throws ConfigException If something goes wrong.
   * 
   * @see ICTPItem#getTargetPath()
   * @see IConfigurable#getPath()
   */
  public void add( final List configurables, int pos ) throws ConfigException;

  /**
   * Adds a configurable to this CTP.
   * 
   * <br/><b>Note that the <i>targetPath</i> of the CTP item will be taken from the one of the configurable.
   * </b>
   * 
   * <p><b>Important:</b> the targetPath of the configurable will be used to determine where to add the
   * configurable in the CTP.<br/>
   * However if the targetPath of the configurable cannot be found in the CTP, the default behaviour will
   * be to try to find the deepest existing parent of the current target in the CTP and to add the configurable
   * as a child of this node.</p>
   * 
   * @param configurable the configurable to add.
   * 
   * @throws ConfigException If something goes wrong.
   * 
   * @see ICTPItem#getTargetPath()
   */
  public void add( final IConfigurable configurable ) throws ConfigException;

  /**
   * Adds a configurable to this CTP at the specified position.
   * 
   * <br/><b>Note that 
   * <ul>
   * <li>when the position is set to n that means before the (n+1)th element</li>
   * <li>the <i>targetPath</i> of the CTP items will be taken from the one of the configurable.</li>
   * </ul></b>
   * 
   * <p><b>Important:</b> the targetPath of the configurable will be used to determine where to add the
   * configurable in the CTP.<br/>
   * However if the targetPath of the configurable cannot be found in the CTP, the default behaviour will
   * be to try to find the deepest existing parent of the current target in the CTP and to add the configurable
   * as a child of this node. Furthermore an ordering operation will be performed by moving the added node
   * to the specified position.</p>
   * 
   * @param configurable the configurables to add.
   * @param pos The position offset where to add the nodes.
   * 
   * @throws ConfigException If something goes wrong.
   * 
   * @see ICTPItem#getTargetPath()
   * @see IConfigurable#getPath()
   */
  public void add( final IConfigurable configurable, final int pos ) throws ConfigException;
  
  /**
   * Adds a deletion key to this CTP.
   * 
   * @param key The configuration key of the deleted configurable in the original (exporting) system.
   * 
   * @throws ConfigException If something goes wrong.
   */
  public void registerDeletion( final IConfigUri key ) throws ConfigException;

  /**
   * Adds a configclass to this CTP.
   * 
   * @param configClass The configclass to add.
   * 
   * @throws ConfigException If something goes wrong.
   */
  public void add( final IConfigClass configClass ) throws ConfigException;

  /**
   * Adds a configclass to this CTP at the specified position.
   * 
   * @param configClass The configclass to add.
   * @param pos The position offset where to add the nodes.
   * 
   * @throws ConfigException If something goes wrong.
   */
  public void add( final IConfigClass configClass, final int pos ) throws ConfigException;

  /**
   * Adds a configclass to this CTP at the specified position.
   * 
   * @param configClass The configclass to add.
   * @param pos The position offset where to add the nodes.
   * @param includeSubClasses <tt>true</tt> if the whole sub class hierarchy must be added, <tt>false</tt> else.
   * 
   * @throws ConfigException If something goes wrong.
   */
  public void add( final IConfigClass configClass, final int pos, boolean includeSubClasses ) throws ConfigException;

  /**
   * Adds a configplugin to this CTP.
   * 
   * @param configPlugin The configplugin to add.
   * 
   * @throws ConfigException If something goes wrong.
   */
  public void add( final IConfigPlugin configPlugin ) throws ConfigException;

  /**
   * Adds a configplugin to this CTP at the specified position.
   * 
   * @param configPlugin The configplugin to add.
   * @param pos The position offset where to add the nodes.
   * 
   * @throws ConfigException If something goes wrong.
   */
  public void add( final IConfigPlugin configPlugin, final int pos ) throws ConfigException;

  /**
   * Adds a configplugin to this CTP at the specified position.
   * 
   * @param configPlugin The configplugin to add.
   * @param pos The position offset where to add the nodes.
   * @param includeSubPlugins <tt>true</tt> if the whole sub plugin hierarchy must be added, <tt>false</tt> else.
   * 
   * @throws ConfigException If something goes wrong.
   */
  public void add( final IConfigPlugin configPlugin, final int pos, boolean includeSubPlugins ) throws ConfigException;

  /**
   * Removes an item from the package.
   * 
   * @param item The item to remove
   *          
   * @throws ConfigException If the item cannot be removed.
   */
  public void removeItem( final ICTPItem item ) throws ConfigException;

  /**
   * Removes a configurable, a configclass, a configplugin or a deletion key from the package.
   * 
   * @param id The ID of the item offered via the <tt>getId()</tt> method.
   * 
   * @throws ConfigException If the item cannot be removed.
   * 
   * @see ICTPItem#getId()
   */
  public void removeItem( String id ) throws ConfigException;

  /**
   * Removes all configs from this package, leaving it empty. This does not affect the name.
   * 
   * @throws ConfigException If the content cannot be removed.
   */
  public void clear() throws ConfigException;

  /**
   * Retrieves a CTP objects that contains on the one hand the IConfigurables that have to be deleted
   * in the system at import time and on the other hand the IConfigurables and IConfigClasses 
   * that will be part of the import.
   * 
   * <br/><i>Note that at this stage no additional processing like merge mechanisms is done or performed.
   * So this listing has to be seen as a raw information denoting items that will be imported or deleted
   * if they are still available in the system.</i>
   * 
   * @return A list of CTPItem objects.
   * 
   * @throws ConfigException if something goes wrong retreiving the list.
   * 
   * @see ICTPItem
   */
  public List getItems() throws ConfigException;

  /**
   * Retrieves the list of IDs of the items from the CTP.
   * 
   * <br/><i>Note that at this stage no additional processing like merge mechanisms is done or performed.
   * So this listing has to be seen as a raw information denoting items that will be imported or deleted
   * if they are still available in the system.</i>
   * 
   * @return A list of CTPItem identifiers.
   * 
   * @see ICTPItem#getId()
   */
  public List getItemIds();

  /**
   * Retrieves a CTP items from the CTP using the identifier of the item.
   * 
   * <br/><i>Note that at this stage no additional processing like merge mechanisms is done or performed.
   * So this listing has to be seen as a raw information denoting items that will be imported or deleted
   * if they are still available in the system.</i>
   * 
   * @return The corresponding CTP item or <tt>null</tt> if no such item exists. 
   * 
   * @throws ConfigException if something goes wrong retreiving the list.
   * 
   * @see ICTPItem#getId()
   */
  public ICTPItem getItem( String key ) throws ConfigException;

  /**
   * Returns a list of all configurables in the CTP.
   * 
   * <p><b>Note that, when this method is used, the following things are done automatically:</b>
   * <ul>
   * <li>the resolving / dependency handler is executed to collect links and possibly referenced configs,</li>
   * <li>the corresponging configurables are included as well.</li>
   * </ul></p>
   * 
   * @return the ordered content of this package.
   * 
   * @throws ConfigException if something goes wrong retreiving the list
   */
  public List getContent() throws ConfigException;

  /**
   * This list of configurables is used in the import routine to delete obsolete configurables.
   * 
   * <br/><i>Note that at this stage no additional processing like merge mechanisms is done or performed.
   * So this listing has to be seen as a raw information denoting items that will deleted if there are still
   * available in the system.</i>
   * 
   * @return the list of deletion keys.
   * 
   * @throws ConfigException if something goes wrong retreiving the list
   * 
   * @see ICTPItemType#DELETION_TYPE
   */
  public List getConfigurablesToDelete() throws ConfigException;

  /**
   * Writes this transport package into a zip file.
   * 
   * @param outputStream the stream used for writing the zipped file.
   * 
   * @throws Exception if something goes wrong Writing the package.
   */
  public void finalize( OutputStream outputStream ) throws Exception;

  /**
   * Writes this transport package into a zip file, possibly using the custom resolution methods that have
   * been setup previously via the registerCustomResolver(..) methods.
   * 
   * @param outputStream the stream used for writing the zipped file.
   * @param useCustomResolver Denotes whether to use only the custom resolvers set by using the
   * <tt>registerCustomResolver</tt> method (as opposed to using both default and custom resolvers if any).
   * 
   * @throws Exception if something goes wrong Writing the package.
   * 
   * @see IConfigTransportService#registerCustomResolver(ICustomReferenceResolver)
   */
  public void finalize( OutputStream outputStream, boolean useCustomResolver ) throws Exception;

}
