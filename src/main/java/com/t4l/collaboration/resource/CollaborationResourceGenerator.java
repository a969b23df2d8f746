/*
 * Declares one callback that produces a published resource on demand and may throw any exception.
 */
package com.t4l.collaboration.resource;

import java.io.Serializable;

/** Makes a resource a group publishes, when another member asks for it. */
public interface CollaborationResourceGenerator {
	public Serializable getResource() throws Exception;
}
