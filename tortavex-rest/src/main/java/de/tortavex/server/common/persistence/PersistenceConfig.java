package de.tortavex.server.common.persistence;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The persistence settings of an application, taken from its configuration properties.
 */
public class PersistenceConfig {

  private final Map<String, Object> properties;

  public PersistenceConfig(final Map<String, ?> properties) {
    this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
  }

  public Map<String, Object> getProperties() {
    return properties;
  }
}
