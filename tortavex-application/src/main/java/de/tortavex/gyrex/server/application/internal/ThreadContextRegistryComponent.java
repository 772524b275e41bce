package de.tortavex.gyrex.server.application.internal;

import de.tortavex.server.common.context.ThreadContext;
import de.tortavex.tdc.server.api.threadcontextregistry.ThreadContextRegistryService;

import org.osgi.service.component.annotations.Component;

/**
 * Declarative services component that ends the current thread's {@link ThreadContext}.
 */
@Component
public class ThreadContextRegistryComponent implements ThreadContextRegistryService {

	@Override
	public void dispose() {
		ThreadContext.currentThreadContext().dispose();
	}
}
