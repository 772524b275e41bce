// Stand-in for Gyrex (API): gives the context of a defined path.
package org.eclipse.gyrex.context.registry;

import org.eclipse.core.runtime.IPath;
import org.eclipse.gyrex.context.IRuntimeContext;

public interface IRuntimeContextRegistry {

	/** @return the context of a defined path, or null when the path has no definition */
	IRuntimeContext get(IPath path);
}
