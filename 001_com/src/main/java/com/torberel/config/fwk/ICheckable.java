package com.torberel.config.fwk;

/**
 * This interface is for checking the validity of configurables and configuration objects with respect to their meta data
 * (config classes and attributes).
 * <p>
 * It is implemented e.g. by configurables and config objects.
 * </p>
 */
public interface ICheckable
{
	/**
	 * Represents an "not checked" check state
	 */
	public static final int NOT_CHECKED = 0;

	/**
	 * Represents a "valid" check state
	 */
	public static final int CHECKED_VALID = 1;

	/**
	 * Represents an "invalid" check state
	 */
	public static final int CHECKED_INVALID = 2;

	/**
	 * Represents an valid with warning check state
	 */
	public static final int CHECKED_WARNING = 3;

	/**
	 * Check the validity of the configurable or config object.
	 * 
	 * @throws InvalidCheckConfigException
	 *             if not valid
	 */
	public void check() throws InvalidCheckConfigException;

	/**
	 * Variant of check that can also report the warning outcome through
	 * WarningCheckConfigException.
	 */
	public void checkWithWarning() throws WarningCheckConfigException, InvalidCheckConfigException;

	/**
	 * @return The last exception which occurred during the last check, <code>null</code> if the last check was
	 *         successful
	 */
	public InvalidCheckConfigException getLastCheckException();

	/**
	 * Counterparts of getLastCheckException and getState that also cover the CHECKED_WARNING
	 * outcome.
	 */
	public InvalidCheckConfigException getLastCheckExceptionWithWarning();

	public int getState();
	
	public int getStateWithWarning();
}
