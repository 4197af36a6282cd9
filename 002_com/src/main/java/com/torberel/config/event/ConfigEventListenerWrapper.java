/*
 * Queues config events for one listener and delivers them in arrival order on a background worker.
 * addEvent appends under the object lock and, if the queue is empty and no worker is flagged,
 * passes this runnable to startRunnable, which prefers the configuration's thread executor, then
 * its thread system, then a plain new thread. run drains the queue through getEvent, which clears
 * the flag under that same lock once the queue is empty, so a later event starts a fresh worker
 * and one worker drains the queue at a time.
 */
package com.torberel.config.event;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.config.fwk.Configuration;

import java.util.LinkedList;

public class ConfigEventListenerWrapper implements Runnable {

  private static final String METHOD = "ConfigEventListenerWrapper.run()";
  private static Location log = Location.getLocation(ConfigEventListenerWrapper.class);
  private IConfigEventListener m_listener;
  private LinkedList<ConfigEvent> m_eventList = null;
  /**
   * True from the moment a worker is started until getEvent finds the queue empty; read and
   * written only under the object lock.
   */
  private boolean working;

  public ConfigEventListenerWrapper(IConfigEventListener i_listener) {
    m_eventList = new LinkedList<ConfigEvent>();
    m_listener = i_listener;
  }

  private synchronized ConfigEvent getEvent() {
    if (m_eventList.isEmpty()) {
      working = false;
      return null;
    } else {
      return m_eventList.removeFirst();
    }
  }

  public synchronized void addEvent(ConfigEvent i_event) {
    // Testing working as well as emptiness keeps a second worker from starting when the queue is
    // empty but the current worker has not yet made its final getEvent call.
    if (m_eventList.isEmpty() && !working) {
      // Starting before the append is harmless: the worker's first getEvent needs this object's
      // lock, which is held until the event is queued.
      startRunnable(this);
      working = true;
    }
    m_eventList.addLast(i_event);
    if (log.beDebug()) {
      log.debugT("Event " + i_event.toString() + " added for config listener: " + m_listener.getConfigListenerId() + " the queue size is: " + m_eventList.size());
    }
  }

  public void startRunnable(Runnable runnable) {

    final String METHOD = "startRunnable";
    if (log.bePath()) {
      log.entering(METHOD, new Object[] { runnable });
    }
    if (Configuration.getThreadExecutor() != null) {
      log.infoT(METHOD, "The thread executor is available");
      Configuration.getThreadExecutor().execute(runnable);
    } else if (Configuration.getThreadSystem() != null) {
      log.debugT(METHOD, "The thread executor is not available,trying to start the thread with the Thread System");
      Configuration.getThreadSystem().startThread(runnable, false);
    } else {
      log.debugT(METHOD, "The thread executor and the thread system are not available starting the runnable in a new thread");
      new Thread(runnable).start();
    }
    log.exiting(METHOD);
  }

  public void run() {

    try {
      ConfigEvent configEvent = null;
      // getEvent returning null is the normal exit and has already reset working, under the same
      // lock addEvent uses.
      while ((configEvent = getEvent()) != null) {
        if (log.beInfo()) {
          long time = System.currentTimeMillis();
          log.infoT(METHOD, "[begin-call] config-event-listener [" + m_listener.getConfigListenerId() + "]");
          m_listener.configEvent(configEvent);
          time = System.currentTimeMillis() - time;
          String msg = "[end-call] config-event-listener [" + m_listener.getConfigListenerId() + "] : duration = [" + time + " milliseconds]";
          log.infoT(METHOD, msg);
        } else {
          m_listener.configEvent(configEvent);
        }
      }
    } catch (Exception ex) {
      String errMsg = METHOD + ": callback error on config event listener " + "[" + (m_listener == null ? null : m_listener.getConfigListenerId()) + "] : " + ex.getMessage();
      log.traceThrowableT(Severity.ERROR, errMsg, ex);
      // working is still set: a new worker goes on with the events queued after the failed one
      startRunnable(this);
    }
  }

}
