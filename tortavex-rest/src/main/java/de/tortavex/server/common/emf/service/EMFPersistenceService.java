package de.tortavex.server.common.emf.service;

/**
 * The service that persists EMF models.
 */
public interface EMFPersistenceService {
}
