/*
 * Reads a zipped XML document from a stream and builds a DocumentNode, either a single visual
 * component or a canvas group, then keeps the first resource whose key starts with "preview" and
 * resolves to a URL. The parse path follows DocumentParser.isUsingSax(): a streamed StAX event
 * reader or a parsed XMLTag tree, with the same steps on each path. Painting, sizing and image
 * creation all work on the first visual component of that document, so they need the constructor
 * to have finished. A Swing component scales the document to its own size and can draw the preview
 * image on top of it.
 */
package com.t4l.visual;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.swing.DocumentParser;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class VisualDocumentRenderer
{
    DocumentNode doc;
    URL preview;
    
    public VisualDocumentRenderer(InputStream in,TaskDescription td) throws IOException
    {
        this(in,false,td);
    }
    
    public VisualDocumentRenderer(InputStream in,boolean loadMultiplePages,TaskDescription td) throws IOException
    {
        
        if(DocumentParser.isUsingSax())
        {
            String type;
            XMLZipSaxReader reader = new XMLZipSaxReader(in,-1,null,new String[0],null);
            reader.read();
            StaxDocumentReader docReader = reader.getDocumentReader();
            type = docReader.getDocumentType();
            
            // If the reader is not yet on an event, the type comes from the "type" attribute of
            // the first start element; a stream error here is ignored and leaves the type as it
            // was.
            if(docReader.currentEvent() == null)
            {
                try
                {
                    while(docReader.hasNext())
                    {
                        XMLEvent event = docReader.nextEvent();
                        if(event.isStartElement())
                            { type = XMLUtils.getAttribute(event,"type"); break; }
                    }
                }
                catch(XMLStreamException e0) {}
            }
            
            // Unless several pages are wanted, events are skipped until a "child" element whose
            // type is not "chapter", so the component below is built from a single page rather
            // than the chapter; any exception stops the walk where it stands.
            if(!loadMultiplePages && type.equals("chapter"))
            {
                try {
                    for(;docReader.hasNext();)
                    {
                        XMLEvent e = docReader.nextEvent();
                        if(e.isStartElement())
                        {
                            StartElement se = e.asStartElement();
                            type = XMLUtils.getAttribute(e,"type");
                            if(se.getName().getLocalPart().equals("child") && !type.equals("chapter"))
                                break;
                        }
                    }
                } catch (Exception e) {}
            }
            DocumentNodeParseContext context = new DocumentNodeParseContext(null,reader.resourceMap);
            // A null result means the current element is not a known visual component; a "chapter"
            // type is then built as a VisualCanvasGroup and any other type is rejected. Otherwise
            // only the first node of the array is kept.
            DocumentNode[] c = VisualComponent.createVisualComponent(docReader,context,false,true,td);
            if(c == null)
            {
                type = XMLUtils.getAttribute(docReader.currentEvent(),"type");
                if(type.equals("chapter"))
                    doc = new VisualCanvasGroup(docReader,context,null,false,td);
                else
                    throw new IllegalArgumentException("Successfully parsed the file, but unrecognized component type \"" + type + "\".");
            }
            else
                doc = c[0];
            
            // Keys are matched without regard to case, and the loop stops at the first URL
            // resource; if several keys match, the map's iteration order decides which one becomes
            // the preview.
            for(String s:reader.resourceMap.keySet())
            {
                if(s.toLowerCase().startsWith("preview"))
                    if (reader.resourceMap.get(s) instanceof URL)
                    {
                        preview = reader.resourceMap.get(s);
                        break;
                    }
            }
        }
        else
        {
            // The tag-tree path does the same work on an XMLTag tree; a wrapping "document" tag is
            // unwrapped first.
            XMLZipReader reader = new XMLZipReader(in,-1,null,new String[0],null);
            
            reader.read();
            
            XMLTag tag = reader.getMainTag();
            String s;
            
            if(tag.getTag("document")!=null)
                tag = tag.getTag("document");
            
            // Each chapter level is replaced by its "child" tag until a non-chapter type is
            // reached, unless several pages are wanted.
            while(tag.getTag("type").getValue().equalsIgnoreCase("chapter") && !loadMultiplePages)
                tag = tag.getTag("child");
            
            VisualComponent[] c = VisualComponent.createVisualComponent(tag,reader.resourceMap,false,td);
            if(c == null)
            {
                s = tag.getTag("type").getValue();
                if(s.equals("chapter"))
                    doc = new VisualCanvasGroup(tag,reader.resourceMap,null,false,td,null);
                else
                    throw new IllegalArgumentException("Successfully parsed the file, but unrecognized component type \"" + s + "\".");
            }
            else
                doc = c[0];
        
            Enumeration e = reader.resourceMap.keys();
            while(e.hasMoreElements()){
                s = e.nextElement().toString();
                if(s.toLowerCase().startsWith("preview"))
                    if(reader.resourceMap.get(s) instanceof URL){
                        preview = reader.resourceMap.get(s);
                        break;
                    }
            }
        }
    }
    
    /**
     * Decodes the preview resource into a new image on every call; the Swing component calls this
     * only when preview is set.
     */
    public BufferedImage createThumbnail()
    {
        return ImageUtilities.createBufferedImage(preview);
    }
    
    public Dimension getPreferredSize()
    {
        VisualComponent c = getVisualComponent();
        return new Dimension(c.getWidth(),c.getHeight());
    }
    
    public Dimension2D getPreferredSize2D()
    {
        VisualComponent c = getVisualComponent();
        Rectangle2D r = c.getBounds();
        return new MeasuredDimension2D(r.getWidth(),r.getHeight());
    }
    
    public JComponent createJComponent(boolean includeThumbnail)
    {
        return new VisualJComponent(includeThumbnail);
    }
    
    /**
     * The ratios stretch the preferred size to fill the request, so the aspect ratio is kept only
     * if the shapes match. For example, a 400x300 document drawn into 200x150 is scaled by 0.5 on
     * both axes, while 200x300 would give 0.5 and 1.0.
     */
    public BufferedImage createImage(int width,int height)
    {
        BufferedImage bi = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        
        Dimension preferredSize = getPreferredSize();
        float widthRatio = (float)width/preferredSize.width;
        float heightRatio = (float)height/preferredSize.height;
        g.scale(widthRatio,heightRatio);
        
        paint(g);
        g.dispose();
        return bi;
    }
    
    /**
     * The document is uncached before the paint and cached again after it. There is no finally, so
     * an exception thrown by paint skips doc.cache().
     */
    public void paint(Graphics2D g)
    {
        doc.uncache();
        VisualComponent c = getVisualComponent();
        c.paint(g,true);
        doc.cache();
    }
    
    /**
     * For a canvas group only the canvas at index 0 is painted and measured; any other node type
     * throws.
     */
    public VisualComponent getVisualComponent()
    {
        if(doc instanceof VisualComponent)
            return (VisualComponent)doc;
        if(doc instanceof VisualCanvasGroup)
            return ((VisualCanvasGroup)doc).getCanvas(0);
        throw new RuntimeException("Unrecognized document type: " + doc.getClass().getName());
    }
    
    public DocumentNode getDocument()
    {
        return doc;
    }
    
    /**
     * Test entry point that shows a chosen file in a window. A failed load exits with status 1,
     * and closing the window exits with status 0.
     */
    public static void main(String[] args)
    {
        JFrame frame = new JFrame("Test");
        FileDialog fd = new FileDialog(frame);
        fd.show();
        String s = fd.getFile();
        File f = new File(fd.getDirectory() + s);
        
        VisualDocumentRenderer t = null;
        try
        {
            FileInputStream in = new FileInputStream(f);
            t = new VisualDocumentRenderer(in,null);
            in.close();
        }
        catch(IOException e) { e.printStackTrace(); }
        if(t == null) System.exit(1);
        
        frame.getContentPane().add(t.createJComponent(true));
        frame.pack();
        frame.show();
        frame.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
    }
    
    /**
     * The preferred size is read once in the constructor and serves as the scale basis on every
     * paint, so a later change in the document's size does not change that basis.
     */
    class VisualJComponent extends JComponent
    {
        Dimension preferredSize;
        boolean includeThumbnail = true;
        
        public VisualJComponent(boolean includeThumbnail)
        {
            this.includeThumbnail = includeThumbnail;
            preferredSize = VisualDocumentRenderer.this.getPreferredSize();
            setPreferredSize(preferredSize);
        }
        
        public VisualJComponent()
        {
            this(false);
        }
        
        protected void paintComponent(Graphics g)
        {
            float widthRatio = (float)getWidth()/preferredSize.width;
            float heightRatio = (float)getHeight()/preferredSize.height;
            Graphics2D g2 = (Graphics2D)g;
            AffineTransform oldTransform = g2.getTransform();
            
            g2.scale(widthRatio,heightRatio);
            VisualDocumentRenderer.this.paint(g2);
            // The saved transform is restored first, so the preview is drawn unscaled at the
            // top-left corner, over the document. It is decoded again on every paint and flushed
            // afterwards.
            if(includeThumbnail && preview != null) 
            {
                BufferedImage bi = createThumbnail();
                g2.setTransform(oldTransform);
                g.drawImage(bi,0,0,null);
                bi.flush();
            }
        }
    }
}
