package de.tortavex.gyrex.server.rest.application.config;

import de.tortavex.server.common.emf.config.EMFPersistenceConfig;
import de.tortavex.server.common.persistence.PersistenceConfig;

import java.util.Map;

import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;

/**
 * A special configuration class which contains an indicator whether the
 * application is transaction managed and the persistence configuration
 */
public class ApplicationConfig extends ExtensibleApplicationConfig {
  /** the config indicator */
  public static final String CONFIG_TRANSACTION_MANAGED = "gyrex.transaction.managed";

  private boolean transactional = false;

  private PersistenceConfig persistenceConfig;

  /**
   * Returns the transactional.
   * 
   * @return the transactional
   */
  public boolean isTransactional() {
    return transactional;
  }

  /**
   * Sets the transactional.
   * 
   * @param transactional
   *          the transactional to set
   */
  public void setTransactional(final boolean transactional) {
    this.transactional = transactional;
  }

  /**
   * Returns the persistenceConfig.
   * 
   * @return the persistenceConfig
   */
  public PersistenceConfig getPersistenceConfig() {
    return persistenceConfig;
  }

  /**
   * Sets the persistenceConfig.
   * 
   * @param persistenceConfig
   *          the persistenceConfig to set
   */
  public void setPersistenceConfig(final PersistenceConfig persistenceConfig) {
    this.persistenceConfig = persistenceConfig;
  }

  /* (non-Javadoc)
   * @see org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig#updateConfig(java.util.Map)
   */
  @Override
  public void updateConfig(final Map<String, ?> theProperties) {
    super.updateConfig(theProperties);
    // Read from the merged properties after the base class has applied the update; without the key
    // the previous flag stays.
    if (getProperties().containsKey(CONFIG_TRANSACTION_MANAGED)) {
      // Case-insensitive, so "TRUE" also enables it; any other string disables it.
      setTransactional("true".equals(((String) getProperties().get(CONFIG_TRANSACTION_MANAGED)).toLowerCase()));
    }

    // A present key with any value other than "EMF" resets the persistence config to null; an
    // absent key keeps the previous one.
    if (theProperties.containsKey("persistence.name")) {
      PersistenceConfig config = null;
      if ("EMF".equals(theProperties.get("persistence.name"))) {
        config = new EMFPersistenceConfig(getProperties());
      }
      setPersistenceConfig(config);
    }
  }

}
