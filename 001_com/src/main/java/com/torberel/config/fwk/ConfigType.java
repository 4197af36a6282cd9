/*
 * Keeps one shared ConfigType per name: get returns the registered instance or creates one, whose
 * constructor adds it to the static map. get is synchronized, a null name yields null, and entries
 * are never removed.
 */
package com.torberel.config.fwk;

import com.sap.tc.logging.Location;

import java.util.HashMap;

public class ConfigType extends Enumerate {

	private static final long serialVersionUID = 4580214527167211573L;
	private static Location LOC;

	private static HashMap<String, ConfigType> types = new HashMap<String, ConfigType>();

	private ConfigType(String name) {
		super(name);
		types.put(name, this);

	}

	public static synchronized ConfigType get(String name) {
		if (name == null)  {
			return null;
		}
		else if(types.get(name) == null) {
			ConfigType result = new ConfigType(name);
			if( LOC.bePath() )
			{
				LOC.pathT("new ConfigType("+name+") created.");
			}
			return result;
		} else {
			return types.get(name);
		}
	}

	static {
		LOC = Location.getLocation(ConfigType.class);
	}
}
