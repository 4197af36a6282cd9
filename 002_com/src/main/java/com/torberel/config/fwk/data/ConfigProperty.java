/*
 * Exposes one named property of a Configurable as an IMutableConfigProperty. It stores no value of
 * its own: reads and writes go to the owning configurable on each call, and writing the property
 * that holds the configurable's id changes the id instead of an ordinary value. Its URI is the
 * configurable's path with the property name appended.
 */
package com.torberel.config.fwk.data;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.ConfigException;
import com.torberel.config.fwk.ConfigTypeException;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.IConfigProperty;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigUriResolver;
import com.torberel.config.fwk.IMutableConfigProperty;
import com.torberel.config.fwk.InvalidCheckConfigException;
import com.torberel.config.fwk.InvalidConfigUriFormat;
import com.torberel.config.fwk.InvalidEntryException;
import com.torberel.config.fwk.InvalidLockException;
import com.torberel.config.fwk.meta.ConfigAttribute;

/**
 * <p>Title: ConfigProperty class.</p>
 * <p>Description: Class used for representing the configurable
 *                 properties as IConfigProperty descendats.</p>
 */

public class ConfigProperty implements IMutableConfigProperty {

    private static Location loc = Location.getLocation(ConfigProperty.class);
    private String name;
    private IConfigUri uri;
    private IConfigUriResolver uriResolver;
    private Configurable configurable;

    ConfigProperty(Configurable configurable, String name) throws InvalidConfigUriFormat {
        this.configurable = configurable;
        this.name = name;
        uriResolver = configurable.getResolver();
        // E.g. a configurable at "/a/b/c" and property "port" give path "/a/b/c/port".
        uri = new ConfigUri(configurable.getUri().getPath() + "/" + name, IConfigProperty.PROPERTY);
    }

    public String getName() {
        return name;
    }

    public String getValueAsString() {
        return configurable.getPropertyValue(name);
    }

    public Object getValueAsObject() throws ConfigTypeException {
        return configurable.getPropertyValueAsObject(name);
    }

    public void setValue(String value) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException {
        final String subLoc = "setValue";
        loc.entering(subLoc, new Object[]{value});
        // The property named like the configurable's id attribute is routed to setId, so renaming
        // goes through the configurable rather than a plain property write.
        if (configurable.getIdName().equals(name))
            configurable.setId(value); 
        else
            configurable.setPropertyValue(name, value);
        loc.exiting(subLoc);
    }

    public void setValue(Object object) throws InvalidEntryException, InvalidCheckConfigException, InvalidLockException {
        final String subLoc = "setValue";
        loc.entering(subLoc, new Object[]{object});
        if (configurable.getIdName().equals(name)){
            ConfigAttribute idAttrib = (ConfigAttribute) configurable.getConfigClass().getId();
            String value;
            try {
                // The object is first turned into a string by the id attribute of the
                // configurable's class; a conversion failure is rethrown as InvalidEntryException.
                value = idAttrib.getValueAsString(object); 
            } catch(ConfigTypeException e) {
                throw new InvalidEntryException("Cannot set object property [" + name + "] for configurable [" + this + "]. Details: " + e.getMessage(), e);
            }
            configurable.setId(value); 
        } else
            configurable.setPropertyValue(name, object);
        loc.exiting(subLoc);
    }

    public IMutableConfigProperty doClone() throws ConfigException {
        // Clones the owning configurable under its current id and returns a new property of the
        // same name bound to that clone.
        Configurable clone = (Configurable) configurable.doClone(configurable.getIdValue());
        return new ConfigProperty(clone, name);
    }

    public IConfigUriResolver getResolver() {
        return uriResolver;
    }

    public IConfigUri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        // Reads the current value each time, so the text reflects the configurable's value at the
        // moment of the call.
        return "[property name=" + name + " value=" + getValueAsString() + "]";
    }
}
