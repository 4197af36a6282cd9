package com.sap.netweaver.config.service.transport;

/**
 * The TYPE definition of supported items in Config Transport Packages.
 * 
 * <br/><b>See the CONSTANT attributes of this class for having a
 * complete list of valid values for item types.</b> 
 *
 */
public interface ICTPItemType 
{
  /**
   * Constants used to set up the type of an item in a CTP.
   */
  public static final String CONFIGURABLE_TYPE = "Configurable";
  /**
   * Together with CONFIGURABLE_TYPE these four strings are the complete set of item types. They
   * must stay distinct from each other, because each one names a different kind of item.
   */
  public static final String CONFIGCLASS_TYPE = "Config Class";
  public static final String CONFIGPLUGIN_TYPE = "Config Plugin";
  public static final String DELETION_TYPE = "Delete";
  
  
  /**
   * Returns the String representation of an item CTP type.
   * 
   * @return The type of the CTP item in a String representation.
   */
  public String toString();
  
  /**
   * Determines whether the current item type is the same as an alternative one.
   * @param type The type to check the equality with.
   * @return <tt>true</tt> if the types are equal, <tt>false</tt> else.
   */
  public boolean equals( ICTPItemType type );
}
