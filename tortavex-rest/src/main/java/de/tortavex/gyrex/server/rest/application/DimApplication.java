/*
 * Runs a Gyrex extensible HTTP application around each request. It sets up a fresh thread context
 * that carries the persistence config and the runtime context, then hands the request to the
 * parent class. If a handler left an HTTP request model under the "requestToSave" attribute, it
 * fills that model's response from the servlet response and posts both for asynchronous saving.
 * doInit must run first: addInjectors stores the persistence config in the context, and
 * handleRequest reads it from there.
 */
package de.tortavex.gyrex.server.rest.application;

import de.tortavex.gyrex.server.rest.application.config.ApplicationConfig;
import de.tortavex.server.application.internal.Activator;
import de.tortavex.server.common.context.ThreadContext;
import de.tortavex.server.common.emf.config.EMFPersistenceConfig;
import de.tortavex.server.common.event.service.AdaptableEvent;
import de.tortavex.server.common.log.LogHelper;
import de.tortavex.server.common.persistence.PersistenceConfig;
import de.tortavex.server.http.model.http.HttpFactory;
import de.tortavex.server.http.model.http.HttpRequest;
import de.tortavex.server.http.model.http.HttpResponse;
import de.tortavex.server.http.model.http.util.HttpModelUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gyrex.context.IModifiableRuntimeContext;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.http.application.ApplicationException;
import org.eclipse.gyrex.http.extensible.application.ExtensibleApplication;
import org.eclipse.gyrex.http.extensible.application.configurator.ExtensibleApplicationConfig;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DimApplication extends ExtensibleApplication {

  /** the logger */
  private static final Logger LOG = LoggerFactory.getLogger(DimApplication.class);

  /**
   * Creates a new application instance.
   * 
   * @param applicationId
   * @param context
   * @param configuration
   */
  protected DimApplication(final String applicationId, final IRuntimeContext context, final ExtensibleApplicationConfig configuration) {
    // addInjectors later casts getContext() to IModifiableRuntimeContext, so the application keeps
    // the working copy made here rather than the context passed in.
    super(applicationId, context.createWorkingCopy(), configuration);
  }

  /* (non-Javadoc)
   * @see org.eclipse.gyrex.http.extensible.application.ExtensibleApplication#doInit()
   */
  protected void doInit() throws IllegalStateException, Exception {
    LogHelper.logMethodEnter(LOG, "doInit");
    super.doInit();
    // Runs after the parent initialisation, so the local values are placed on the context the
    // parent has set up.
    addInjectors();
    LogHelper.logMethodExit(LOG, "doInit");
  }

  /* (non-Javadoc)
   * @see org.eclipse.gyrex.http.application.Application#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ApplicationException {

    // The value must be exactly "true" (case matters), so a value of "TRUE" falls through to
    // normal handling.
    if ((System.getProperty("test.mode") != null) && System.getProperty("test.mode").equals("true")) {
      // This path returns status 200 with no body, skipping logging, thread context setup and
      // persistence.
      if (request.getRequestURI().endsWith("/ping")) {
        response.setStatus(HttpServletResponse.SC_OK);
        return;
      }
    }

    LogHelper.logMethodEnter(LOG, "handleRequest", request, response);

    // set up a fresh thread context for this request
    ThreadContext.currentThreadContext().dispose();
    // The reference fetched after dispose is the one used for this request and disposed again at
    // the end.
    final ThreadContext currentThreadContext = ThreadContext.currentThreadContext();

    // Read from the context where addInjectors stored it; it may be null if the configuration
    // named no "EMF" persistence.
    final PersistenceConfig config = getContext().get(PersistenceConfig.class);
    // getSession() creates a session if the request has none, so every non-ping request ends up
    // with one.
    request.getSession().setAttribute(PersistenceConfig.class.getName(), config);
    // isInstance is false for null, so a missing config leaves the thread context without a
    // persistence config.
    if (EMFPersistenceConfig.class.isInstance(config)) {
      currentThreadContext.setEMFPersistenceConfig((EMFPersistenceConfig) config);
    }

    currentThreadContext.setIRuntimeContext(getContext());

    // Handlers run here and may set the "requestToSave" and "responseStream" attributes read
    // below.
    super.handleRequest(request, response);
    if (request.getAttribute("requestToSave") != null) {
      final HttpRequest emfRequest = (HttpRequest) request.getAttribute("requestToSave");
      HttpResponse emfResponse = emfRequest.getHTTPResponse();

      if (request.getUserPrincipal() != null) {
        emfRequest.setUserName(request.getUserPrincipal().getName());
      }
      // If the handler attached no response model, a new one gets a random UUID as its id.
      if (emfResponse == null) {
        emfResponse = HttpFactory.eINSTANCE.createHttpResponse();
        emfResponse.setId(UUID.randomUUID().toString());
        emfRequest.setHTTPResponse(emfResponse);
      }

      if (request.getAttribute("responseStream") != null) {
        final ByteArrayOutputStream baos = (ByteArrayOutputStream) request.getAttribute("responseStream");
        emfResponse.setBody(baos.toByteArray());
        // With no encoding on the model the response's encoding decodes the body.
        if (emfResponse.getCharacterEncoding() != null) {
          emfResponse.setDecodedBody(new String(emfResponse.getBody(), emfResponse.getCharacterEncoding()));
        } else {
          emfResponse.setDecodedBody(new String(emfResponse.getBody(), response.getCharacterEncoding()));
        }
      }
      // This runs after decoding, so the model's own encoding was used for the body before the
      // servlet response's encoding replaces it.
      emfResponse.setCharacterEncoding(response.getCharacterEncoding());
      emfResponse.setContentType(response.getContentType());
      emfResponse.setLocale(response.getLocale().toString());
      emfResponse.setStatus(response.getStatus());
      emfResponse.setTimeStamp(new Date());
      // Milliseconds between the two time stamps; a request stamped at 1000 ms and a response at
      // 1250 ms gives 250. The request model must carry a time stamp.
      emfResponse.setDuration(emfResponse.getTimeStamp().getTime() - emfRequest.getTimeStamp().getTime());
      emfResponse.setHeader(HttpModelUtil.convertHeader(response));

      // The payload's first element is an array holding the response and then the request; the
      // second element is null.
      final AdaptableEvent event = new AdaptableEvent("de/tortavex/emf/async/save", new Object[] { new EObject[] { emfResponse, emfRequest }, null });
      // The cast requires the config to be an EMFPersistenceConfig or null. The event service is
      // an optional, dynamic reference in Activator, so it must be bound here.
      Activator.getEventService().asyncPostEvent(event.getEvent(), (EMFPersistenceConfig) config, getContext());
    }

    currentThreadContext.dispose();
    LogHelper.logMethodExit(LOG, "handleRequest");
  }

  /* (non-Javadoc)
   * @see org.eclipse.gyrex.http.extensible.application.ExtensibleApplication#handleSecurity(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  @Override
  protected boolean handleSecurity(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    LogHelper.logMethodEnter(LOG, "handleSecurity", request, response);
    // The parent decides the result; the code below only logs it.
    final boolean result = super.handleSecurity(request, response);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Login attempt for the following RequestHeaders and the result {}", result);
      // Headers are only walked when debug logging is on, so normal runs pay no cost.
      for (final Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
        final String headerName = headerNames.nextElement();
        // credentials and session cookies are not written to the log
        final String value = "Authorization".equalsIgnoreCase(headerName) || "Cookie".equalsIgnoreCase(headerName) ? "***" : request.getHeader(headerName);
        LOG.debug("Header [{}]  [{}]", headerName, value);
      }
    }
    LogHelper.logMethodExit(LOG, "handleSecurity", result);
    return result;
  }

  /**
   * add the objects for the injectors
   */
  private void addInjectors() {
    // The cast holds because the constructor passed a working copy of the context.
    final IModifiableRuntimeContext ctx = (IModifiableRuntimeContext) getContext();
    // The persistence config comes from ApplicationConfig.updateConfig and is null unless
    // "persistence.name" was "EMF".
    ctx.setLocal(PersistenceConfig.class, ((ApplicationConfig) configuration).getPersistenceConfig());
    // make the bundle context and the runtime context available in the context
    ctx.setLocal(BundleContext.class, configuration.getBundle().getBundleContext());
    // The context registers itself, so lookups of IRuntimeContext get this application's working
    // copy.
    ctx.setLocal(IRuntimeContext.class, ctx);
  }

}
