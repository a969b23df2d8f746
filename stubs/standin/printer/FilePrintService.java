/* A plain stand-in for a device these machines lack (a printer): a javax.print service that
 * renders each printed page to a PNG file, in the folder the system property "printer.standin.dir"
 * names (default: printer-standin in the temp folder), as job<N>-page<K>.png at 72 dpi times
 * "printer.standin.scale" (default 1). */
package standin.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

/** A printer that writes each page as a PNG file. */
public class FilePrintService implements PrintService {
	static final String NAME = "PNG File Printer (stand-in)";
	private static final DocFlavor[] FLAVORS = {DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE};
	@SuppressWarnings("unchecked")
	private static final Class<? extends Attribute>[] CATEGORIES = new Class[] {Copies.class, Media.class, OrientationRequested.class, PageRanges.class, JobName.class};

	/** The folder pages are written to. */
	public static File getFolder() {
		String dir = System.getProperty("printer.standin.dir");
		return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "printer-standin");
	}

	public String getName() {
		return NAME;
	}

	public DocPrintJob createPrintJob() {
		return new FilePrintJob();
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		// attributes never change, so there is nothing to report
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		// see addPrintServiceAttributeListener
	}

	/**
	 * Only the printer name is reported, and getAttribute gives null for every other category; the
	 * JDK's own print services also report state such as PrinterIsAcceptingJobs and
	 * QueuedJobCount.
	 */
	public PrintServiceAttributeSet getAttributes() {
		HashPrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
		set.add(new PrinterName(NAME, null));
		return set;
	}

	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return category == PrinterName.class ? category.cast(new PrinterName(NAME, null)) : null;
	}

	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		for (DocFlavor f : FLAVORS) {
			if (f.equals(flavor)) return true;
		}
		return false;
	}

	public Class<?>[] getSupportedAttributeCategories() {
		return CATEGORIES.clone();
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		for (Class<?> c : CATEGORIES) {
			if (c == category) return true;
		}
		return false;
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		if (category == Copies.class) return new Copies(1);
		if (category == Media.class) return MediaSizeName.NA_LETTER;
		if (category == OrientationRequested.class) return OrientationRequested.PORTRAIT;
		if (category == PageRanges.class) return new PageRanges(1, Integer.MAX_VALUE);
		if (category == JobName.class) return new JobName("print", null);
		return null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		if (category == Copies.class) return new CopiesSupported(1, 99);
		if (category == Media.class) return new Media[] {MediaSizeName.NA_LETTER, MediaSizeName.ISO_A4};
		if (category == OrientationRequested.class) return new OrientationRequested[] {OrientationRequested.PORTRAIT, OrientationRequested.LANDSCAPE, OrientationRequested.REVERSE_LANDSCAPE};
		if (category == PageRanges.class) return new PageRanges[] {new PageRanges(1, Integer.MAX_VALUE)};
		if (category == JobName.class) return getDefaultAttributeValue(category);
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		Object supported = getSupportedAttributeValues(attrval.getCategory(), flavor, attributes);
		if (supported instanceof CopiesSupported) return ((CopiesSupported)supported).contains(((Copies)attrval).getValue());
		if (supported instanceof Object[]) {
			for (Object o : (Object[])supported) {
				if (o.equals(attrval)) return true;
			}
			return attrval instanceof PageRanges;
		}
		return supported != null;
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		if (attributes == null) return null;
		HashAttributeSet unsupported = new HashAttributeSet();
		for (Attribute a : attributes.toArray()) {
			// An attribute whose category the service does not list is never added, so a request
			// holding, say, Sides or Chromaticity still gets null; the JDK's own print services
			// count such attributes as unsupported.
			if (isAttributeCategorySupported(a.getCategory()) && !isAttributeValueSupported(a, flavor, attributes)) unsupported.add(a);
		}
		return unsupported.isEmpty() ? null : unsupported;
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FilePrintService;
	}

	@Override
	public int hashCode() {
		return NAME.hashCode();
	}

	@Override
	public String toString() {
		return NAME;
	}

	/** One job: renders every page (within the requested range) of its document to a PNG. */
	class FilePrintJob implements DocPrintJob {
		private final List<PrintJobListener> listeners = new CopyOnWriteArrayList<PrintJobListener>();
		private final HashPrintJobAttributeSet attributes = new HashPrintJobAttributeSet();

		public PrintService getPrintService() {
			return FilePrintService.this;
		}

		public PrintJobAttributeSet getAttributes() {
			return attributes;
		}

		public void addPrintJobListener(PrintJobListener l) {
			listeners.add(l);
		}

		public void removePrintJobListener(PrintJobListener l) {
			listeners.remove(l);
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener l, PrintJobAttributeSet set) {
			// job attributes are set once, before printing, so there is nothing to report
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener l) {
			// see addPrintJobAttributeListener
		}

		/**
		 * Of the request only PageRanges is used: Copies, Media, OrientationRequested and JobName
		 * are ignored, so each page is written once at the size of its own PageFormat (a default
		 * one for a plain Printable), though the service advertises 1 to 99 copies and two media
		 * sizes.
		 */
		public void print(Doc doc, PrintRequestAttributeSet request) throws PrintException {
			try {
				Object data = doc.getPrintData();
				PageRanges ranges = request == null ? null : (PageRanges)request.get(PageRanges.class);
				File folder = getFolder();
				folder.mkdirs();
				String prefix = "job"+nextJobNumber(folder)+"-page";
				double scale = Double.parseDouble(System.getProperty("printer.standin.scale", "1"));
				int written = 0;
				for (int i = 0; ; i++) {
					Printable printable;
					PageFormat pf;
					if (data instanceof Pageable) {
						Pageable pageable = (Pageable)data;
						if (pageable.getNumberOfPages() != Pageable.UNKNOWN_NUMBER_OF_PAGES && i >= pageable.getNumberOfPages()) break;
						printable = pageable.getPrintable(i);
						pf = pageable.getPageFormat(i);
					} else {
						printable = (Printable)data;
						pf = new PageFormat();
					}
					BufferedImage image = new BufferedImage((int)Math.ceil(pf.getWidth()*scale), (int)Math.ceil(pf.getHeight()*scale), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = image.createGraphics();
					g.setColor(Color.white);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					g.scale(scale, scale);
					int result = printable.print(g, pf, i);
					g.dispose();
					if (result == Printable.NO_SUCH_PAGE) break;
					if (ranges == null || ranges.contains(i+1)) {
						File part = new File(folder, prefix+(i+1)+".png.part");
						ImageIO.write(image, "png", part);
						if (!part.renameTo(new File(folder, prefix+(i+1)+".png"))) throw new IOException("Cannot write "+part);
						written++;
					}
				}
				fire(PrintJobEvent.DATA_TRANSFER_COMPLETE);
				fire(PrintJobEvent.JOB_COMPLETE);
				System.out.println("FilePrintService: "+written+" page(s) written to "+folder+" as "+prefix+"*.png");
			} catch (IOException | PrinterException | RuntimeException e) {
				fire(PrintJobEvent.JOB_FAILED);
				throw new PrintException(e);
			} finally {
				fire(PrintJobEvent.NO_MORE_EVENTS);
			}
		}

		private void fire(int reason) {
			PrintJobEvent e = new PrintJobEvent(this, reason);
			for (PrintJobListener l : listeners) {
				switch (reason) {
				case PrintJobEvent.DATA_TRANSFER_COMPLETE: l.printDataTransferCompleted(e); break;
				case PrintJobEvent.JOB_COMPLETE: l.printJobCompleted(e); break;
				case PrintJobEvent.JOB_FAILED: l.printJobFailed(e); break;
				default: l.printJobNoMoreEvents(e);
				}
			}
		}
	}

	/** One more than the highest job number among the folder's files. */
	private static synchronized int nextJobNumber(File folder) {
		int max = 0;
		String[] names = folder.list();
		for (String n : names == null ? new String[0] : names) {
			if (n.startsWith("job") && n.contains("-page")) {
				try {
					max = Math.max(max, Integer.parseInt(n.substring(3, n.indexOf("-page"))));
				} catch (NumberFormatException e) {
					// not one of ours
				}
			}
		}
		return max+1;
	}
}
