package oracle.xdo.delivery.ipp;

import oracle.xdo.delivery.AbstractDeliveryRequest;

/**
 * A print (or fax) job for an IPP printer. The printer is named by URI, or by
 * HOST, PORT and IPP_PRINTER_NAME.
 */
public class IPPDeliveryRequest extends AbstractDeliveryRequest implements IPPPropertyDefinitions {

	/**
	 * Every key is optional. URI, or HOST with PORT and IPP_PRINTER_NAME, name the printer.
	 */
	private static final String[] OPTIONAL_PROPS = {
		IPP_HOST, IPP_PORT, IPP_PRINTER_NAME, IPP_URI, IPP_AUTHTYPE, IPP_USERNAME, IPP_PASSWORD,
		IPP_ENCTYPE, IPP_PROXY_HOST, IPP_PROXY_PORT, IPP_PROXY_AUTHTYPE, IPP_PROXY_USERNAME,
		IPP_PROXY_PASSWORD, IPP_TIMEOUT, IPP_DOCUMENT_FORMAT, IPP_JOB_NAME, IPP_COPIES, IPP_SIDES,
		IPP_ORIENTATIONS, IPP_MEDIA, IPP_PAGE_RANGES, IPP_PHONE_NUMBER
	};

	public IPPDeliveryRequest() {
		super();
	}

	public String[] getMandatoryProperties() {
		// Nothing is mandatory. A request with neither URI nor HOST fails at submit time without
		// sending.
		return null;
	}

	public String[] getOptionalProperties() {
		return OPTIONAL_PROPS;
	}
}
