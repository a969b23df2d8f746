/*
 * Lets an object add its own rows to an inspector layout.
 */
package com.t4l.awt;

/** Something that adds its own rows to an inspector, such as a sheet header. */
public interface InspectorComponent {
	void populate(InspectorGridBagLayout layout);
}
