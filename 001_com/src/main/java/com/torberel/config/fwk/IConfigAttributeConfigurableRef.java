package com.torberel.config.fwk;

/**
 * interface for accessing the meta data of a single configurable reference attribute <BR>
 */
public interface IConfigAttributeConfigurableRef extends IConfigAttribute
{

	/**
	 * getRefTypeAsURI only names the class, while getRefType resolves it and can throw.
	 */
	public IConfigUri getRefTypeAsURI();

	public IConfigClass getRefType() throws ConfigTypeException;

	public boolean subClasses();

    public boolean isExclusive();
}
