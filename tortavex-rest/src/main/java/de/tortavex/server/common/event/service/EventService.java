package de.tortavex.server.common.event.service;

import de.tortavex.server.common.emf.config.EMFPersistenceConfig;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.osgi.service.event.Event;

/**
 * Posts events to their handlers.
 */
public interface EventService {

  /**
   * Posts the event asynchronously, with the persistence config and the context added to its
   * properties under their type names.
   */
  void asyncPostEvent(Event event, EMFPersistenceConfig persistenceConfig, IRuntimeContext context);
}
