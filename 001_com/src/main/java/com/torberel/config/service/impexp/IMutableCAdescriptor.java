package com.torberel.config.service.impexp;

/** 
* This interface allows to manage the desriptor of the created export.
*/
public interface IMutableCAdescriptor extends ICAdescriptor
{

  /** Constant that defines setOwnerMode as "Export owner mode" that is the rule.name 
  * is forced to CAdescriptor.setName*/
  public static final int OWNER_MODE_FORCE_CA_NAME = 1;
  
  /** Constant that defines setOwnerMode as "Export owner mode" that is the rule.name 
  * is forced to install.owner*/
  public static final int OWNER_MODE_FORCE_INSTALL_OWNER = 2;

  /**sets the name of this archive
  * @param name the String representing name of this archive
  * @exception Exception see message from {@link getMessage()}
  */
  public void setName(String name) throws Exception;

  /**sets the version of this archive
  * @param version the String representing name of this archive
  */
  public void setVersion(String version);

  /**sets the creation time of this archive
  * @param creationTime the String representing creation time the format should be HH:mm:ss.
  */
  public void setCreationTime(String creationTime);

  /**sets the creation date of this archive
  * @param creationDate the String representing creation date ; the format should be yyyy/MM/dd
  */
  public void setCreationDate(String creationDate);

  /**sets the creator user of this archive
  * @param creationUser the String representing creator user
  */
  public void setCreationUser(String creationUser);

  /**sets the creator machine of this archive
  * @param creationMachine the String representing creator machine
  */
  public void setCreationMachine(String creationMachine);

  /** sets the CA owner name according to the given export owner mode
  * @param ownerMode the int value defining the owner to be used, (OWNER_MODE_FORCE_CA_NAME) or
  * (OWNER_MODE_FORCE_INSTALL_OWNER)
  */
  public void setOwnerMode(int ownerMode);

  /** sets this archive dependencies as a given String
  * @param stringDependencies the String representing the dependencies of this archive;
  * the format of this string is {dep1}{dep2}...{depn} and depi is the syntax name:version, e.g. 
  * com.YourCompnay.dir:1.0 
  * @exception Exception see message from {@link getMessage()}
  */
  public void setCAdependencies(String stringDependencies) throws Exception;

  /**adds the given CM to the owned content types array of this descriptor 
  *@param cmAdescriptor ICMAdescriptor instance to be added
  *@exception Exception see errolId in message of ConfigException
  */
  public void addCMAdescriptor(ICMAdescriptor cmAdescriptor) throws Exception;
 
  /**removes the given CM from the owned content types array of this descriptor 
  * @param cmAdescriptor the CM descriptor to be removed
  * @exception Exception see message from {@link getMessage()}
  */
  public void removeCMAdescriptor(ICMAdescriptor cmAdescriptor) throws Exception;

  /** adds the a CA dependency to this CA descriptor
  * @exception Exception see message from {@link getMessage()}
  */
  public void addCAdependency(String name, String version) throws Exception;

  /** removes the correspondiong CA dependency to this CA descriptor
  * @exception Exception see message from {@link getMessage()}
  */
  public void removeCAdependency(String name) throws Exception;

}
