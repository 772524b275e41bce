// Stand-in for Gyrex (API): a runtime context, written from its callers in this project.
package org.eclipse.gyrex.context;

public interface IRuntimeContext {

	<T> T get(Class<T> type);

	IModifiableRuntimeContext createWorkingCopy();
}
