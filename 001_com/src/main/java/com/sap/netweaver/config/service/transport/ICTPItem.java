package com.sap.netweaver.config.service.transport;

import com.torberel.config.fwk.ConfigType;
import com.torberel.config.fwk.IConfigItem;
import com.torberel.config.fwk.IConfigUriResolver;

/**
 * Corresponds to a configuration item such as, for example, an <code>IConfigurable</code>. 
 * 
 */
public interface ICTPItem 
{
  /**
   * Returns the identifier of this item that can be either:
   * <ul>
   * <li>a deletion key of the deleted node,</li>
   * <li>an ConfigUri of a node,</li>
   * <li>a configuration class identifier</li>
   * <li>a config plugin identifier</li>
   * </ul>
   * 
   * @return The <code>String</code> representation of the item identifier.
   */
  public String getId();
  
  /**
   * Returns the creation time of this item.
   * 
   * @return The creation time in milliseconds.
   */
  public long getCreationTime();
  
  /**
   * Returns a flag indicating whether an item has been directly added to a CTP or not.
   * 
   * @return <tt>true</tt> if the item has been explicitly added, <tt>false</tt> else.
   */
  public boolean isExplicit();
  
  /**
   * Returns the target path for items of type configurables.
   * 
   * @return The target path of the CTP item or <tt>null</tt> if not applicable.
   */
  public String getTargetPath();
  
  /**
   * Returns the type of the item:
   * <ul>
   * <li>Configurable,</li>
   * <li>Config Class,</li>
   * <li>Config Plugin,</li>
   * <li>Delete</li>
   * </ul> 
   * 
   * @return The type of the item.
   */
  public ICTPItemType getType();
  
  /**
   * Returns the <tt>String</tt> representation of thie item.
   */
  public String toString();

  /**
   * Returns an integer denoting the level of the reference. The possible values are:
   * <ul>
   * <li>icon : 0 (same): has no impact on the item,</li>
   * <li>reference : 1 : <b>UNSUPPORTED</b>,</li>
   * <li>dependent : 2 : <b>UNSUPPORTED</b>,</li>
   * <li>owner : 3.</li>
   * </ul>
   * 
   * @return An int denoting the reference level.
   */
  public int getReferenceLevel();
  
  /**
   * Checks whether the sub-hierarchy of a configuration plugin is included in the CTP or not.
   *
   * <br/><b>Note that this property is only meaningful for export purposes and therefore is to be ignored
   * if the item is meant to be imported.</b>
   * 
   * <p>If the whole sub-hierachy is included, the variable paths defined in the configurables of the 
   * configuration plugins are taken into account in order to resolve as much as possible external references
   * that might be needed by the actual content of the CTP (if available).
   * The variable paths <b>are relative</b> to the corresponding config class or config plugin of the current item.
   * <br/>The complete path of the item in the CTP will be related to this
   * config plugin node.</p>
   * 
   * <p>If not, no variable path information will be taken into account and the item will be stored in the CTP
   * along with the value of the config plugin they are attached to.</p>
   * 
   * @return <tt>true</tt> if the whole sub-hierarchy of a config plugin has been included in the CTP, 
   * <tt>false</tt> else -> <b>always</b> for configurable items, plugin items and deletion items.
   */
  public boolean includeSubPlugins();
  
  /**
   * Checks whether the sub-hierarchy of a configuration class is included in the CTP or not.
   *
   * <br/><b>Note that this property is only meaningful for export purposes and therefore is to be ignored
   * if the item is meant to be imported.</b>
   * 
   * <p>If the whole sub-hierachy is included, the variable paths defined in the configurables of the 
   * configuration classes are taken into account in order to resolve as much as possible external references
   * that might be needed by the actual content of the CTP (if available).
   * The variable paths <b>are relative</b> to the corresponding config class or config plugin of the current item.
   * <br/>The complete path of the item in the CTP will be related to this
   * config class node.</p>
   * 
   * <p>If not, no variable path information will be taken into account and the item will be stored in the CTP
   * along with the value of the config class they are attached to.</p>
   * 
   * @return <tt>true</tt> if the whole sub-hierarchy of a config class has been included in the CTP, 
   * <tt>false</tt> else -> <b>always</b> for configurable items, plugin items and deletion items.
   */
  public boolean includeSubClasses();
  
  /**
   * Returns the <b><i>configime</i></b> representation of thie ctp item.
   * 
   * <p><b>CAution: this operation is performed thanks to the resolvers that are registered at the time this method
   * is called.</b></p>
   * 
   * @param resolver The resolver to use in order to get back to the <i>configtime</i> representation of the
   * item from the <i>deploytime</i> one (item status in the configuration) or <tt>null</tt> is no resolution is
   * needed for the item.
   * 
   * @return The <i>configtime</i> representation of the item or <i>null</i> if a problem occurs during the
   * de-resolution of the item.
   * 
   * @throws Exception during resolution.
   * 
   * @see IConfigUriResolver
   */
  public IConfigItem getConfigItem( IConfigUriResolver resolver ) throws Exception;
  
  /**
   * Retrieves the type of this item from the configuration framework.
   * 
   * @return The <tt>ConfigType</tt> for this item.
   * 
   * @see ConfigType
   */
  public ConfigType getItemType();
}
