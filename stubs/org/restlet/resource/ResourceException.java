// Stand-in for Restlet's org.restlet.resource.ResourceException (thrown for an error status).
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {

	private final Status status;

	public ResourceException(Status status) {
		super(status.toString());
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}
}
