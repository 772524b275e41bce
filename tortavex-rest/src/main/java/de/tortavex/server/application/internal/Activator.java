/*
 * Holds the event service and the EMF persistence service in static fields, so plain code such as
 * DimApplication can reach them through static getters without its own component reference. The
 * OSGi declarative-services runtime fills the fields through the bind methods and clears them
 * through the unbind methods. Both references are optional and dynamic, so either getter returns
 * null while its service is absent. The BundleActivator start and stop methods do nothing.
 */
package de.tortavex.server.application.internal;

import de.tortavex.server.common.emf.service.EMFPersistenceService;
import de.tortavex.server.common.event.service.EventService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * An empty service list publishes no service interface; the component exists only to receive the
 * two references.
 */
@Component(service = {})
public class Activator implements BundleActivator {

  // Static fields are shared by every instance, so the most recent bind or unbind decides the
  // value each getter returns.
  private static EventService eventService;
  private static EMFPersistenceService emfPersistenceService;

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(final BundleContext context) throws Exception {
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(final BundleContext context) throws Exception {
  }

  @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindEventService")
  public void bindEventService(final EventService eventService) {
    setEventService(eventService);
  }

  // Sets the field to null without comparing the argument to the stored service.
  public void unbindEventService(final EventService eventService) {
    setEventService(null);
  }

  @Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC, unbind = "unbindEMFPersistenceService")
  public void bindEMFPersistenceService(final EMFPersistenceService emfPersistenceService) {
    setEmfPersistenceService(emfPersistenceService);
  }

  // Like the event service unbind, this sets the field to null whatever service is passed in.
  public void unbindEMFPersistenceService(final EMFPersistenceService emfPersistenceService) {
    setEmfPersistenceService(null);
  }

  /**
   * Returns the eventService.
   *
   * @return the eventService
   */
  public static EventService getEventService() {
    // Returns null until the runtime binds an EventService and after it is unbound, so callers
    // must allow for null.
    return eventService;
  }

  /**
   * Sets the eventService.
   *
   * @param eventService the eventService to set
   */
  private static void setEventService(final EventService eventService) {
    Activator.eventService = eventService;
  }

  /**
   * Returns the emfPersistenceService.
   *
   * @return the emfPersistenceService
   */
  public static EMFPersistenceService getEmfPersistenceService() {
    // Returns null whenever no EMFPersistenceService is bound.
    return emfPersistenceService;
  }

  /**
   * Sets the emfPersistenceService.
   *
   * @param emfPersistenceService the emfPersistenceService to set
   */
  private static void setEmfPersistenceService(final EMFPersistenceService emfPersistenceService) {
    Activator.emfPersistenceService = emfPersistenceService;
  }

}
