/*
 * Routes config events to registered listeners by domain, a path of URI segments kept as a tree of
 * DomainNode objects under domainsRoot. addConfigEventListener records a listener by id and places
 * it on the root when no domains are given, otherwise on the node for each domain, creating
 * missing nodes; every node's map also holds its ancestors' wrappers. configEvent passes the event
 * to dispatchEvent, which walks the tree along the source URI segments to the deepest existing
 * node and queues the event on each wrapper there. The listeners map and the tree are changed
 * together under the domainsRoot lock.
 */
package com.torberel.config.event;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.ConfigUri;
import com.torberel.config.fwk.IConfigUri;
import com.torberel.config.fwk.IConfigurationAccess;
import com.torberel.config.fwk.InitialConfigException;
import com.torberel.config.fwk.InvalidEntryException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class ConfigEventService implements IConfigEventService, IConfigEventListener {

  /**
   * Tree root with id "root"; its monitor guards changes to both the tree and the listeners map.
   */
  protected DomainNode domainsRoot = null;
  /**
   * Listener id to listener; ids are unique here, and removal by id looks them up in this map.
   */
  private HashMap<String, IConfigEventListener> listeners = null;

  private static Location LOC = Location.getLocation(ConfigEventService.class);

  /**
   * The configuration is only checked for null and is not kept; the null case throws a plain
   * Exception inside the try so that the catch below rewraps it as InitialConfigException.
   */
  public ConfigEventService(IConfigurationAccess configuration) throws InitialConfigException {
    final String METHOD = "ConfigEventService";
    LOC.entering(METHOD, new Object[] { configuration });

    try {
      if (configuration == null) {
        final String msg = "null configuration access !";
        LOC.debugT(METHOD, msg);
        Exception exception = new Exception(msg);
        LOC.throwing(exception);
        throw exception;
      } else {
        listeners = new HashMap<String, IConfigEventListener>();
        domainsRoot = new DomainNode("root");
        LOC.infoT(METHOD, "Subscribe to the config event-dispatcher events.");
      }
    } catch (final Exception e) {
      final String msg = "unable to construct the config event service";
      LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, e);
      InitialConfigException exception = new InitialConfigException(msg, e);
      LOC.throwing(exception);
      throw exception;
    } catch (final Error err) {
      throw err;
    } catch (final Throwable t) {
      final String errMsg = METHOD + ": unexpected error.";
      LOC.traceThrowableT(Severity.FATAL, errMsg, t);
      InitialConfigException ice = new InitialConfigException("unable to construct the config event service : " + t.getMessage());
      LOC.throwing(ice);
      throw ice;
    }

    LOC.exiting(METHOD);
  }

  /**
   * Fixed id used when this service itself acts as an IConfigEventListener.
   */
  public String getConfigListenerId() {
    return "CONFIG_EVENT_SERVICE";
  }

  public Map<String, IConfigEventListener> getListeners() {
    // A read-only view of the live map, not a copy, so later adds and removes show through it.
    return Collections.unmodifiableMap(listeners);
  }

  /**
   * Any failure, a null event included, is logged and not rethrown, so the caller never sees a
   * dispatch error.
   */
  public void configEvent(ConfigEvent e) {
    final String METHOD = "configEvent";
    LOC.entering(METHOD, new Object[] { e });

    try {
      if (e == null) {
        final String msg = "null event received !";
        LOC.debugT(METHOD, msg);
        Exception exp = new Exception(msg);
        LOC.throwing(exp);
        throw exp;
      } else if (LOC.beInfo()) {
        LOC.infoT(METHOD, "config event service dispatches " + e.toString());
      }

      LOC.infoT(METHOD, "Filter the event on domain an dispatch it.");
      dispatchEvent(e, e.getSourceUri());

    } catch (final Exception ex) {
      final String errMsg = METHOD + ": config event service is unable to dispatch the event " + ((e == null) ? "[null]" : e.toString()) + " :" + ex.getMessage();
      LOC.traceThrowableT(Severity.ERROR, errMsg, ex);
    }

    LOC.exiting(METHOD);
  }

  public void addConfigEventListener(IConfigEventListener listener, String[] domains) throws InvalidEntryException {
    final String METHOD = "addConfigEventListener";
    LOC.entering(METHOD, new Object[] { listener, domains });

    try {
      if (listener == null) {
        final String msg = "try to add a <null> listener in the config event service !";
        LOC.debugT(METHOD, msg);
        InvalidEntryException iee = new InvalidEntryException(msg);
        LOC.throwing(iee);
        throw iee;
      }

      // The id check, the tree and the registry change together under the tree lock.
      synchronized (domainsRoot) {
        // A second listener with an id already registered is refused before the tree is touched.
        if (listeners.get(listener.getConfigListenerId()) != null) {
          final String msg = "try to add already existing listener [" + listener.getConfigListenerId() + "] in the config event service !";
          LOC.debugT(METHOD, msg);
          InvalidEntryException iee = new InvalidEntryException(msg);
          LOC.throwing(iee);
          throw iee;
        }
        // Null domains put the listener on the root, and the root's addListener also reaches every
        // existing node, so it gets events for any source URI.
        if (domains == null) {
          LOC.infoT(METHOD, "No domains.");
          addListener(listener, null);
        } else {
          LOC.infoT(METHOD, "Available domains.");
          try {
            // An empty array places the listener on no node, yet it is still recorded in the map
            // below and so can be removed by id.
            for (int i = 0; i < domains.length; i++) {
              addListener(listener, domains[i]);
            }
          } catch (InvalidEntryException e) {
            // a domain that does not parse takes the listener off the domains added before it
            domainsRoot.removeListener(listener);
            throw e;
          }
        }

        // Recorded only after every domain was added, so a failed add leaves no id behind and can
        // be retried.
        listeners.put(listener.getConfigListenerId(), listener);
      }

    } catch (InvalidEntryException e) {
      LOC.traceThrowableT(Severity.ERROR, METHOD, e);
      LOC.throwing(e);
      throw e;
    } catch (final Exception e) {
      // Other failures are wrapped; listener is non-null here, since the null case threw an
      // InvalidEntryException caught above.
      final String msg = "unable to add a new config listener <" + listener.getConfigListenerId() + "> in the config event service";
      LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, e);
      InvalidEntryException exception = new InvalidEntryException(msg, e);
      LOC.throwing(exception);
      throw exception;
    }

    LOC.exiting(METHOD);
  }

  public void removeConfigEventListener(IConfigEventListener listener) throws InvalidEntryException {
    final String METHOD = "removeConfigEventListener";
    LOC.entering(METHOD, new Object[] { listener });

    if (listener == null) {
      final String msg = "try to remove a [null] listener in the config event service !";
      LOC.debugT(METHOD, msg);
      InvalidEntryException exception = new InvalidEntryException(msg);
      LOC.throwing(exception);
      throw exception;
    }

    // Removal goes by id, so whatever listener is registered under this id is removed, even a
    // different object.
    removeConfigEventListener(listener.getConfigListenerId());

    LOC.exiting(METHOD);
  }

  public void removeConfigEventListener(String listenerId) throws InvalidEntryException {
    final String METHOD = "removeConfigEventListener";
    LOC.entering(METHOD, new Object[] { listenerId });

    try {
      IConfigEventListener listener = null;
      if (listenerId == null) {
        listener = null;
      } else {
        // A null or unknown id finds nothing and the call returns quietly.
        listener = listeners.get(listenerId);
      }

      if (listener != null) {
        LOC.infoT(METHOD, "The listener has been retreived successfully.");
        synchronized (domainsRoot) {
          // Both structures change under the same lock addConfigEventListener uses, so an add and
          // a remove cannot interleave.
          domainsRoot.removeListener(listener);
          listeners.remove(listener.getConfigListenerId());
        }
      } else {
        LOC.debugT(METHOD, "The listener is null.");
      }

    } catch (final Exception e) {
      final String msg = "unable to remove config listener [" + listenerId + "] from the config event service";
      LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, e);
      InvalidEntryException exception = new InvalidEntryException(msg, e);
      LOC.throwing(exception);
      throw exception;
    }

    LOC.exiting(METHOD);
  }

  protected void dispatchEvent(ConfigEvent e, IConfigUri uri) throws Exception {
    final String METHOD = "dispatchEvent";
    LOC.entering(METHOD, new Object[] { e, uri });

    HashMap<String, ConfigEventListenerWrapper> listeners = null;
    synchronized (domainsRoot) {
      // Returns a node's own map, not a copy; a null URI means the root.
      listeners = domainsRoot.getListenerForDomain(uri == null ? null : Arrays.asList(uri.getPathSegments()).iterator());
    }
    if (listeners != null) {
      LOC.infoT(METHOD, "The listeners have been retreived successfully.");
      Iterator<ConfigEventListenerWrapper> iter = null;
      synchronized (domainsRoot) {
        // A shallow copy taken under the lock is iterated outside it, so addEvent runs unlocked
        // while adds and removes may change the original map.
        iter = ((HashMap<String, ConfigEventListenerWrapper>) listeners.clone()).values().iterator();
      }
      ConfigEventListenerWrapper listener = null;
      while (iter.hasNext()) {
        listener = iter.next();
        // addEvent only queues, so a slow listener does not delay delivery to the others.
        listener.addEvent(e);
      }

    } else {
      LOC.debugT(METHOD, "No listeners.");
    }

    LOC.exiting(METHOD);
  }

  protected void addListener(IConfigEventListener listener, String domain) throws InvalidEntryException {
    final String METHOD = "addListener";
    LOC.entering(METHOD, new Object[] { listener, domain });

    try {
      if (domain == null) {
        LOC.infoT(METHOD, "No domain.");
        domainsRoot.addListener(listener);
      } else {
        LOC.infoT(METHOD, "Available domains.");
        LinkedList<String> nodes = null;
        try {
          // Copied into a LinkedList because the tree code consumes segments with removeFirst,
          // which the fixed-size list from Arrays.asList does not support.
          nodes = new LinkedList<String>(Arrays.asList(new ConfigUri(domain).getPathSegments()));
        } catch (final Exception e) {
          final String msg = "unable to add the invalid domain <" + domain + "> in the config event service";
          LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, e);
          InvalidEntryException exception = new InvalidEntryException(msg, e);
          LOC.throwing(exception);
          throw exception;
        }
        domainsRoot.addChild(nodes, listener);
      }
    } catch (InvalidEntryException e) {
      final String errMsg = METHOD + ": InvalidEntryException";
      LOC.traceThrowableT(Severity.ERROR, errMsg, e);
      LOC.throwing(e);
      throw e;
    } catch (final Exception e) {
      final String msg = "unexpected error adding domain <" + domain + "> to the listener <" + ((listener == null) ? null : listener.getConfigListenerId()) + ">";
      LOC.traceThrowableT(Severity.ERROR, METHOD + ": " + msg, e);
      InvalidEntryException exception = new InvalidEntryException(msg, e);
      LOC.throwing(exception);
      throw exception;
    }

    LOC.exiting(METHOD);
  }

  /**
   * A tree node: id is one path segment, children are keyed by their ids, and listeners maps each
   * listener id to the wrapper that gets events whose walk ends at this node.
   */
  protected class DomainNode {

    private String id = null;
    private HashMap<String, ConfigEventListenerWrapper> listeners = null;
    private HashMap<String, DomainNode> children = null;

    /**
     * A null id is refused, which is also how a null or empty segment list fails in the branch
     * constructor.
     */
    protected DomainNode(String id) throws Exception {
      final String METHOD = "DomainNode";
      LOC.entering(METHOD, new Object[] { id });

      if (id == null) {
        LOC.debugT(METHOD, "null id");
        Exception exception = new Exception("unable to construct a domain node without an id !");
        LOC.throwing(exception);
        throw exception;
      } else {
        this.id = id;
        listeners = new HashMap<String, ConfigEventListenerWrapper>();
        children = new HashMap<String, DomainNode>();
      }

      LOC.exiting(METHOD);
    }

    /**
     * Builds a whole branch from the list, consuming it: the first segment names this node, each
     * later one a child below it, and the listener goes on the last; e.g. [b, c] gives b with
     * child c holding the listener.
     */
    protected DomainNode(LinkedList<String> domain, IConfigEventListener listener) throws Exception {
      // remove the 1st node
      this(domain == null ? null : (domain.size() > 0 ? domain.removeFirst() : null));
      final String METHOD = "DomainNode";
      LOC.entering(METHOD, new Object[] { domain, listener });

      // domain is non-null here, since a null list has already failed in this().
      if (domain.size() > 0) {
        LOC.infoT(METHOD, "More than one domain segment.");
        addChild(new DomainNode(domain, listener));
      } else {
        LOC.infoT(METHOD, "The last segment of the domain");
        addListener(listener);
      }

      LOC.exiting(METHOD);
    }

    protected HashMap<String, ConfigEventListenerWrapper> getListenerForDomain(Iterator<String> domain) {
      final String METHOD = "getListenerForDomain";
      LOC.entering(METHOD, new Object[] { domain });

      if (domain == null || !domain.hasNext()) {
        LOC.infoT(METHOD, "No domains.");
        LOC.exiting(METHOD, new Object[] { listeners });
        return listeners;
      } else {
        DomainNode child = getChild(domain.next());
        // A segment with no matching child stops the walk, so the event goes to the nearest
        // existing ancestor; e.g. with only root and a below it, segments [a, x, y] return a's
        // map, while [x] returns the root's.
        HashMap<String, ConfigEventListenerWrapper> result = (child == null) ? listeners : child.getListenerForDomain(domain);
        LOC.exiting(METHOD, new Object[] { result });
        return result;
      }
    }

    protected String getId() {
      return id;
    }

    /**
     * These return the live maps; removeListener reads them to decide whether to prune a child.
     */
    protected HashMap<String, ConfigEventListenerWrapper> getListeners() {
      return listeners;
    }

    protected HashMap<String, DomainNode> getChildren() {
      return children;
    }

    protected DomainNode getChild(String id) {
      return children.get(id);
    }

    /**
     * A child with the same id is replaced. The new subtree then receives this node's wrappers as
     * the same objects, not new ones.
     */
    protected void addChild(DomainNode child) {
      final String METHOD = "addChild";
      LOC.entering(METHOD, new Object[] { child });

      if (child != null) {
        LOC.infoT(METHOD, "the specified child node is OK! -> add it.");
        children.put(child.getId(), child);
        child.addListener(listeners);
      } else {
        LOC.debugT(METHOD, "the specified child node is null! -> nothig to do.");
      }

      LOC.exiting(METHOD);
    }

    protected void addChild(LinkedList<String> domain, IConfigEventListener listener) throws Exception {
      final String METHOD = "addChild";
      LOC.entering(METHOD, new Object[] { domain, listener });

      if (domain.size() == 0) {
        LOC.infoT(METHOD, "No domain.");
        addListener(listener);
      } else {
        // getFirst, not removeFirst: the branch constructor takes the first segment off itself,
        // while the existing-child path below removes it before recursing.
        DomainNode child = getChild(domain.getFirst());
        if (child == null) {
          LOC.infoT(METHOD, "The child does not already exist, construct it!");
          addChild(new DomainNode(domain, listener));
        } else {
          LOC.infoT(METHOD, "Recursively call this child to add the rest of the domain.");
          String childId = domain.removeFirst();
          getChild(childId).addChild(domain, listener);
        }
      }

      LOC.exiting(METHOD);
    }

    /**
     * putAll overwrites entries with equal ids, and the same wrapper objects are pushed down to
     * every descendant.
     */
    protected void addListener(HashMap<String, ConfigEventListenerWrapper> listeners) {
      final String METHOD = "addListener";
      LOC.entering(METHOD, new Object[] { listeners });

      if (listeners != null) {
        LOC.infoT(METHOD, "The listeners map is OK.");
        this.listeners.putAll(listeners);
        Iterator<DomainNode> iter = children.values().iterator();
        while (iter.hasNext()) {
          iter.next().addListener(listeners);
        }
      } else {
        LOC.debugT(METHOD, "The listeners map is null.");
      }

      LOC.exiting(METHOD);
    }

    protected void addListener(IConfigEventListener listener) {
      final String METHOD = "addListener";
      LOC.entering(METHOD, new Object[] { listener });

      if (listener != null) {
        LOC.infoT(METHOD, "The listener is OK.");
        // Each node gets its own new wrapper, so a listener placed this way has a separate queue
        // per node; an older wrapper under the same id in this node is replaced.
        listeners.put(listener.getConfigListenerId(), new ConfigEventListenerWrapper(listener));
        Iterator<DomainNode> iter = children.values().iterator();
        while (iter.hasNext()) {
          iter.next().addListener(listener);
        }
      } else {
        LOC.debugT(METHOD, "The listener is null.");
      }

      LOC.exiting(METHOD);
    }

    /**
     * Children are cleaned first so each emptiness check sees the state after removal; iter.remove
     * drops an emptied leaf during the loop, and this node is left for its parent to judge, so the
     * root is never pruned.
     */
    protected void removeListener(IConfigEventListener listener) {
      final String METHOD = "removeListener";
      LOC.entering(METHOD, new Object[] { listener });

      if (listener != null) {
        LOC.infoT(METHOD, "The listener is OK.");
        Iterator<DomainNode> iter = children.values().iterator();
        DomainNode child = null;
        while (iter.hasNext()) {
          child = iter.next();
          child.removeListener(listener);
          if ((child.getListeners().size() == 0) && (child.getChildren().size() == 0)) {
            iter.remove();
          }
        }
        listeners.remove(listener.getConfigListenerId());
      } else {
        LOC.debugT(METHOD, "The listener is null.");
      }

      LOC.exiting(METHOD);
    }

  }

}
