/*
 * Sends a request's content stream to a printer through Java Print Service. submitRequest finds
 * the print service with getPrintService, builds a DocFlavor and an attribute set from the
 * request's properties, prints, and then stores the DocPrintJob on the request under PRINTER_JOB.
 * cancelRequest reads that property back, so it can act only after a submit has stored the job.
 * Later status changes arrive through the request's own job listener, while updateRequestStatus
 * only logs. getSupportedOutputFormats uses the same printer lookup to report MIME types.
 */
package oracle.xdo.delivery.printer;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.print.CancelablePrintJob;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.Sides;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestCanceller;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * Represents a delivery request handler that delivers content to a printer.
 */
public class PrinterDeliveryRequestHandler
	implements DeliveryRequestHandler,
		PrinterPropertyDefinitions,
		DeliveryRequestCanceller
{
	public void submitRequest(DeliveryRequest pRequest)
		throws DeliveryException
	{
		DeliveryUtil.log(this, "submitRequest(): Called", 1, pRequest.getProperties());

		// Any request not made by PrinterDeliveryRequestFactory fails here with
		// ClassCastException.
		PrinterDeliveryRequest request = (PrinterDeliveryRequest)pRequest;
		PrintService printer = null;

		// Update status first.
		request.setStatus(15);

		printer = getPrintService(request);

		// The lookup returns null when the named printer is absent or no default printer exists;
		// status and message are set before throwing so the caller can read the reason.
		if (printer == null) {
			request.setStatus(19);
			request.setStatusMessage("Failed : Printer not found.");

			throw new DeliveryException("Printer not found");
		}

		// The filter's output type takes priority over CONTENT_TYPE, and octet-stream is the
		// fallback; e.g. CONTENT_TYPE "application/pdf" with no filter property gives an
		// application/pdf flavor.
		String contType = "application/octet-stream";

		if (request.getProperty(
								"FILTER_OUTPUT_CONTENT_TYPE:String") != null) {
			contType =
				request.getStringProperty("FILTER_OUTPUT_CONTENT_TYPE:String");
		} else if (request.getProperty(PRINTER_CONTENT_TYPE) != null) {
			contType = request.getStringProperty(PRINTER_CONTENT_TYPE);
		}

		DeliveryUtil.log(this, "submitRequest(): Content type=" + contType, 1, request.getProperties());

		// The DocFlavor constructor throws IllegalArgumentException for a MIME type it cannot
		// parse, and that is not caught here.
		DocFlavor flavor = new DocFlavor(contType, "java.io.InputStream");

		DeliveryUtil.log(this, "submitRequest(): Doc flavor=" + flavor, 1, request.getProperties());

		PrintRequestAttributeSet rset =
			new HashPrintRequestAttributeSet();

		// Each print attribute is optional, and a bad value is logged and dropped, so printing
		// still goes ahead; a count below 1 makes the Copies constructor throw, which lands in
		// this catch.
		if (request.getProperty(PRINTER_COPIES) != null){
			try {
				rset.add(new Copies(request.getIntegerProperty(PRINTER_COPIES, 1)));
			} catch (Exception e) {
				DeliveryUtil.log(this, e, 5, request.getProperties());
			}
		}

		// Matching is case-sensitive, and only the seven paper sizes add an attribute; tray names
		// or unknown strings leave the printer's default media.
		if (request.getProperty(PRINTER_MEDIA) != null){
			String media = request.getStringProperty(PRINTER_MEDIA);
			try {
				if (media.equals(PRINTER_MEDIA_A3)) {
					rset.add(MediaSizeName.ISO_A3);
				} else if (media.equals(PRINTER_MEDIA_A4)) {
					rset.add(MediaSizeName.ISO_A4);
				} else if (media.equals(PRINTER_MEDIA_A5)) {
					rset.add(MediaSizeName.ISO_A5);
				} else if (media.equals(PRINTER_MEDIA_B4)) {
					rset.add(MediaSizeName.ISO_B4);
				} else if (media.equals(PRINTER_MEDIA_B5)) {
					rset.add(MediaSizeName.ISO_B5);
				} else if (media.equals(PRINTER_MEDIA_LEGAL)) {
					rset.add(MediaSizeName.NA_LEGAL);
				} else if (media.equals(PRINTER_MEDIA_LETTER)) {
					rset.add(MediaSizeName.NA_LETTER);
				}
			}
			catch (Exception e) {
				DeliveryUtil.log(this, e, 5, request.getProperties());
			}
		}

		// Only 3 and 4 map to an attribute; any other result leaves the orientation unset.
		if (request.getProperty(PRINTER_ORIENTATIONS) != null){
			int orientation = DeliveryUtil.getPrinterOrientation(request, PRINTER_ORIENTATIONS);
			try {
				switch (orientation) {
				case 3:// orientation_requested-(enum)  portrait(3)
					rset.add(OrientationRequested.PORTRAIT);
					break;
				case 4:// orientation_requested-(enum)  landscape(4)
					rset.add(OrientationRequested.LANDSCAPE);
					break;
				}
			} catch (Exception e) {
				DeliveryUtil.log(this, e, 5, request.getProperties());
			}
		}

		// PageRanges parses text such as "1-3,5"; an empty or malformed string throws, so the
		// whole range setting is skipped.
		if (request.getProperty(PRINTER_PAGE_RANGES) != null){
			try {
				rset.add(new PageRanges(request.getStringProperty(PRINTER_PAGE_RANGES)));
			} catch (Exception e) {
				DeliveryUtil.log(this, e, 5, request.getProperties());
			}
		}
		// Long edge maps to DUPLEX and short edge to TUMBLE; PRINTER_SIDES_DUPLEX and
		// PRINTER_SIDES_TUMBLE hold the same strings, so they match these branches too.
		if (request.getProperty(PRINTER_SIDES) != null){
			String sides = request.getStringProperty(
				PRINTER_SIDES);
			try {
				if (sides.equals(PRINTER_SIDES_ONE_SIDED)) {
					rset.add(Sides.ONE_SIDED);
				} else if (sides.equals(PRINTER_SIDES_TWO_SIDED_LONG_EDGE)) {
					rset.add(Sides.DUPLEX);
				} else if (sides.equals(PRINTER_SIDES_TWO_SIDED_SHORT_EDGE)) {
					rset.add(Sides.TUMBLE);
				}
			} catch (Exception e) {
				DeliveryUtil.log(this, e, 5, request.getProperties());
			}
		}
		InputStream in =
			(InputStream)request.getProperty("CONTENT:InputStream");

		// SimpleDoc throws IllegalArgumentException if the stream is null or not an InputStream,
		// and that propagates to the caller.
		Doc doc = new SimpleDoc(in, flavor, null);

		DocPrintJob job = printer.createPrintJob();

		// The listener is registered before print so that events raised during printing update the
		// request.
		job.addPrintJobListener(request.getPrintJobListner());
		try {
			job.print(doc, rset);
		} catch (PrintException e) {
			request.setStatus(19);
			request.setStatusMessage("Failed : Internal error : " + e.getMessage());

			throw new DeliveryException(e);
		}

		// Stored only after print returns without error; cancelRequest depends on this key.
		request.addProperty(PRINTER_JOB, job);

		DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()", 1, pRequest.getProperties());
	}

	/**
	 * Only logs, because job status reaches the request through the listener that submitRequest
	 * attached.
	 */
	public void updateRequestStatus(DeliveryRequest pRequest)
		throws DeliveryException
	{
		PrinterDeliveryRequest request = (PrinterDeliveryRequest)pRequest;

		DeliveryUtil.log(this, "updateRequestStatus(): Called", 1, request.getProperties());

		DeliveryUtil.log(this, "updateRequestStatus() : Exiting updateRequestStatus()", 1, request.getProperties());
	}

	public void cancelRequest(DeliveryRequest pRequest)
		throws DeliveryException
	{
		PrinterDeliveryRequest request = (PrinterDeliveryRequest)pRequest;

		DeliveryUtil.log(this, "cancelRequest(): Called", 1, request.getProperties());

		// The stored job is cast to CancelablePrintJob, so cancellation works only for services
		// whose jobs implement that interface.
		CancelablePrintJob job =
		(CancelablePrintJob)request.getProperty(PRINTER_JOB);

		// A null job means submitRequest never reached the point of storing one, so there is
		// nothing to cancel.
		if (job != null) {
			try {
				job.cancel();
			} catch (PrintException pe) {
				throw new DeliveryException(pe);
			}
		} else {
			DeliveryUtil.log(this, "cancelRequest() : Job not submitted", 1, request.getProperties());
		}

		DeliveryUtil.log(this, "cancelRequest() : Exiting cancelRequest()", 1, request.getProperties());
	}

	public String[] getSupportedOutputFormats(DeliveryRequest pRequest)
		throws DeliveryException
	{
		DeliveryUtil.log(this, "getSupportedOutputFormats(): Called", 1, pRequest.getProperties());

		PrintService printer = getPrintService(pRequest);

		if (printer != null) {
			DocFlavor[] flavors = printer.getSupportedDocFlavors();
			// A set merges flavors that share a MIME type but differ in representation class, e.g.
			// PDF as a stream and as a byte array give one entry; HashSet gives no particular
			// order.
			Set formats = new HashSet();

			for (int i = 0; i < flavors.length; i++) {
				formats.add(flavors[i].getMimeType());
			}
			DeliveryUtil.log(this, "getSupportedOutputFormats() : Exiting getSupportedOutputFormats()", 1, pRequest.getProperties());

			return (String[])formats.toArray(new String[formats.size()]);
		}

		// Returned when no printer could be resolved.
		return new String[] {};
	}

	/**
	 * A non-empty HOST value is looked up by exact PrinterName; a null or empty value uses the
	 * default service; null is returned when nothing is found.
	 */
	private PrintService getPrintService(DeliveryRequest request) {
		PrintService printer = null;
		String printerName = request.getStringProperty(PRINTER_HOST);

		if (printerName != null && printerName.length() > 0) {
			DeliveryUtil.log(this, "getPrintService(): Looking up printer: " + printerName, 1, request.getProperties());

			PrintServiceAttributeSet pset = new HashPrintServiceAttributeSet();

			pset.add(new PrinterName(printerName, null));

			PrintService[] services =
				PrintServiceLookup.lookupPrintServices(null, pset);

			// If several services match the name, the first one is used.
			if (services != null && services.length > 0) {
				printer = services[0];
			} else {
				DeliveryUtil.log(this, "getPrintService(): Printer \"" + printerName +
					 "\" not found.", 5, request.getProperties());
			}
		} else {
			DeliveryUtil.log(this, "getPrintService(): Printer name not specified.  Using default printer.", 1, request.getProperties());
			printer = PrintServiceLookup.lookupDefaultPrintService();
		}

		return printer;
	}
}
