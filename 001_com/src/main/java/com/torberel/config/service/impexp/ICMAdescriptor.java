package com.torberel.config.service.impexp;

/** Allows to manage Configurable Model descriptor attributes, that is
* Content type in older implementations.
*/
public interface ICMAdescriptor {
  
  /** returns this content type name
  * @return name a string representing this content type name
  */
  public String getName();

  /** returns this content type version
  * @return version a string representing this content type version
  */
  public String getVersion();

  /** returns this content type creation time
  * @return creationTime a string representing this content type creation time; the format should be HH:mm:ss.
  */
  public String getCreationTime();

  /** returns this content type creation date
  * @return creationDate a string representing this content type creation date; the format should be yyyy/MM/dd
  */
  public String getCreationDate();

  /** returns this content type creator user name
  * @return string representing this content type creator user name
  */
  public String getCreationUser();

  /** returns this content type creator machine name
  * @return string representing this content type creator machine name
  */
  public String getCreationMachine();

  /** returns this content type dependencies
  * @return dependencies a Dependency objects array representing this content type dependencies
  */
  public Dependency[] getDependencies();

  /** returns this content type preferred storages
  * @return preferredStorages a string representing this content type preferred storages
  */
  public String getPreferredStorages();

  /** returns true if this content type is deprecated
  * @return isDeprecated true if this content type is deprecated, otherwise returns false
  */
  public boolean isDeprecated();

  /** This interface represents a dependency*/
  public interface Dependency {
    /** returns the target (parent) name of this dependency
    * @return targetName a string representing the name of this dependency target
    */
    public String getTargetName(); 
    /** returns the target (parent) version of this dependency
    * @return targetVersion a string representing the versionof this dependency target
    */
    public String getTargetVersion();
  }
}
