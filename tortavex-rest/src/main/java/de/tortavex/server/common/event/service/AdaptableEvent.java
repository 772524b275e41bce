package de.tortavex.server.common.event.service;

import java.util.Collections;

import org.osgi.service.event.Event;

/**
 * An event topic with its payload.
 */
public class AdaptableEvent {

  /** the event property that carries the payload */
  public static final String PAYLOAD = "payload";

  private final String topic;

  private final Object[] payload;

  public AdaptableEvent(final String topic, final Object[] payload) {
    this.topic = topic;
    this.payload = payload;
  }

  /**
   * @return the OSGi event for the topic, carrying the payload
   */
  public Event getEvent() {
    return new Event(topic, Collections.singletonMap(PAYLOAD, payload));
  }
}
