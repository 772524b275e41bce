// Stand-in for Gyrex (runtime): the context definition manager, which is also the context registry.
package org.eclipse.gyrex.context.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.definitions.ContextDefinition;
import org.eclipse.gyrex.context.definitions.IRuntimeContextDefinitionManager;
import org.eclipse.gyrex.context.registry.IRuntimeContextRegistry;

public class ContextManager implements IRuntimeContextDefinitionManager, IRuntimeContextRegistry {

	private final Map<IPath, ContextDefinition> definitions = new ConcurrentHashMap<>();
	private final Map<IPath, IRuntimeContext> contexts = new ConcurrentHashMap<>();

	@Override
	public ContextDefinition getDefinition(final IPath path) {
		return definitions.get(path);
	}

	@Override
	public void saveDefinition(final ContextDefinition definition) {
		definitions.put(definition.getPath(), definition);
	}

	@Override
	public IRuntimeContext get(final IPath path) {
		return definitions.containsKey(path) ? contexts.computeIfAbsent(path, p -> new RuntimeContext()) : null;
	}
}
