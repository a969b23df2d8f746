/* A plain stand-in for a device these machines lack (a printer): registered as a javax.print
 * service provider, it offers one print service, which java.awt.print's PrinterJob picks as it
 * would a real printer when the platform has none. See FilePrintService. */
package standin.printer;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/** Offers the one FilePrintService. */
public class FilePrintServiceLookup extends PrintServiceLookup {
	private static final PrintService SERVICE = new FilePrintService();

	@Override
	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		if (flavor != null && !SERVICE.isDocFlavorSupported(flavor)) return new PrintService[0];
		// Attributes of categories the service does not list never exclude it here, since
		// getUnsupportedAttributes passes them over.
		if (attributes != null && SERVICE.getUnsupportedAttributes(flavor, attributes) != null) return new PrintService[0];
		return new PrintService[] {SERVICE};
	}

	@Override
	public PrintService[] getPrintServices() {
		return new PrintService[] {SERVICE};
	}

	@Override
	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	@Override
	public PrintService getDefaultPrintService() {
		return SERVICE;
	}
}
