package com.torberel.config.fwk;

import com.sap.security.api.IUser;

import java.util.HashMap;

/**
 * Identifies one config client by clientId. equals and hashCode look only at clientId. The context
 * also keeps a per-name reference count of owned CAs.
 */
public final class IConfigClientContext
{

    /*
     * a constant String that allows the user to register to all CA changes
     */
    public static final String ALL_CA = "***_All_CA_***";

    /*
     * class variable that represents the String representation of the client
     * context
     */
    protected String string = null;
    /*
     * define the productive separator between clientId and serviceId
     */
    private static final char UNDERSCORE = '_';

    /*
     * member variable to hold the current user for this context
     */
    private IUser currentUser = null;

    /*
     * member variable to set/ get the current client id for this context
     */
    private String clientId = null;
    /*
     * member variable to set/ get the default service id for this context
     */
    private String serviceId = null;

    /*
     * member variable to hold the InternalConfigTypeRoles for the current user
     */
    private String[] roles = null;
    /*
     * member variable to set/ get the default role for the current user
     */
    private String defaultRole = null;
    /*
     * member variable to set/ get the description for the current user
     */
    private String description = null;

    /*
     * holds the CA names that are owned by this client context
     */
    private HashMap<String, Integer> ownedCANames = null;

    /**
     * Constructor without parameters: creates a guest configurationcontext
     */
    private IConfigClientContext()
    {
        // empty implementation
    }

    /**
     * Creates a context for the given user and service; the client id is the
     * user's unique name followed by the service id.
     * 
     * @param user
     * @param serviceId
     */
    private IConfigClientContext(IUser user, String serviceId)
    {
        // Stored even when null; the constructor checks neither argument before use.
        this.serviceId = serviceId;

        if (user != null) {
            currentUser = user;
            clientId = user.getUniqueName();
            if (serviceId != null) {
                // A char plus a String concatenates as text, so unique name "u1" with service "s1"
                // gives clientId "u1_s1".
                clientId += UNDERSCORE + serviceId;
            }
            description = user.getUniqueName();
        }
        else {
            // Without a user the id is the separator plus the service id, so "s1" gives "_s1" and
            // a null service id gives "_null". currentUser and description stay null.
            clientId = UNDERSCORE + serviceId;
        }
    }

    /**
     * 
     * @param aUser
     * @return The created IConfigClientContext
     */
    public static final IConfigClientContext createNewerContext(IUser aUser)
    {
        // A null service id leaves clientId as the bare unique name.
        return createNewerContext(aUser, null);
    }

    /**
     * 
     * @param aUser
     * @param aServiceId
     * @return The created IConfigClientContext
     */
    public static final IConfigClientContext createNewerContext(IUser aUser, String aServiceId)
    {
        return new IConfigClientContext(aUser, aServiceId);
    }

    /**
     * Returns the sent context unchanged.
     * 
     * @param tempContext
     * @return the exact same context
     */
    static protected IConfigClientContext getOldestContext(IConfigClientContext tempContext)
    {
        // Returns the argument itself; a null argument comes back as null.
        return tempContext;
    }

    public static final IConfigClientContext createContext()
    {
        // All fields stay null: isUserNull is true, toString gives "[?]", and the context equals
        // every other context whose clientId is null.
        return new IConfigClientContext();
    }

    /**
     * update the current user context and service
     * 
     * @param user
     * @param serviceId
     */
    public void updateUser(IUser user, String serviceId)
    {
        if (user != null) {
            currentUser = user;
            // Like the constructor, this takes the unique name. A null user leaves the context
            // unchanged.
            clientId = currentUser.getUniqueName();
            // A null or empty service id keeps the previous serviceId but leaves clientId without
            // a suffix.
            if (serviceId != null && serviceId.length() > 0) {
                this.serviceId = serviceId;
                clientId += UNDERSCORE + serviceId;
            }

            description = currentUser.getUniqueName();
            string = null;
        }
    }

    public String getConfigClientId()
    {
        return clientId;
    }

    public String getServiceId()
    {
        return serviceId;
    }

    public String[] getConfigRoles()
    {
        return roles;
    }

    public boolean isUserNull()
    {
        return (currentUser == null);
    }

    public String getDescription()
    {
        return description;
    }

    public String getDefaultRole()
    {
        return defaultRole;
    }

    public String toString()
    {
        // Built on the first call and cached in string. Code that changes clientId or serviceId
        // must reset string to null for the text to follow.
        if (this.string == null) {

            if (clientId != null && serviceId != null) {
                // E.g. clientId "u1_s1" and serviceId "s1" give "[u1_s1,s1]".
                this.string = "[" + clientId + "," + serviceId + "]";
            }
            else if (this.clientId != null) {
                this.string = "[" + clientId + "]";
            }
            else if (this.serviceId != null) {
                this.string = "[service_id:" + serviceId + "]";
            }
            else {
                this.string = "[?]";
            }

        }
        return this.string;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false.
        if (obj instanceof IConfigClientContext == false) {
            return false;
        }
        IConfigClientContext context = (IConfigClientContext) obj;
        // Only clientId decides equality; user, service id, roles and owned CAs are ignored.
        if (this.clientId == null) {
            if (context.getConfigClientId() != null) {
                return false;
            }
            return true;
        }
        if (!this.clientId.equals(context.getConfigClientId())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Must agree with equals, so every context with a null clientId hashes to 0. updateUser
        // changes clientId and with it the hash, so do not update a context while it is a key in a
        // hash-based collection.
        if (this.clientId == null) {
            return 0;
        }
        return this.clientId.hashCode();
    }

    /**
     * registers the ownage of a CA by this context user
     * 
     * @param configArchiveName
     */
    public void addOwnedCA(String configArchiveName)
    {
        // Created on first use. Each name maps to how often it was added, e.g. two adds of "a"
        // give 2.
        if (ownedCANames == null) {
            ownedCANames = new HashMap<String, Integer>();
            ownedCANames.put(configArchiveName, 1);
        }
        else {
            Integer numberRefs = ownedCANames.get(configArchiveName);
            if (numberRefs == null) {
                ownedCANames.put(configArchiveName, 1);
            }
            else {
                ownedCANames.put(configArchiveName, numberRefs + 1);
            }
        }
    }

    /**
     * Un registers the ownage of a CA by this context user
     * 
     * @param configArchiveName
     */
    public void removeOwnedCA(String configArchiveName)
    {
        if (ownedCANames != null) {
            Integer numberRefs = ownedCANames.get(configArchiveName);
            if (numberRefs != null) {
                // The entry is dropped once the count would reach zero, e.g. a count of 1 removes
                // "a". Removing a name that was never added does nothing.
                if ((numberRefs - 1) <= 0) {
                    ownedCANames.remove(configArchiveName);
                }
                else {
                    ownedCANames.put(configArchiveName, numberRefs - 1);
                }
            }
        }
    }

    /**
     * checks if the specified CA is owned by this context user
     * 
     * @param configArchiveName
     * @return true if owned
     */
    public boolean isCAOwned(String configArchiveName)
    {
        if (ownedCANames == null) {
            return false;
        }

        // An ALL_CA entry makes every name count as owned, including names never added.
        return (ownedCANames.get(ALL_CA) != null || ownedCANames.get(configArchiveName) != null);
    }

}
