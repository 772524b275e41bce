/*
 * Drives DimApplication the way the server does, through DimApplicationComponent activation,
 * createApplication and initialize, against Mockito mocks of the bundle, the servlet request and
 * the response. Request attributes are backed by a real map, so a mocked extension servlet can
 * leave a request model and a response stream that handleRequest reads after dispatch. The event
 * service is bound statically through Activator and cleared after each test, and captured
 * asyncPostEvent arguments expose the completed models. Further tests cover the configuration
 * keys, the context locals set in doInit, the ping shortcut, the per-request thread context and
 * the masking of credential headers in the debug log.
 */
package de.tortavex.gyrex.server.rest.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.tortavex.gyrex.server.rest.application.config.ApplicationConfig;
import de.tortavex.server.application.internal.Activator;
import de.tortavex.server.common.context.ThreadContext;
import de.tortavex.server.common.emf.config.EMFPersistenceConfig;
import de.tortavex.server.common.event.service.AdaptableEvent;
import de.tortavex.server.common.event.service.EventService;
import de.tortavex.server.common.persistence.PersistenceConfig;
import de.tortavex.server.http.model.http.HttpFactory;
import de.tortavex.server.http.model.http.HttpRequest;
import de.tortavex.server.http.model.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gyrex.context.IRuntimeContext;
import org.eclipse.gyrex.context.internal.RuntimeContext;
import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;

public class DimApplicationTest {

  static {
    // Turns on debug level for DimApplication's logger in the slf4j simple logger, so the entry,
    // exit and header lines are written; securityLogHidesCredentials reads them from System.err,
    // where that logger writes by default.
    System.setProperty("org.slf4j.simpleLogger.log." + DimApplication.class.getName(), "debug");
  }

  private final BundleContext bundleContext = mock(BundleContext.class);
  /**
   * Backs the request's attribute stubs, so a value the extension sets is returned by getAttribute
   * in handleRequest; values persist across requests within a test until cleared.
   */
  private final Map<String, Object> attributes = new HashMap<String, Object>();
  private final HttpServletRequest request = mock(HttpServletRequest.class);
  private final HttpServletResponse response = mock(HttpServletResponse.class);
  private final EventService eventService = mock(EventService.class);

  @After
  public void tearDown() {
    // Both clean-ups undo state shared by the whole JVM, the system property and Activator's
    // static event service, which would otherwise carry over into later tests.
    System.clearProperty("test.mode");
    // unbindEventService clears the field whatever instance is passed, so this also clears the
    // second service bound in saveKeepsAnAttachedResponseModel.
    new Activator().unbindEventService(eventService);
  }

