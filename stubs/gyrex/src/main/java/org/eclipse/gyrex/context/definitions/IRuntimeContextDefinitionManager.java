// Stand-in for Gyrex (API): keeps the context definitions.
package org.eclipse.gyrex.context.definitions;

import org.eclipse.core.runtime.IPath;

public interface IRuntimeContextDefinitionManager {

	ContextDefinition getDefinition(IPath path);

	void saveDefinition(ContextDefinition definition);
}
