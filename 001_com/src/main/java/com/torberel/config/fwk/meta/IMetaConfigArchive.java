/*
 * Describes a configuration archive's metadata (name, state, creation data and dependencies), with
 * clone and merge left to implementations. Version turns a dotted string into numeric parts and
 * ranks two versions, and Dependency pairs a trimmed target name with such a Version. Every
 * ordering helper on Version goes through compareTo, so a pair it cannot rank makes all of them
 * false.
 */
package com.torberel.config.fwk.meta;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract interface IMetaConfigArchive
{
  public abstract String getName();
  
  public abstract String getPreferredSources();
  
  public abstract boolean isDeprecated();
  
  public abstract boolean isActive();
  
  public abstract IMetaConfigArchive.Version getVersion();
  
  public abstract Map getDependencies();
  
  public abstract String getCreationDate();
  
  public abstract String getCreationTime();
  
  public abstract String getCreationUser();
  
  public abstract String getCreationMachine();
  
  public abstract IMetaConfigArchive doClone()
    throws Exception;
  
  public abstract IMetaConfigArchive doMerge(IMetaConfigArchive other)
    throws Exception;
  
  public abstract boolean containsManifest();
  
  public static class Dependency
  {
    private String targetName = null;
    private IMetaConfigArchive.Version targetVersion = null;
    


    public Dependency(String targetName, String targetVersion) {
      // A null name stays null, but a null version still yields a Version, whose string becomes
      // "undefined".
      this.targetName = (targetName == null ? null : targetName.trim());
      this.targetVersion = new IMetaConfigArchive.Version(targetVersion);
    }
    




    public String getTargetName()
    {
      return targetName;
    }
    




    public IMetaConfigArchive.Version getTargetVersion()
    {
      return targetVersion;
    }
  }
  


  public static class Version
  {
    public static final int VERSION_NOT_COMPARABLE = 0;
    

    public static final int VERSION_EQUALS = 1;
    

    public static final int THIS_GREATER_THAN = 2;
    
    public static final int THIS_LESS_THAN = 3;
    
    /**
     * Never null after construction: it holds the trimmed input or "undefined", and it drives
     * equals, hashCode and toString.
     */
    private String version = null;
    
    /**
     * Null when any dot-separated token fails to parse as a long, for example "1.x" or
     * "undefined"; an empty string gives a zero-length array instead.
     */
    private long[] versionParts = null;
    




    public Version(String version)
    {
      setVersion(version);
    }
    




    public boolean isDefined()
    {
      return versionParts != null;
    }
    




    public long[] getVersionParts()
    {
      return versionParts;
    }
    






    public int compareTo(Version rightSide)
    {
      try
      {
        // Matching strings count as equal before the parts are looked at, so two "undefined"
        // versions return VERSION_EQUALS although neither is defined.
        if (equals(rightSide)) { return VERSION_EQUALS;
        }
        
        long[] rightSideParts = rightSide.getVersionParts();
        

        // Parts compare left to right: [1,2,0] against [1,2] returns THIS_GREATER_THAN once i
        // passes the right side's length, and the reverse returns THIS_LESS_THAN; "1.0" against
        // "1.00" ends equal by value.
        for (int i = 0; i < versionParts.length; i++) {
          if (i >= rightSideParts.length) {
            return THIS_GREATER_THAN;
          }
          if (versionParts[i] > rightSideParts[i])
            return THIS_GREATER_THAN;
          if (versionParts[i] < rightSideParts[i])
            return THIS_LESS_THAN;
        }
        return versionParts.length == rightSideParts.length ? 
        

          VERSION_EQUALS : THIS_LESS_THAN;


      }
      catch (Error err)
      {

        throw err;
      } 
      catch (Throwable t)
      {

        // Null parts on either side, or a null argument, raise a NullPointerException that lands
        // here and gives VERSION_NOT_COMPARABLE.
        return VERSION_NOT_COMPARABLE;
      }
    }
    



    public boolean isGreaterThan(Version rightSide)
    {
      return THIS_GREATER_THAN == compareTo(rightSide);
    }
    



    public boolean isLessThan(Version rightSide)
    {
      return THIS_LESS_THAN == compareTo(rightSide);
    }
    



    public boolean isGreaterOrEqualsThan(Version rightSide)
    {
      // VERSION_NOT_COMPARABLE makes this and the sibling helpers return false.
      int compareResult = compareTo(rightSide);
      return (THIS_GREATER_THAN == compareResult) || (VERSION_EQUALS == compareResult);
    }
    



    public boolean isLessThanOrEqualsThan(Version rightSide)
    {
      int compareResult = compareTo(rightSide);
      return (THIS_LESS_THAN == compareResult) || (VERSION_EQUALS == compareResult);
    }
    
    public String toString()
    {
      return version;
    }
    
    public int hashCode()
    {
      return version.hashCode();
    }
    



    public boolean equals(Object other)
    {
      // Compares the string against other.toString(), so any object whose text matches counts as
      // equal; hashCode uses the same string.
      if (other == null) return false;
      try
      {
        return version.equals(other.toString());
      } catch (Exception e) {}
      return false;
    }
    






    private void setVersion(String version)
    {
      try
      {
        this.version = (version == null ? "undefined" : version.trim());
        

        StringTokenizer versionTokenizer = new StringTokenizer(this.version, ".", false);
        

        Vector parts = new Vector();
        
        while (versionTokenizer.hasMoreTokens()) {
          // A token that isn't a long throws before versionParts is assigned, leaving it null
          // while version keeps the raw text.
          parts.add(new Long(versionTokenizer.nextToken()));
        }
        versionParts = new long[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
          versionParts[i] = ((Long)parts.elementAt(i)).longValue();
        }
      } catch (NumberFormatException e) {
        Location location = Location.getLocation(IMetaConfigArchive.Version.class);
        location.traceThrowableT(Severity.ERROR, "Error parsing version!", e);
        e.printStackTrace();
      }
    }
  }
}