  /** Starts the application as the server does: component activation, creation, initialisation. */
  private DimApplication start(final Servlet extension) throws Exception {
    final Bundle bundle = mock(Bundle.class);
    when(bundleContext.getBundle()).thenReturn(bundle);
    when(bundle.getBundleContext()).thenReturn(bundleContext);
    // Only with an extension are the service lookups stubbed, so the application finds that
    // servlet under alias / for application id rest; without one, the lookup gets the mock's
    // default empty result.
    if (extension != null) {
      @SuppressWarnings("unchecked")
      final ServiceReference<Servlet> reference = mock(ServiceReference.class);
      when(reference.getProperty("alias")).thenReturn("/");
      when(bundleContext.getServiceReferences(Servlet.class, "(application.id=rest)")).thenReturn(Collections.singletonList(reference));
      when(bundleContext.getService(reference)).thenReturn(extension);
    }
    final DimApplicationComponent component = new DimApplicationComponent();
    final Map<String, Object> properties = new HashMap<String, Object>();
    // persistence.name EMF makes the configuration yield an EMFPersistenceConfig, which
    // doInitSetsTheLocals and the thread-context test check.
    properties.put("persistence.name", "EMF");
    component.activate(bundleContext, properties);
    final DimApplication application = (DimApplication) component.createApplication("rest", new RuntimeContext());
    // doInitSetsTheLocals relies on initialize running doInit, which puts the locals into the
    // application's context.
    application.initialize();

    when(request.getRequestURI()).thenReturn("/rest/save");
    when(request.getPathInfo()).thenReturn("/save");
    // The same session mock is returned on every call, so the thread-context test can verify the
    // attribute set on it.
    when(request.getSession()).thenReturn(mock(HttpSession.class));
    // The lower-case authorization name checks that the masking in handleSecurity ignores case.
    when(request.getHeaderNames()).thenReturn(Collections.enumeration(List.of("Accept", "authorization", "Cookie")));
    // Every header value is "value of" followed by its name, so a leaked Cookie value would show
    // up as "value of Cookie".
    when(request.getHeader(anyString())).thenAnswer(i -> "value of " + i.getArgument(0));
    doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(request).setAttribute(anyString(), any());
    when(request.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
    when(response.getCharacterEncoding()).thenReturn("UTF-8");
    when(response.getContentType()).thenReturn("text/plain");
    // Locale.GERMANY turns into the saved locale string de_DE.
    when(response.getLocale()).thenReturn(Locale.GERMANY);
    when(response.getStatus()).thenReturn(201);
    // One header with one value gives the model header text X-Id: 7 followed by a newline.
    when(response.getHeaderNames()).thenReturn(List.of("X-Id"));
    when(response.getHeaders("X-Id")).thenReturn(List.of("7"));
    return application;
  }

  /** An extension that leaves a request model, with the given response model and response body. */
  private Servlet saving(final HttpResponse attached, final String body) {
    final Servlet extension = mock(Servlet.class);
    // service declares checked exceptions, so stubbing it needs this try; a failure there becomes
    // an AssertionError.
    try {
      doAnswer(i -> {
        final HttpRequest model = HttpFactory.eINSTANCE.createHttpRequest();
        // Stamping the request model 250 ms in the past makes the saved duration at least 250
        // however fast the request runs.
        model.setTimeStamp(new Date(System.currentTimeMillis() - 250));
        model.setHTTPResponse(attached);
        request.setAttribute("requestToSave", model);
        if (body != null) {
          final ByteArrayOutputStream stream = new ByteArrayOutputStream();
          // ISO-8859-1 turns h and é into two bytes, 0x68 and 0xE9; 0xE9 alone does not decode as
          // é in UTF-8, so the decoded body shows which encoding was used.
          stream.write(body.getBytes(StandardCharsets.ISO_8859_1));
          request.setAttribute("responseStream", stream);
        }
        return null;
      }).when(extension).service(any(), any());
    } catch (final Exception e) {
      throw new AssertionError(e);
    }
    return extension;
  }

  private Event postedEvent() {
    final ArgumentCaptor<Event> event = ArgumentCaptor.forClass(Event.class);
    // verify without a mode expects exactly one call, so this fails when the event was posted
    // twice or not at all.
    verify(eventService).asyncPostEvent(event.capture(), any(), any());
    return event.getValue();
  }

  @Test
  public void configurationKeys() {
    final ApplicationConfig config = new ApplicationConfig();
    // The test expects TRUE in capitals to count as transactional, and persistence.name EMF to
    // give an EMFPersistenceConfig.
    config.updateConfig(Map.of(ApplicationConfig.CONFIG_TRANSACTION_MANAGED, "TRUE", "persistence.name", "EMF"));
    assertTrue(config.isTransactional());
    assertTrue(config.getPersistenceConfig() instanceof EMFPersistenceConfig);

    config.updateConfig(Map.of("other", "x"));
    assertTrue("absent keys keep their values", config.isTransactional());
    assertNotNull(config.getPersistenceConfig());

    // yes is expected not to count as true, and a persistence name other than EMF, here JPA, to
    // leave no persistence config.
    config.updateConfig(Map.of(ApplicationConfig.CONFIG_TRANSACTION_MANAGED, "yes", "persistence.name", "JPA"));
    assertFalse(config.isTransactional());
    assertNull(config.getPersistenceConfig());
  }

  @Test
  public void doInitSetsTheLocals() throws Exception {
    final IRuntimeContext context = start(null).getContext();
    assertTrue(context.get(PersistenceConfig.class) instanceof EMFPersistenceConfig);
    // assertSame checks for the very bundle context the mocked bundle hands back, not just any
    // BundleContext.
    assertSame(bundleContext, context.get(BundleContext.class));
    assertSame(context, context.get(IRuntimeContext.class));
  }

  @Test
  public void pingAnswersOnlyInExactTestMode() throws Exception {
    final DimApplication application = start(null);
    // The URI ends in /ping, which only the shortcut answers.
    when(request.getRequestURI()).thenReturn("/rest/ping");
    System.setProperty("test.mode", "true");
    application.handleRequest(request, response);
    verify(response).setStatus(HttpServletResponse.SC_OK);
    // No session was asked for, which shows the shortcut returned before the thread context and
    // persistence setup.
    verify(request, never()).getSession();

    // TRUE differs from true in case, so the shortcut is skipped and the request goes through full
    // handling; with no extension registered the test expects a 404.
    System.setProperty("test.mode", "TRUE");
    application.handleRequest(request, response);
    verify(response).sendError(HttpServletResponse.SC_NOT_FOUND);
  }

  @Test
  public void requestRunsInAFreshThreadContext() throws Exception {
    // Obtained on the test thread before the request, so the first dispose in handleRequest ends
    // this very context.
    final ThreadContext before = ThreadContext.currentThreadContext();
    final ThreadContext[] during = new ThreadContext[1];
    final Servlet extension = mock(Servlet.class);
    // The extension runs between the setup and the final dispose, so it sees the config and
    // runtime context that handleRequest put into the fresh context.
    doAnswer(i -> {
      during[0] = ThreadContext.currentThreadContext();
      assertTrue(during[0].getEMFPersistenceConfig() instanceof EMFPersistenceConfig);
      assertNotNull(during[0].getIRuntimeContext().get(BundleContext.class));
      return null;
    }).when(extension).service(request, response);
    final DimApplication application = start(extension);
    application.handleRequest(request, response);

    verify(extension).service(request, response);
    // during differs from before because of the dispose at the start of handleRequest, and from
    // the context after the request because of the dispose at the end.
    assertNotSame(before, during[0]);
    assertNotSame(during[0], ThreadContext.currentThreadContext());
    // The session mock is the one stubbed in start, so this checks that handleRequest stored the
    // EMF config on the session under PersistenceConfig's class name.
    verify(request.getSession()).setAttribute(eq(PersistenceConfig.class.getName()), any(EMFPersistenceConfig.class));
  }

  @Test
  public void saveCompletesTheResponseModelAndPostsAnEvent() throws Exception {
    // Binding through a new Activator sets the static field that DimApplication reads through
    // Activator.getEventService.
    new Activator().bindEventService(eventService);
    final DimApplication application = start(saving(null, "h\u00e9"));
    // Stubbed after start, this replaces UTF-8; the new response model has no encoding, so the
    // body is decoded with ISO-8859-1 and gives back é.
    when(response.getCharacterEncoding()).thenReturn("ISO-8859-1");
    application.handleRequest(request, response);

    final ArgumentCaptor<Event> posted = ArgumentCaptor.forClass(Event.class);
    final ArgumentCaptor<IRuntimeContext> context = ArgumentCaptor.forClass(IRuntimeContext.class);
    final ArgumentCaptor<EMFPersistenceConfig> config = ArgumentCaptor.forClass(EMFPersistenceConfig.class);
    // Capturing all three arguments shows that the config and the application's context travel
    // next to the event rather than inside it.
    verify(eventService).asyncPostEvent(posted.capture(), config.capture(), context.capture());
    assertNotNull(config.getValue());
    assertNotNull(context.getValue().get(BundleContext.class));
    final Event event = posted.getValue();
    assertEquals("de/tortavex/emf/async/save", event.getTopic());
    final Object[] payload = (Object[]) event.getProperty(AdaptableEvent.PAYLOAD);
    // Payload element 0 holds the models, response first and request second; element 1 is null.
    final EObject[] models = (EObject[]) payload[0];
    assertNull(payload[1]);
    final HttpResponse saved = (HttpResponse) models[0];
    // The new response model was attached to the request model, so both entries point at the same
    // object.
    assertSame(saved, ((HttpRequest) models[1]).getHTTPResponse());
    assertNotNull(saved.getId());
    assertArrayEquals("h\u00e9".getBytes(StandardCharsets.ISO_8859_1), saved.getBody());
    assertEquals("decoded with the response's encoding", "h\u00e9", saved.getDecodedBody());
    assertEquals("ISO-8859-1", saved.getCharacterEncoding());
    assertEquals("text/plain", saved.getContentType());
    assertEquals("de_DE", saved.getLocale());
    assertEquals(201, saved.getStatus());
    // Only a lower bound is checked, since the real clock adds time between the two stamps.
    assertTrue(saved.getDuration() >= 250);
    assertEquals("X-Id: 7\n", saved.getHeader());
  }

  @Test
  public void saveKeepsAnAttachedResponseModel() throws Exception {
    new Activator().bindEventService(eventService);
    final HttpResponse attached = HttpFactory.eINSTANCE.createHttpResponse();
    attached.setId("given");
    // The model's ISO-8859-1 takes precedence over the response's UTF-8 for decoding, which is why
    // the decoded body comes back as é.
    attached.setCharacterEncoding("ISO-8859-1");
    start(saving(attached, "h\u00e9")).handleRequest(request, response);
    // An attached model keeps its id; a random one is made only when none is attached.
    assertEquals("given", attached.getId());
    assertEquals("decoded with the model's encoding", "h\u00e9", attached.getDecodedBody());
    assertSame(attached, ((EObject[]) ((Object[]) postedEvent().getProperty(AdaptableEvent.PAYLOAD))[0])[0]);

    // Clears the first request's attributes, so the second request sees only what its own
    // extension sets.
    attributes.clear();
    final EventService second = mock(EventService.class);
    // Rebinding replaces the static field, so the second post goes to this fresh mock and is
    // counted apart from the first.
    new Activator().bindEventService(second);
    final HttpResponse withoutBody = HttpFactory.eINSTANCE.createHttpResponse();
    // No body is given, so no responseStream attribute is set and the body stays null, while the
    // status and the other response fields are still filled.
    start(saving(withoutBody, null)).handleRequest(request, response);
    verify(second).asyncPostEvent(any(), any(), any());
    assertNull(withoutBody.getBody());
    assertEquals(201, withoutBody.getStatus());
  }

  @Test
  public void securityLogHidesCredentials() throws Exception {
    final DimApplication application = start(null);
    final PrintStream err = System.err;
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Redirects System.err to a buffer to catch the simple logger's debug lines; the finally
    // restores it even when the assertion fails.
    System.setErr(new PrintStream(log, true));
    try {
      // handleSecurity is protected, and the test can call it because it shares the application's
      // package; with these mocks the result is expected to be true.
      assertTrue(application.handleSecurity(request, response));
    } finally {
      System.setErr(err);
    }
    final String text = log.toString();
    assertTrue(text, text.contains("Header [Accept]  [value of Accept]"));
    // The lower-case authorization header is masked as well, since the check ignores case, while
    // its name is still logged.
    assertTrue(text, text.contains("Header [authorization]  [***]"));
    assertTrue(text, text.contains("Header [Cookie]  [***]"));
    // Checks that the value itself never reaches the log, not only that a masked line exists.
    assertFalse(text, text.contains("value of Cookie"));
  }
}
