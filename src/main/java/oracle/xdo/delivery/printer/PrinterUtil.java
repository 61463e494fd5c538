/*
 * Builds Printer snapshots from the print services that Java Print Service reports. getPrinters
 * makes one for each service found, and getDefaultPrinter makes one for the default service or
 * returns null. createPrinter copies the name, info, model and location attributes and derives a
 * status code. Each Printer is filled once at creation and is not refreshed afterwards.
 */
package oracle.xdo.delivery.printer;

import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterInfo;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterLocation;
import javax.print.attribute.standard.PrinterMakeAndModel;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.QueuedJobCount;

public class PrinterUtil {
	private PrinterUtil() {
		super();
	}

	public static Printer[] getPrinters() {
		PrintService[] pservices =
			PrintServiceLookup.lookupPrintServices(null,
												   new HashAttributeSet());
		// Keeps the lookup's order, so the result array lists printers in the order the services
		// were returned.
		Vector printers = new Vector();

		for (int i = 0; i < pservices.length; i++) {
			printers.add(createPrinter(pservices[i]));
		}

		return (Printer[])printers.toArray(new Printer[printers.size()]);
	}

	public static Printer getDefaultPrinter() {
		// Returns null when no default print service exists.
		PrintService pservice = PrintServiceLookup.lookupDefaultPrintService();
		if (pservice == null) {
			return null;
		}
		return createPrinter(pservice);
	}

	/**
	 * An attribute the service does not report leaves the matching field null, and the status
	 * stays -1.
	 */
	private static Printer createPrinter(PrintService pservice) {
		Printer printer = new Printer();
		AttributeSet attribs = pservice.getAttributes();
		Attribute attrib = attribs.get(PrinterName.class);

		if (attrib != null) {
			String printerName = ((PrinterName)attrib).getValue();
			printer.setName(printerName);
		}

		attrib = attribs.get(PrinterInfo.class);
		if (attrib != null) {
			String information = ((PrinterInfo)attrib).getValue();
			printer.setInformation(information);
		}

		attrib = attribs.get(PrinterMakeAndModel.class);
		if (attrib != null) {
			String model = ((PrinterMakeAndModel)attrib).getValue();
			printer.setModel(model);
		}

		attrib = attribs.get(PrinterLocation.class);
		if (attrib != null) {
			String location = ((PrinterLocation)attrib).getValue();
			printer.setLocation(location);
		}

		// PrinterState is used first; without it, a printer accepting jobs is IDLE, or PROCESSING
		// if QueuedJobCount is above 0 (accepting with 2 queued gives PROCESSING), and one not
		// accepting is STOPPED; other states keep -1.
		attrib = attribs.get(PrinterState.class);
		if (attrib != null) {
			if (attrib.equals(PrinterState.IDLE)) {
				printer.setStatus(Printer.STATUS_IDLE);
			} else if (attrib.equals(PrinterState.PROCESSING)) {
				printer.setStatus(Printer.STATUS_PROCESSING);
			} else if (attrib.equals(PrinterState.STOPPED)) {
				printer.setStatus(Printer.STATUS_STOPPED);
			}
		} else {
			attrib = attribs.get(PrinterIsAcceptingJobs.class);
			if (attrib != null) {
				if (attrib.equals(PrinterIsAcceptingJobs.ACCEPTING_JOBS)) {
					printer.setStatus(Printer.STATUS_IDLE);
					attrib = attribs.get(QueuedJobCount.class);
					if (attrib != null && ((QueuedJobCount)attrib).getValue() > 0) {
						printer.setStatus(Printer.STATUS_PROCESSING);
					}
				} else if (attrib.equals(PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS)) {
					printer.setStatus(Printer.STATUS_STOPPED);
				}
			}
		}
		return printer;
	}
}
