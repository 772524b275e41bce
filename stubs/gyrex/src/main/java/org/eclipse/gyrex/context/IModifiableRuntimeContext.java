// Stand-in for Gyrex (API): a runtime context whose locals can be set.
package org.eclipse.gyrex.context;

public interface IModifiableRuntimeContext extends IRuntimeContext {

	<T> void setLocal(Class<T> type, T value);
}
