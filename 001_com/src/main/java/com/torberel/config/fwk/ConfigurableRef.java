/*
 * Holds a reference from an optional source configurable to a target URI and resolves it through
 * an IConfigUriResolver when getConfigurable is called. A reference built without a source returns
 * whatever the resolver finds. With a source, resolution consults the target's set of referencing
 * URIs: the source is recorded there when no conflict is found, invalid entries are pruned, and
 * null is returned when exclusivity clashes. The two scan helpers decide whether another
 * configurable's properties still reference, or exclusively reference, the target.
 */
package com.torberel.config.fwk;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurableRef
{
	/**
	 * Null means the reference is unbound and skips all back-reference bookkeeping in
	 * getConsistentConfigurable.
	 */
	protected IConfigUri sourceUri = null;

	protected IConfigUri uri = null;

	private IConfigUriResolver resolver = null;

	/**
	 * Only the four-argument constructor can set this; it blocks sharing for this reference, and
	 * on other sources' references it blocks this one.
	 */
	protected boolean exclusive = false;

	public ConfigurableRef(IConfigUri sourceUri, IConfigUri targetUri, IConfigUriResolver resolver, boolean exclusive)
			throws InvalidEntryException
	{
		if (sourceUri == null)
		{
			throw new InvalidEntryException(
					"cannot construct a configurable reference with a null source uri !");
		}
		if (targetUri == null)
		{
			throw new InvalidEntryException(
					"cannot construct a configurable reference with a null target uri !");
		}

		if (resolver == null)
		{
			throw new InvalidEntryException(
					"cannot construct a configurable reference with a null resolver !");
		}

		this.resolver = resolver;
		this.sourceUri = sourceUri;
		this.uri = targetUri;
		this.exclusive = exclusive;

	}

	/**
	 * Builds an unbound reference: no source and never exclusive.
	 */
	public ConfigurableRef(IConfigUri uri, IConfigUriResolver resolver) throws InvalidEntryException
	{
		if (uri == null)
		{
			throw new InvalidEntryException(
					"cannot construct a configurable reference with a null uri !");
		}

		if (resolver == null)
		{
			throw new InvalidEntryException(
					"cannot construct a configurable reference with a null resolver !");
		}

		this.resolver = resolver;
		this.uri = uri;
		this.sourceUri = null;
		this.exclusive = false;
	}

	/**
	 * Any exception during resolution is wrapped in a ConfigException, including a
	 * ClassCastException when the target is not an IReferable; a null result for a missing or
	 * conflicting target is returned, not thrown.
	 */
	public IConfigurable getConfigurable() throws ConfigException
	{
		try
		{
			return this.getConsistentConfigurable();
		} catch (Exception e)
		{
			String errMsg = "unexpected exception trying to access the configurable reference [" + uri + "]";
			throw new ConfigException(errMsg, e);
		}
	}

	public IConfigUri getConfigurableURI()
	{
		return uri;
	}

	@Override
	public String toString()
	{
		// Both constructors reject a null uri, so this cannot fail for an instance built by them.
		return uri.toString();
	}

	public boolean isExclusive()
	{
		return exclusive;
	}

	/*
	 * Returns the referenced configurable, or null if it does not exist or the reference conflicts with the target's
	 * back references: another valid back reference holds the target exclusively, or this reference is exclusive while
	 * other valid back references remain. Back references that turn out to be invalid are dropped from the target.
	 */

	protected IConfigurable getConsistentConfigurable()
	{
		IConfigurable target = (IConfigurable) this.resolver.getItem(this.uri, IConfigurable.CONFIGURABLE);
		if (target == null)
		{
			return null;
		}
		if (this.sourceUri == null)
		{ // I am not tied to any reference, so every target is ok for me...
			return target;
		}

		HashSet<String> referencingCOs = ((IReferable) target).getReferencingConfigurableUris();
		if (referencingCOs == null || referencingCOs.isEmpty())
		{ // the target has no backreferences: record this source on it
			// A null set returns the target without recording the source; only an existing empty
			// set receives it.
			if (referencingCOs != null)
				((IReferable) target).addReferencingConfigurable(this.sourceUri.toString());
			return target;
		} else
		{
			if (referencingCOs.contains(this.sourceUri.toString()))
			{ // the source is listed (and seems to be consistent)...
				return target;
			} else
			{ // the source reference is not listed
				// Collected apart and removed afterwards, because removing from referencingCOs
				// while iterating it would raise ConcurrentModificationException.
				HashSet<String> invalidUris = new HashSet<String>();
				try
				{
					for (String stReferencingCo : referencingCOs)
					{
						try
						{
							ConfigUri referencingCoUri = new ConfigUri(stReferencingCo);
							IConfigurable referencingCo = (IConfigurable) this.resolver.getItem(referencingCoUri,
									IConfigurable.CONFIGURABLE);
							// A back reference is invalid when its URI fails to parse, it no
							// longer resolves, or it no longer references this target; a valid one
							// that holds the target exclusively ends the search with null.
							if (referencingCo == null)
							{
								invalidUris.add(stReferencingCo);
							} else
								if (!hasReferenceFromTo(referencingCo, this.uri))
								{
									invalidUris.add(stReferencingCo);
								} else
									if (hasExclusiveReferenceFromTo(referencingCo, this.uri))
									{
										// The finally block still removes the invalid entries
										// gathered before this return.
										return null;
									}
						} catch (InvalidConfigUriFormat e)
						{
							invalidUris.add(stReferencingCo);
						}
					}
				} finally
				{
					// drop the back references that turned out to be invalid
					referencingCOs.removeAll(invalidUris);
				}

				// an exclusive reference must not share its target with other valid back references
				if (this.isExclusive() && !referencingCOs.isEmpty())
				{
					// Example: back references {A, B}, A no longer points here and B does
					// non-exclusively; {B} remains, so an exclusive reference gets null while a
					// non-exclusive one yields {B, source}.
					return null;
				}
				((IReferable) target).addReferencingConfigurable(this.sourceUri.toString());
				return target;
			}
		}
	}

	/**
	 * Scans every property value of source, checking single ConfigurableRef values and
	 * ConfigurableRef elements of List values; URIs are compared by string form and other value
	 * types are ignored.
	 */
	protected boolean hasExclusiveReferenceFromTo(IConfigurable source, IConfigUri target)
	{
		Map<String, String> properties = source.getProperties(false);
		Set<String> keys = properties.keySet();
		for (String key : keys)
		{
			Object obj = source.getPropertyValueAsObject(key);
			if (obj instanceof ConfigurableRef)
			{
				ConfigurableRef ref = (ConfigurableRef) obj;
				IConfigUri coUri = ref.getConfigurableURI();
				if (ref.isExclusive() && target.toString().equals(coUri.toString()))
				{
					return true;
				}
			} else
				if (obj instanceof List)
				{
					List<Object> refList = (List) obj;
					for (Object listObject : refList)
					{
						if (listObject instanceof ConfigurableRef)
						{
							ConfigurableRef ref = (ConfigurableRef) listObject;
							IConfigUri coUri = ref.getConfigurableURI();
							if (ref.isExclusive() && target.toString().equals(coUri.toString()))
							{
								return true;
							}
						}
					}
				}
		}
		return false;
	}

	/**
	 * Same scan as hasExclusiveReferenceFromTo, but any reference to target matches regardless of
	 * exclusivity.
	 */
	private boolean hasReferenceFromTo(IConfigurable source, IConfigUri target)
	{
		Map<String, String> properties = source.getProperties(false);
		Set<String> keys = properties.keySet();
		for (String key : keys)
		{
			Object obj = source.getPropertyValueAsObject(key);
			if (obj instanceof ConfigurableRef)
			{
				ConfigurableRef ref = (ConfigurableRef) obj;
				IConfigUri coUri = ref.getConfigurableURI();
				if (target.toString().equals(coUri.toString()))
				{
					return true;
				}
			} else
				if (obj instanceof List)
				{
					List<Object> refList = (List) obj;
					for (Object listObject : refList)
					{
						if (listObject instanceof ConfigurableRef)
						{
							ConfigurableRef ref = (ConfigurableRef) listObject;
							IConfigUri coUri = ref.getConfigurableURI();
							if (target.toString().equals(coUri.toString()))
							{
								return true;
							}
						}
					}
				}
		}
		return false;
	}
}
