package de.tortavex.server.common.context;

import de.tortavex.server.common.emf.config.EMFPersistenceConfig;

import org.eclipse.gyrex.context.IRuntimeContext;

/**
 * The context of the request a thread works on: one per thread, made by the first
 * {@link #currentThreadContext()} on that thread and ended by {@link #dispose()}.
 */
public class ThreadContext {

  private static final ThreadLocal<ThreadContext> CURRENT = new ThreadLocal<ThreadContext>();

  private EMFPersistenceConfig emfPersistenceConfig;

  private IRuntimeContext runtimeContext;

  /**
   * Returns the context of the current thread, made when the thread has none.
   * 
   * @return the current thread's context
   */
  public static ThreadContext currentThreadContext() {
    ThreadContext context = CURRENT.get();
    if (context == null) {
      context = new ThreadContext();
      CURRENT.set(context);
    }
    return context;
  }

  /**
   * Ends this context, so the next {@link #currentThreadContext()} on its thread gives a fresh one.
   */
  public void dispose() {
    if (CURRENT.get() == this) {
      CURRENT.remove();
    }
    emfPersistenceConfig = null;
    runtimeContext = null;
  }

  public EMFPersistenceConfig getEMFPersistenceConfig() {
    return emfPersistenceConfig;
  }

  public void setEMFPersistenceConfig(final EMFPersistenceConfig emfPersistenceConfig) {
    this.emfPersistenceConfig = emfPersistenceConfig;
  }

  public IRuntimeContext getIRuntimeContext() {
    return runtimeContext;
  }

  public void setIRuntimeContext(final IRuntimeContext runtimeContext) {
    this.runtimeContext = runtimeContext;
  }
}
