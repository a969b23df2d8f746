/*
 * A transformable group that passes a fill change on to each child that implements Fillable, then
 * invalidates itself once in the renderer. Reading the fill returns the paint of the last Fillable
 * child.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.net.URL;
import java.util.Map;

class VisualFillableGroup extends VisualTransformableGroup implements HasMultipleFills
{
    public static final long serialVersionUID = -345122L;
    
    protected VisualFillableGroup(Object[] obj,StaxDocumentReader docReader, DocumentAttributes groupProperties,DocumentNodeParseContext context)
    {
        super(obj,docReader,groupProperties,context);
    }

    protected VisualFillableGroup(Object[] obj,XMLTag tag,Map<String,URL> r)
    {
        super(obj,tag,r);
    }

    protected VisualFillableGroup(VisualGroup g)
    {
        super(g);
    }
    
    protected VisualFillableGroup(VisualFillableGroup g)
    {
        super(g);
    }

    protected VisualFillableGroup()
    {
        super();
    }
    
    public DocumentNode cloneNode() { return new VisualFillableGroup(this); }
    
    /**
     * Children that are not Fillable are skipped. The renderer is invalidated once for the whole
     * group, after all children have changed.
     */
    public void setFill(Paint p)
    {
        for(int a=0; a<getChildCount(); a++)
        {
            VisualMember m = (VisualMember)getChildAt(a);
            if(m instanceof Fillable)
                ((Fillable)m).setFill(p);
        }
        getRenderer().invalidate(this,null);
    }
    
    /**
     * The search runs from the last child backwards, so the last Fillable child's paint wins; null
     * means no child is Fillable.
     */
    public Paint getFill() 
    {
        for(int a=getChildCount()-1; a>=0; a--)
        {
            VisualMember m = (VisualMember)getChildAt(a);
            if(m instanceof Fillable)
                return ((Fillable)m).getFill();
        }
        return null;
    }
}
