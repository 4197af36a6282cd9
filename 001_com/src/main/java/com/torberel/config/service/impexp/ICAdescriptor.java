package com.torberel.config.service.impexp;

/** 
* ICAdescriptor the interface to manage archive class descriptor attributes.
*/
public interface ICAdescriptor {
  
  /** returns this archive name
  * @return name a string representing this archive name
  */
  public String getName();
  
  /** returns this archive version
  * @return version a string representing this archive version
  */
  public String getVersion();

  /** returns this archive creation time
  * @return creationTime a string representing this archive creation time; the format should be HH:mm:ss.
  */
  public String getCreationTime();
  
  /** returns this archive creation date
  * @return creationDate a string representing this archive creation date; the format should be yyyy/MM/dd
  */
  public String getCreationDate();

  /** returns this archive creator user name
  * @return creationUser a string representing this archive creator user name
  */
  public String getCreationUser();

  /** returns this archive creator machine name
  * @return creationMachine a string representing this archive creator machine name
  */
  public String getCreationMachine();

  /** returns this archive dependencies
  * @return dependencies a Dependency objects array representing this archive dependencies
  */
  public Dependency[] getDependencies();
  
  /** returns an array of descriptors representing CMs, that is Content type in older implementations 
  * @return descriptors an array of cmadescriptor objects 
  */
  public ICMAdescriptor[] getCMAdescriptors();
  
  /** returns true if this archive requires restart
   * @return String restart There is only a restart of the portal required if the string return value parsed to 
   * a boolean returns true.
   */
  public String isRestartRequired();
  
  /** This interface represents a dependency.
  */
  public interface Dependency { 
    /** returns the target (parent) name of this dependency
    * @return targetName a string representing the name of the target
    */
     public String getTargetName();
    /** returns the target (parent) version of this dependency
    * @return targetVersion a string representing the version of the target
    */
     public String getTargetVersion();
  }
}
