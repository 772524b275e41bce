package de.tortavex.server.common.emf.config;

import de.tortavex.server.common.persistence.PersistenceConfig;

import java.util.Map;

/**
 * The persistence settings of an application that persists with EMF.
 */
public class EMFPersistenceConfig extends PersistenceConfig {

  public EMFPersistenceConfig(final Map<String, ?> properties) {
    super(properties);
  }
}
