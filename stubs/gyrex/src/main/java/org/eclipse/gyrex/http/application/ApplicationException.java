// Stand-in for Gyrex (API): a failure while an application handles a request.
package org.eclipse.gyrex.http.application;

public class ApplicationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApplicationException(final Throwable cause) {
		super(cause);
	}
}
