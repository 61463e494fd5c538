package oracle.xdo.delivery.printer;

import oracle.xdo.delivery.CommonPropertyDefinitions;

/**
 * Represents a property of PrinterDeliveryRequest.
 */
public interface PrinterPropertyDefinitions
	extends CommonPropertyDefinitions {

	/**
	 * The printer host name.
	 * The default value is default printer host name.
	 * @see javax.print.PrintServiceLookup#lookupDefaultPrintService()
	 */
	public static final String PRINTER_HOST = "HOST:String";

	/**
	 * The content type of the content.
	 * This property utilize only if this request does not have
	 * CommonPropertyDefinitions.FILTER_OUTPUT_CONTENT_TYPE property.
	 */
	public static final String PRINTER_CONTENT_TYPE = "CONTENT_TYPE:String";

	/**
	 * The count of copies.
	 */
	public static final String PRINTER_COPIES = "COPIES:Integer";

	/**
	 * The media type.
	 * @see #PRINTER_MEDIA_TRAY1
	 * @see #PRINTER_MEDIA_TRAY2
	 * @see #PRINTER_MEDIA_TRAY3
	 * @see #PRINTER_MEDIA_LETTER
	 * @see #PRINTER_MEDIA_LEGAL
	 * @see #PRINTER_MEDIA_A3
	 * @see #PRINTER_MEDIA_A4
	 * @see #PRINTER_MEDIA_A5
	 * @see #PRINTER_MEDIA_B4
	 * @see #PRINTER_MEDIA_B5
	 */
	public static final String PRINTER_MEDIA = "MEDIA:String";

	/**
	 * This is a tray name.
	 */
	public static final String PRINTER_MEDIA_TRAY1 = "Tray1";
	/**
	 * This is a tray name.
	 */
	public static final String PRINTER_MEDIA_TRAY2 = "Tray2";
	/**
	 * This is a tray name.
	 */
	public static final String PRINTER_MEDIA_TRAY3 = "Tray3";
	/**
	 *@see MediaSizeName.NA_LETTER
	 */
	public static final String PRINTER_MEDIA_LETTER = "Letter";
	/**
	 * @see MediaSizeName.NA_LEGAL
	 */
	public static final String PRINTER_MEDIA_LEGAL = "Legal";
	/**
	 * @see MediaSizeName.ISO_A3
	 */
	public static final String PRINTER_MEDIA_A3 = "A3";
	/**
	 * @see MediaSizeName.ISO_A4
	 */
	public static final String PRINTER_MEDIA_A4 = "A4";
	/**
	 * @see MediaSizeName.ISO_A5
	 */
	public static final String PRINTER_MEDIA_A5 = "A5";
	/**
	 * @see MediaSizeName.ISO_B4
	 */
	public static final String PRINTER_MEDIA_B4 = "B4";
	/**
	 * @see MediaSizeName.ISO_B5
	 */
	public static final String PRINTER_MEDIA_B5 = "B5";

	/**
	 * The printer orientation.
	 * @see #PRINTER_ORIENTATIONS_PORTRAIT
	 * @see #PRINTER_ORIENTATIONS_LANDSCAPE
	 */
	public static final String PRINTER_ORIENTATIONS = "ORIENTATIONS:String";

	/**
	 * @see OrientationRequested.PORTRAIT
	 */
	public static final String PRINTER_ORIENTATIONS_PORTRAIT = "3";
	/**
	 * @see OrientationRequested.LANDSCAPE
	 */
	public static final String PRINTER_ORIENTATIONS_LANDSCAPE = "4";

	/**
	 * @see PageRanges
	 */
	public static final String PRINTER_PAGE_RANGES = "PAGE_RANGES:String";

	/**
	 * Indicates the sides printing.
	 * @see #PRINTER_SIDES_DUPLEX
	 * @see #PRINTER_SIDES_ONE_SIDED
	 * @see #PRINTER_SIDES_TUMBLE
	 * @see #PRINTER_SIDES_TWO_SIDED_LONG_EDGE
	 * @see #PRINTER_SIDES_TWO_SIDED_SHORT_EDGE
	 */
	public static final String PRINTER_SIDES = "SIDES:String";

	/**
	 * @see Sides.DUPLEX
	 * @see #PRINTER_SIDES_TWO_SIDED_LONG_EDGE
	 */
	public static final String PRINTER_SIDES_DUPLEX =
		"two-sided-long-edge";

	/**
	 * @see Sides.ONE_SIDED
	 */
	public static final String PRINTER_SIDES_ONE_SIDED =
		"one-sided";
	/**
	 * @see Sides.TUMBLE
	 * @see #PRINTER_SIDES_TWO_SIDED_SHORT_EDGE
	 */
	public static final String PRINTER_SIDES_TUMBLE =
		"two-sided-short-edge";

	/**
	 * An equvalent of two-sided-long-edge
	 * @see Sides.DUPLEX
	 */
	public static final String PRINTER_SIDES_TWO_SIDED_LONG_EDGE =
		"two-sided-long-edge";

	/**
	 * An equvalent of two-sided-short-edge
	 * @see Sides.TUMBLE
	 */
	public static final String PRINTER_SIDES_TWO_SIDED_SHORT_EDGE =
		"two-sided-short-edge";

	/**
	 * The response property key for DocPrintJob object.
	 */
	public static final String PRINTER_JOB = "PRINTER_JOB:DocPrintJob";
}
