/*
 * A visual member backed by AWT heavyweight components, fetched per window and disposed singly or
 * all together.
 */
package com.t4l.visual;

import java.awt.Component;
import java.awt.Window;

public abstract class HeavyweightVisualMember extends VisualMember
{
	public abstract Component getHeavyweightComponent(boolean reparentIfNeeded, Window source);

	public abstract void disposeHeavyweightComponent(Window old);

	public abstract void disposeAllHeavyweightComponents();
}
