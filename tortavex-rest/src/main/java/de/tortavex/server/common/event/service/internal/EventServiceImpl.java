/*
 * Implements EventService over OSGi Event Admin: it rebuilds the given event with the same topic
 * and a copy of its properties, adds the persistence config and the runtime context when they are
 * not null, and hands the result to EventAdmin.postEvent, which delivers it asynchronously.
 */
package de.tortavex.server.common.event.service.internal;

import de.tortavex.server.common.emf.config.EMFPersistenceConfig;
import de.tortavex.server.common.event.service.EventService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gyrex.context.IRuntimeContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The event service over OSGi Event Admin.
 */
@Component
public class EventServiceImpl implements EventService {

  /**
   * Set by declarative services before activation, since the reference on setEventAdmin is
   * mandatory and static by default.
   */
  private EventAdmin eventAdmin;

  @Reference
  public void setEventAdmin(final EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  @Override
  public void asyncPostEvent(final Event event, final EMFPersistenceConfig persistenceConfig, final IRuntimeContext context) {
    final Map<String, Object> properties = new HashMap<String, Object>();
    for (final String name : event.getPropertyNames()) {
      properties.put(name, event.getProperty(name));
    }
    if (persistenceConfig != null) {
      properties.put(EMFPersistenceConfig.class.getName(), persistenceConfig);
    }
    if (context != null) {
      properties.put(IRuntimeContext.class.getName(), context);
    }
    eventAdmin.postEvent(new Event(event.getTopic(), properties));
  }
}
