// Stand-in for Gyrex (API): the definition of a context at a path.
package org.eclipse.gyrex.context.definitions;

import org.eclipse.core.runtime.IPath;

public class ContextDefinition {

	private final IPath path;
	private String name;

	public ContextDefinition(final IPath path) {
		this.path = path;
	}

	public IPath getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}
}
