/*
 * Holds the tree of configuration plugins under a root plugin and gives path-based access to
 * plugins and configurables, optional locking of what it finds, and a whole-tree check. Paths are
 * split on slashes and walked child by child from the root; createConfigPlugin builds missing
 * levels on the same walk. checkWithWarning visits every plugin, gathers their errors and warnings
 * into one message, and records the result in checkState and checkException, which the getState
 * and getLastCheckException accessors report with or without warnings. The last constructed
 * instance is published through a static getter.
 */
package com.torberel.config.fwk.data;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.AlreadyExistLockConfigException;
import com.torberel.config.fwk.CannotAccessConfigException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.DependentLockConfigException;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidConfigUriFormat;
import com.torberel.config.fwk.LockConfigException;
import com.torberel.config.fwk.WarningCheckConfigException;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConfigManager implements IConfigManager {

    private static final Location loc = Location.getLocation(ConfigManager.class.getName());
    private static final String AUTORITY = "local";
    /**
     * Set at the end of the constructor, so getConfigManager returns null until a manager has been
     * built and afterwards the most recently built one.
     */
    private static ConfigManager currentInstanse;
    private IConfigUri uri;
    private ConfigurationAccess configurationAccess;
    private ConfigPlugin rootPlugin;
    private int checkState = NOT_CHECKED;
    private InvalidCheckConfigException checkException = null;

    ConfigManager(ConfigurationAccess access) throws InitialConfigException {
       
        final String subLoc = "ConfigManager.<init>";
        configurationAccess = access;
        
        try {
            uri = new ConfigUri(AUTORITY, "/", IConfigManager.CONFIGMANAGER);
        } catch (InvalidConfigUriFormat e) {
            loc.errorT(subLoc, "Error while creating ConfigManager URI: " + e.getMessage());
            throw new InitialConfigException("Error while creating ConfigManager URI", e);
        }
        // The root plugin has an empty name and no parent; its properties come from the persistent
        // storage's meta repository.
        rootPlugin = new ConfigPlugin("", null, this, getPersistentStorage().getMetaRepository());
        currentInstanse = this;
    }

    public static ConfigManager getConfigManager() {
        return currentInstanse;
    }

    public String getId() {
        // Returns the authority, "local", once the constructor has run.
        return uri == null ? null : uri.getAuthority();
    }

    public IConfigUri getUri() {
        return uri;
    }

    public IConfigPlugin[] getConfigPlugins() throws CannotAccessConfigException {
        return rootPlugin.getChildren();
    }

    public IConfigPlugin getConfigPlugin(IConfigUri uri) throws CannotAccessConfigException {
        final String subLoc = "getConfigPlugin";

        loc.entering(subLoc, new Object[]{uri});
        IConfigPlugin plugin = getConfigPlugin(uri.getPath());
        loc.exiting(subLoc, plugin);
        return plugin;
    }

    /**
     * Walks the path one segment at a time from the root, e.g. "a/b" yields
     * root.getChild("a").getChild("b"); the first missing segment yields null. StringTokenizer
     * skips empty segments, so "/a/b/" and "a/b" find the same plugin.
     */
    public IConfigPlugin getConfigPlugin(String path) throws CannotAccessConfigException {
        final String subLoc = "getConfigPlugin";
        loc.entering(subLoc, new Object[]{path});

        IConfigPlugin result = null;
        if (path.equals("") || path.equals("/")) {
            result = rootPlugin;
        } else {
            StringTokenizer tokenizer = new StringTokenizer(path, "/");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(result == null) {
                        result = rootPlugin.getChild(token);
                }else {
                    result = result.getChild(token);
                }
                if (result == null)
                    break;
            }
        }
        loc.exiting(subLoc, result);
        return result;
    }

    public IConfigClientContext getContext() {
        return configurationAccess.getIConfigClientContext();
    }

    /**
     * Warnings are only logged here; errors still reach the caller.
     */
    public void check() throws InvalidCheckConfigException {
        final String subLoc = "check";
        loc.entering(subLoc);
        try {
            checkWithWarning();
        } catch (WarningCheckConfigException e) {
            loc.traceThrowableT(Severity.WARNING,"WarningCheckConfigException",e);
        }
        loc.exiting(subLoc);
    }

    /**
     * Resets the state to valid first, so a run that finds nothing clears the result of an earlier
     * failed check.
     */
    public void checkWithWarning() throws InvalidCheckConfigException {
        checkState = CHECKED_VALID;
        checkException = null;

        StringBuilder errors = new StringBuilder();
        StringBuilder warnings = new StringBuilder();

        ArrayList<IConfigPlugin> plugins = new ArrayList<IConfigPlugin>();
        try {
            getAllConfigPlugin(rootPlugin, plugins);
        } catch (CannotAccessConfigException e) {
            throw new InvalidCheckConfigException("Cannot collect plugins", e);
        }

        // The warning catch must stay first, since the warning exception is an
        // InvalidCheckConfigException too and would otherwise be counted as an error.
        for (IConfigPlugin plugin : plugins) {
            try {
                plugin.checkWithWarning();
            } catch (WarningCheckConfigException e) {
                warnings.append(e.getMessage());
                warnings.append('\n');
            } catch (InvalidCheckConfigException e) {
                errors.append(e.getMessage());
                errors.append('\n');
            }
        }
        // Eliminate the last '\n'
        if (errors.length() > 0)
            errors.deleteCharAt(errors.length()-1);
        if (warnings.length() > 0)
            warnings.deleteCharAt(warnings.length()-1);

        // Collect error/warning messages
        StringBuilder builder = new StringBuilder();
        // With both kinds present the message reads "ConfigManager contains plugins with errors
        // and warnings:" followed by an "Errors are:" block and a "Warnings are:" block.
        if (errors.length() > 0 || warnings.length() > 0) {
            builder.append("ConfigManager contains plugins with ");
            if (errors.length() > 0) builder.append("errors");
            if (warnings.length() > 0) builder.append(errors.length() > 0 ? " and warnings" : "warnings");
            builder.append(':');
            if (errors.length() > 0) {
                builder.append("\nErrors are:\n");
                builder.append(errors);
            }
            if (warnings.length() > 0) {
                builder.append("\nWarnings are:\n");
                builder.append(warnings);
            }
        }
       // Throw exceptions if neccessary
        if (errors.length() > 0) {
            checkState = CHECKED_INVALID;
            checkException = new InvalidCheckConfigException(builder.toString());
            throw checkException;
        }else if (warnings.length() > 0) {
            checkState = CHECKED_WARNING;
            checkException = new WarningCheckConfigException(WarningCheckConfigException.WARN_DOM_NONE, builder.toString());
            throw checkException;
        }
    }

    public IConfigPlugin getAndLockConfigPlugin(IConfigUri uri,
                                                long lockTimeout,
                                                long waitTimeout) throws CannotAccessConfigException, LockConfigException {
        return getAndLockConfigPlugin(uri.getPath(), lockTimeout, waitTimeout);
    }

    public IConfigPlugin getAndLockConfigPlugin(String path,
                                                long lockTimeout,
                                                long waitTimeout) throws CannotAccessConfigException, LockConfigException {
        final String subLoc = "getAndLockConfigPlugin";
        loc.entering(subLoc, new Object[]{path, Long.valueOf(lockTimeout), Long.valueOf(waitTimeout)});
        IConfigPlugin result = getConfigPlugin(path);
        // A missing plugin is returned as null without taking a lock.
        if (result != null)
            result.lock(lockTimeout, waitTimeout);
        loc.exiting(subLoc, result);
        return result;
    }

    public IConfigurable getConfigurable(IConfigUri uri) throws CannotAccessConfigException {
        return getConfigurable(uri.getPath());
    }

    /**
     * Splits at the last slash, e.g. "/a/b/c" gives plugin path "/a/b" and configurable name "c";
     * a null path, or an unknown plugin, gives null.
     */
    public IConfigurable getConfigurable(String path) throws CannotAccessConfigException {
        if(path == null ){
            return null;
        }
        int index = path.lastIndexOf("/");
        String pluginPath = path.substring(0,index);
        String configurableName = path.substring(index + 1);
        IConfigPlugin configPlugin = getConfigPlugin(pluginPath);
        IConfigurable result = null;
        if(configPlugin != null){
            result = configPlugin.getConfigurable(configurableName);
        }
        return result;
    }

    public IConfigurable getAndLockConfigurable(String path,
                                                long lockTimeout,
                                                long waitTimeout) throws CannotAccessConfigException, LockConfigException {
        final String subLoc = "getAndLockConfigurable";
        loc.entering(subLoc, new Object[]{path, Long.valueOf(lockTimeout), Long.valueOf(waitTimeout)});
        IConfigurable result = getConfigurable(path) ;
        // Only a found configurable is locked; null is returned unlocked.
        if (result!= null)
            result.lock(lockTimeout, waitTimeout);
        loc.exiting(subLoc, result);
        return result;
    }

    public IConfigurable getAndLockConfigurable(IConfigUri uri,
                                                long lockTimeout,
                                                long waitTimeout) throws CannotAccessConfigException, LockConfigException {
        return getAndLockConfigurable(uri.getPath(), lockTimeout, waitTimeout);
    }

    public IConfigUriResolver getUriResolver() {
        return configurationAccess.getConfigUriResolverInstance();
    }

    public boolean isObsolete() {
        return false;
    }
    public IConfigUriResolver getResolver() {
        return getUriResolver();
    }

    /**
     * A warning-only result is reported as no exception, matching getState, which treats warnings
     * as valid.
     */
    public InvalidCheckConfigException getLastCheckException() {
        return checkException instanceof WarningCheckConfigException
            ? null : checkException;
    }
    public InvalidCheckConfigException getLastCheckExceptionWithWarning() {
        return checkException;
    }
    public int getState() {
        return checkState == CHECKED_WARNING 
            ? CHECKED_VALID : checkState;
    }
    public int getStateWithWarning() {
        return checkState;
    }

    public void lock(long lockTimeout, long waitTimeout)
                 throws LockConfigException,
                        AlreadyExistLockConfigException,
                        DependentLockConfigException {
        // The lock key is the manager's own URI path, "/".
        LockHelper.getInstance().lock(uri.getPath(), lockTimeout, waitTimeout);
    }

    public String isLockedBy() throws LockConfigException {
        return LockHelper.getInstance().getLockHolder(uri.getPath());
    }

    public boolean isLockedByMe() throws LockConfigException {
        String user = LockHelper.getInstance().getCurrentUser();
        return LockHelper.getInstance().isLockedBy(uri.getPath(), user);
    }

    /**
     * Returns true whenever LockHelper.unlock does not throw.
     */
    public boolean unlock() throws LockConfigException {
        LockHelper.getInstance().unlock(uri.getPath());
        return true;
    }

    public PersistentStorage getPersistentStorage(){
        return configurationAccess.getPersistentStorage();
    }

    /**
     * Depth-first, parent before children, so the root plugin is checked first.
     */
    private void getAllConfigPlugin(IConfigPlugin plugin, ArrayList<IConfigPlugin> pluginList) throws CannotAccessConfigException {
        pluginList.add(plugin);
        IConfigPlugin[] children = plugin.getChildren();
        
        for (IConfigPlugin child : children) {
            getAllConfigPlugin(child, pluginList);
        }
    }

    /**
     * Walks the path like getConfigPlugin but creates each missing level with empty properties,
     * e.g. "a/b" with only "a" present adds "b" under "a"; an empty path returns the root.
     */
    public ConfigPlugin createConfigPlugin(String path) throws InitialConfigException, CannotAccessConfigException {
        final String subLoc = "createConfigPlugin";
        ConfigPlugin result = rootPlugin;
        StringTokenizer tokenizer = new StringTokenizer(path, "/");
        while (tokenizer.hasMoreTokens()) {
              String token = tokenizer.nextToken();
              if(result.getChild(token) == null){
                  ConfigPlugin plugin = new ConfigPlugin(token, result, this, new Properties());
                  result.addConfigPlugin(plugin);
              }
              result = (ConfigPlugin) result.getChild(token);
        }
        loc.exiting(subLoc, result);
        return result;
    }
}
