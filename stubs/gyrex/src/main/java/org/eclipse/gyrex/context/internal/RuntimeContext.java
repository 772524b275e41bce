// Stand-in for Gyrex (runtime): a context that holds locals by type.
package org.eclipse.gyrex.context.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.gyrex.context.IModifiableRuntimeContext;

public class RuntimeContext implements IModifiableRuntimeContext {

	private final Map<Class<?>, Object> locals;

	public RuntimeContext() {
		this(new HashMap<>());
	}

	private RuntimeContext(final Map<Class<?>, Object> locals) {
		this.locals = Collections.synchronizedMap(locals);
	}

	@Override
	public <T> T get(final Class<T> type) {
		return type.cast(locals.get(type));
	}

	@Override
	public <T> void setLocal(final Class<T> type, final T value) {
		locals.put(type, value);
	}

	@Override
	public IModifiableRuntimeContext createWorkingCopy() {
		synchronized (locals) {
			return new RuntimeContext(new HashMap<>(locals));
		}
	}
}
