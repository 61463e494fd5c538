/*
 * Describes a print delivery request. No property is mandatory, and the printer settings are
 * listed as optional. Each request lazily builds one listener that turns Java Print Service job
 * events into this request's status and status message. The handler attaches that listener to the
 * print job before printing, so events that arrive later update the same request object the caller
 * still holds.
 */
package oracle.xdo.delivery.printer;

import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * Represents a delivery request that prints content to printer.
 *
 * The properties: CONTENT_TYPE, COPIES, SIDES, ORIENTATIONS, MEDIA, PAGE_RANGES.
 * The response properties:
 *   DocPrintJob with PRINTER_JOB key.
 * @see PrinterPropertyDefinitions
 */
public class PrinterDeliveryRequest
	extends AbstractDeliveryRequest
	implements PrinterPropertyDefinitions
{

	/**
	 * Created on the first call to getPrintJobListner and reused after that, so repeated calls
	 * return the same listener for this request.
	 */
	private PrintJobListener mPrintJobListener = null;

	////////////////////////////////////////////////////////////////////////
	//
	// Private classes.
	//
	private class DeliveryPrinterJobListener implements PrintJobListener {
		/**
		 * Writes into the enclosing request through its inherited setters; transfer, cancellation
		 * and completion all record STATUS_SUCCESSFUL, and only failure records
		 * STATUS_FAILED_CLIENT_ERROR.
		 */
		public void printDataTransferCompleted(PrintJobEvent pje){
			setStatus(STATUS_SUCCESSFUL);
			setStatusMessage("Data transferred to printer.");
		}
		public void printJobCanceled(PrintJobEvent pje){
			setStatus(STATUS_SUCCESSFUL);
			setStatusMessage("Print job cancelled by request.");
		}
		public void printJobCompleted(PrintJobEvent pje){
			setStatus(STATUS_SUCCESSFUL);
			setStatusMessage("Print job completed.");
		}
		public void printJobFailed(PrintJobEvent pje){
			setStatus(STATUS_FAILED_CLIENT_ERROR);
			setStatusMessage("Print job failed.");
		}
		/**
		 * These two events leave the request's status and message unchanged.
		 */
		public void printJobNoMoreEvents(PrintJobEvent pje){
		}
		public void printJobRequiresAttention(PrintJobEvent pje){
		}
	}

	////////////////////////////////////////////////////////////////////////
	//
	// Private fields.
	//

	/**
	 * The mandatory properties
	 */
	private static final String[] MANDATORY_PROPS =
		new String[] {
	};

	/**
	 * The optional properties
	 */
	private static final String[] OPTIONAL_PROPS =
		new String[] {
			PRINTER_CONTENT_TYPE,
			PRINTER_COPIES,
			PRINTER_SIDES,
			PRINTER_ORIENTATIONS,
			PRINTER_MEDIA,
			PRINTER_CONTENT_TYPE,
			PRINTER_PAGE_RANGES,
	};

	////////////////////////////////////////////////////////////////////////
	//
	// Public methods.
	//

	public String[] getMandatoryProperties() {
		// Empty, so a request needs no properties: the handler then uses the default printer and
		// application/octet-stream content.
		return MANDATORY_PROPS;
	}

	public String[] getOptionalProperties() {
		return OPTIONAL_PROPS;
	}

	/**
	 * Returns PrintJobListener.
	 */
	public PrintJobListener getPrintJobListner() {
		if (mPrintJobListener == null){
			mPrintJobListener = new DeliveryPrinterJobListener();
		}
		return mPrintJobListener;
	}
}
