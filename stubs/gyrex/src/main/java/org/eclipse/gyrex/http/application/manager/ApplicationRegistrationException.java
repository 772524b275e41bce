// Stand-in for Gyrex (API): an application id that is already registered.
package org.eclipse.gyrex.http.application.manager;

public class ApplicationRegistrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationRegistrationException(final String applicationId) {
		super("application already registered: " + applicationId);
	}
}
