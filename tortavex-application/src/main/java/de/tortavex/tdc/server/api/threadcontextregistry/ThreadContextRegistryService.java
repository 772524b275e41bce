package de.tortavex.tdc.server.api.threadcontextregistry;

/**
 * Ends the thread context of the current thread.
 */
public interface ThreadContextRegistryService {

	void dispose();
}
