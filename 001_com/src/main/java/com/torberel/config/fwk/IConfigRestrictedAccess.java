package com.torberel.config.fwk;

/**
 * Write and delete restrictions are separate flags. getRestrictedAccess and setRestrictedAccess
 * carry both as one encoded string, and setRestrictedAccess may reject a value with
 * ConfigException.
 */
public interface IConfigRestrictedAccess
{

    /**
     * the write access identifier
     */
    public static final String WRITE = "Write";

    /**
     * the delete access identifier
     */
    public static final String DELETE = "Delete";

    /**
     * serializes restricted access to a single encoded string
     * 
     * @return encoded string
     */
    public String getRestrictedAccess();

    /**
     * sets restriction of access
     * 
     * @param restrictedAccess
     *            encoded restricted access
     * @throws ConfigException
     */
    public void setRestrictedAccess(String restrictedAccess) throws ConfigException;

    /**
     * checks whether write access is restricted
     * 
     * @return true, if write access is restricted
     */
    public boolean isWriteRestricted();

    /**
     * sets restriction of access (allows to restrict/unrestrict write access)
     * 
     * @param flag
     *            true/false
     */
    public void setWriteRestricted(boolean flag);

    /**
     * checks whether delete access is restricted
     * 
     * @return true, if delete access is restricted
     */
    public boolean isDeleteRestricted();

    /**
     * sets restriction of access (allows to restrict/unrestrict delete access)
     * 
     * @param flag
     *            true/false
     */
    public void setDeleteRestricted(boolean flag);

}
