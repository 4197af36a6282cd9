package com.torberel.config.fwk;

/**
 * interface for accessing the meta data of a single configuri attribute <BR>
 */
public interface IConfigAttributeConfiguri extends IConfigAttribute
{

	/**
	 * These pair with the CONFIGURI_TYPE and CONFIGURI_BASE info tokens.
	 */
	public ConfigType getUriType();

	public IConfigUri getBase();
}
