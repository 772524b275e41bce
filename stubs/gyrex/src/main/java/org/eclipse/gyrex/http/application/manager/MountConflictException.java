// Stand-in for Gyrex (API): a URL that another application is mounted at.
package org.eclipse.gyrex.http.application.manager;

public class MountConflictException extends Exception {

	private static final long serialVersionUID = 1L;

	public MountConflictException(final String url) {
		super("already mounted by another application: " + url);
	}
}
