package com.torberel.config.fwk;

/**
 * interface for accessing the meta data of a single classinfo attribute <BR>
 */
public interface IConfigAttributeClassinfo extends IConfigAttribute
{

	/**
	 * Class-level metadata carried by the classinfo attribute. The flags have the same names as
	 * those on IConfigClass.
	 */
	public String getClassName();

	public String getAttributeId();

	public boolean isAbstract();

	public boolean isHotUnloadable();

	public boolean isHotLoadable();

    public boolean isSingleton();

	public boolean isShareable();

	public boolean isAdvanced();
}
