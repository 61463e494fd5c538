/*
 * Drives IPP jobs through one shared path. createMessage builds the operation attributes every
 * request needs, submitRequest adds the job name, the document format and the job attributes, and
 * send posts the encoded message and any document over HTTP and decodes the reply. On a transport,
 * HTTP or IPP failure, send sets the error status and returns null, so callers act only on a
 * non-null response. The job id that submitRequest stores is what updateRequestStatus and
 * cancelRequest need; without it they only log and return.
 */
package oracle.xdo.delivery.ipp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestCanceller;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPResponse;

/**
 * Sends the document to an IPP printer as a Print-Job over HTTP(S). The job id
 * the printer returns is kept in IPP_JOB_ID; updateRequestStatus asks the job's
 * state (Get-Job-Attributes) and cancelRequest cancels it (Cancel-Job).
 */
public class IPPDeliveryRequestHandler
	implements DeliveryRequestHandler, DeliveryRequestCanceller, IPPPropertyDefinitions, IPPConstants {

	public void submitRequest(DeliveryRequest pRequest) throws DeliveryException {
		IPPDeliveryRequest request = (IPPDeliveryRequest) pRequest;
		DeliveryUtil.log(this, "submitRequest(): Called", 1, request.getProperties());
		// Status 15 stays set until send succeeds (0) or sets an error status.
		request.setStatus(15);
		String uri = getPrinterUri(request);
		// With neither URI nor HOST set, it stops with status 16 before any connection is made.
		if (uri == null) {
			request.setStatus(16);
			request.setStatusMessage("Neither URI nor HOST is set.");
			return;
		}
		IPPMessage msg = createMessage(request, OPERATION_PRINT_JOB, uri);
		// A filter's output content type takes precedence over IPP_DOCUMENT_FORMAT.
		String format = request.getStringProperty("FILTER_OUTPUT_CONTENT_TYPE:String");
		if (format == null) {
			format = request.getStringProperty(IPP_DOCUMENT_FORMAT);
		}
		// Without IPP_JOB_NAME, the job is named "request-" plus the request id.
		msg.addOperationAttribute(new IPPAttribute(TAG_NAME_WITHOUT_LANGUAGE, "job-name",
			request.getProperty(IPP_JOB_NAME) != null ? request.getStringProperty(IPP_JOB_NAME)
			                                          : "request-" + request.getRequestId(), 0));
		// application/octet-stream is the IPP value that leaves the printer to detect the format.
		msg.addOperationAttribute(new IPPAttribute(TAG_MIME_MEDIA_TYPE, "document-format",
			format != null ? format : "application/octet-stream", 0));
		addJobAttributes(request, msg);

		IPPMessage res = send(request, msg, (InputStream) request.getProperty("CONTENT:InputStream"));
		if (res != null) {
			// Without a job-id the status is still 0, but later status and cancel calls find no
			// job and do nothing.
			Object jobId = res.getAttributeValue("job-id");
			if (jobId != null) {
				request.addProperty(IPP_JOB_ID, jobId);
			}
			request.setStatus(0);
			request.setStatusMessage("Job " + jobId + " accepted by " + uri);
		}
		DeliveryUtil.log(this, "submitRequest(): Exiting, status=" + request.getStatus(), 1, request.getProperties());
	}

	/**
	 * Asks the printer for the state of the submitted job: 0 when completed, 12
	 * when canceled or aborted, 14 while it is pending or printing.
	 */
	public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException {
		IPPDeliveryRequest request = (IPPDeliveryRequest) pRequest;
		IPPMessage res = sendJobOperation(request, OPERATION_GET_JOB_ATTRIBUTES);
		if (res == null) {
			return;
		}
		Object state = res.getAttributeValue("job-state");
		// A missing or non-integer job-state becomes -1 and so falls through to status 14.
		int s = state instanceof Integer ? ((Integer) state).intValue() : -1;
		if (s == JOB_STATE_COMPLETED) {
			request.setStatus(0);
		} else if (s == JOB_STATE_CANCELED || s == JOB_STATE_ABORTED) {
			request.setStatus(12);
		} else {
			request.setStatus(14);
		}
		request.setStatusMessage("job-state=" + s);
	}

	public void cancelRequest(DeliveryRequest pRequest) throws DeliveryException {
		IPPDeliveryRequest request = (IPPDeliveryRequest) pRequest;
		// null here means either no job id or a failed send; in the second case send has already
		// set the error status.
		if (sendJobOperation(request, OPERATION_CANCEL_JOB) != null) {
			request.setStatus(12);
			request.setStatusMessage("Job " + request.getStringProperty(IPP_JOB_ID) + " canceled.");
		}
	}

	private IPPMessage sendJobOperation(IPPDeliveryRequest request, int operation) throws DeliveryException {
		if (request.getProperty(IPP_JOB_ID) == null) {
			DeliveryUtil.log(this, "No job has been submitted.", 1, request.getProperties());
			return null;
		}
		IPPMessage msg = createMessage(request, operation, getPrinterUri(request));
		msg.addOperationAttribute(new IPPAttribute(TAG_INTEGER, "job-id", request.getIntegerProperty(IPP_JOB_ID), 0));
		return send(request, msg, null);
	}

	// the request's printer as an ipp:// or ipps:// URI
	private static String getPrinterUri(DeliveryRequest request) {
		String uri = request.getStringProperty(IPP_URI);
		if (uri == null) {
			String host = request.getStringProperty(IPP_HOST);
			if (host == null) {
				return null;
			}
			boolean ssl = IPP_ENCTYPE_SSL.equalsIgnoreCase(request.getStringProperty(IPP_ENCTYPE));
			uri = (ssl ? "ipps://" : "ipp://") + host + ":" + request.getIntegerProperty(IPP_PORT, 631)
			      + "/printers/" + request.getStringProperty(IPP_PRINTER_NAME);
		} else if (uri.startsWith("http://")) {
			// http and https URIs are rewritten to the ipp and ipps schemes for printer-uri; send
			// turns them back into HTTP URLs.
			uri = "ipp://" + uri.substring(7);
		} else if (uri.startsWith("https://")) {
			uri = "ipps://" + uri.substring(8);
		}
		return uri;
	}

	private static IPPMessage createMessage(DeliveryRequest request, int operation, String uri) {
		IPPMessage msg = new IPPMessage();
		msg.setOperationId(operation);
		msg.setRequestId(request.getRequestId());
		// IPP requires attributes-charset and attributes-natural-language as the first two
		// operation attributes, in this order, so they are added before anything else.
		msg.addOperationAttribute(new IPPAttribute(TAG_CHARSET, "attributes-charset", "utf-8", 0));
		msg.addOperationAttribute(new IPPAttribute(TAG_NATURAL_LANGUAGE, "attributes-natural-language", "en", 0));
		msg.addOperationAttribute(new IPPAttribute(TAG_URI, "printer-uri", uri, 0));
		String user = request.getStringProperty(IPP_USERNAME);
		// Without IPP_USERNAME, the operating-system user name is sent.
		msg.addOperationAttribute(new IPPAttribute(TAG_NAME_WITHOUT_LANGUAGE, "requesting-user-name",
			user != null ? user : System.getProperty("user.name"), 0));
		return msg;
	}

	private static void addJobAttributes(DeliveryRequest request, IPPMessage msg) {
		if (request.getProperty(IPP_COPIES) != null) {
			msg.addJobAttribute(new IPPAttribute(TAG_INTEGER, "copies", request.getIntegerProperty(IPP_COPIES, 1), 0));
		}
		if (request.getProperty(IPP_SIDES) != null) {
			msg.addJobAttribute(new IPPAttribute(TAG_KEYWORD, "sides", request.getStringProperty(IPP_SIDES), 0));
		}
		// -1 means no orientation was given, so none is sent.
		int orientation = DeliveryUtil.getPrinterOrientation(request, IPP_ORIENTATIONS);
		if (orientation != -1) {
			msg.addJobAttribute(new IPPAttribute(TAG_ENUM, "orientation-requested", Integer.valueOf(orientation), 0));
		}
		if (request.getProperty(IPP_MEDIA) != null) {
			msg.addJobAttribute(new IPPAttribute(TAG_KEYWORD, "media", request.getStringProperty(IPP_MEDIA), 0));
		}
		if (request.getProperty(IPP_PAGE_RANGES) != null) {
			msg.addJobAttribute(new IPPAttribute(TAG_RANGE_OF_INTEGER, "page-ranges",
				parsePageRanges(request.getStringProperty(IPP_PAGE_RANGES)), 0));
		}
		// The phone attribute is added only for requests of type ipp_fax.
		if ("ipp_fax".equals(request.getType()) && request.getProperty(IPP_PHONE_NUMBER) != null) {
			msg.addJobAttribute(new IPPAttribute(TAG_NAME_WITHOUT_LANGUAGE, "phone",
				request.getStringProperty(IPP_PHONE_NUMBER), 0));
		}
	}

	// "1-3,5" -> {1,3,5,5}
	static int[] parsePageRanges(String ranges) {
		String[] parts = ranges.split(",");
		int[] v = new int[parts.length * 2];
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			int dash = p.indexOf('-');
			// Without a dash, one page is used as both bounds: "7" gives {7,7}.
			v[2 * i] = Integer.parseInt((dash == -1 ? p : p.substring(0, dash)).trim());
			v[2 * i + 1] = Integer.parseInt((dash == -1 ? p : p.substring(dash + 1)).trim());
		}
		return v;
	}

	/**
	 * Posts the IPP message (and the document, if any) to the printer. Returns
	 * the response, or null after setting the request's error status.
	 */
	private IPPMessage send(IPPDeliveryRequest request, IPPMessage msg, InputStream document)
		throws DeliveryException {
		String uri = getPrinterUri(request);
		boolean ssl = uri.startsWith("ipps://");
		String url = (ssl ? "https://" : "http://") + uri.substring(uri.indexOf("://") + 3);
		if (url.indexOf(':', url.indexOf("://") + 3) == -1) {
			int slash = url.indexOf('/', url.indexOf("://") + 3);
			url = slash == -1 ? url + ":631" : url.substring(0, slash) + ":631" + url.substring(slash);
		}
		HTTPRequest hreq = new HTTPRequest(url, "POST");
		hreq.setUseSSL(ssl);
		if (ssl && request.getProperty("CA_CERT_FILE:String") != null) {
			hreq.setCACertFile(request.getStringProperty("CA_CERT_FILE:String"));
		}
		hreq.setUseFullURL(false);
		// The message and the document are streamed as they are written, so no Content-Length is
		// computed first.
		hreq.setIsChunked(true);
		hreq.setContentType("application/ipp");
		String auth = request.getStringProperty(IPP_AUTHTYPE);
		if (IPP_AUTHTYPE_BASIC.equalsIgnoreCase(auth)) {
			hreq.setBasicAuthentication(request.getStringProperty(IPP_USERNAME), request.getStringProperty(IPP_PASSWORD));
		} else if (IPP_AUTHTYPE_DIGEST.equalsIgnoreCase(auth)) {
			hreq.setDigestAuthentication(request.getStringProperty(IPP_USERNAME), request.getStringProperty(IPP_PASSWORD));
		}
		// An explicit proxy host wins, with port 80 by default; the system proxy is used only when
		// USE_SYSTEM_PROXY_SETTINGS is true.
		if (request.getProperty(IPP_PROXY_HOST) != null) {
			hreq.setProxy(request.getStringProperty(IPP_PROXY_HOST), request.getIntegerProperty(IPP_PROXY_PORT, 80).intValue());
			String proxyAuth = request.getStringProperty(IPP_PROXY_AUTHTYPE);
			if (IPP_AUTHTYPE_BASIC.equalsIgnoreCase(proxyAuth)) {
				hreq.setProxyBasicAuthentication(request.getStringProperty(IPP_PROXY_USERNAME), request.getStringProperty(IPP_PROXY_PASSWORD));
			} else if (IPP_AUTHTYPE_DIGEST.equalsIgnoreCase(proxyAuth)) {
				hreq.setProxyDigestAuthentication(request.getStringProperty(IPP_PROXY_USERNAME), request.getStringProperty(IPP_PROXY_PASSWORD));
			}
		} else if (request.getBooleanProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean")) {
			hreq.setProxy(DeliveryUtil.getSystemProxySettings(url));
		}
		if (request.getProperty(IPP_TIMEOUT) != null) {
			hreq.setTimeout(request.getIntegerProperty(IPP_TIMEOUT));
		}

		HTTPClient client = new HTTPClient(request.getProperties());
		HTTPResponse hres;
		try {
			OutputStream out = client.openRequest(hreq);
			// The IPP header and attributes come first in the body, followed directly by the
			// document bytes.
			IPPMessageHandler.writeMessage(msg, out);
			if (document != null) {
				DeliveryUtil.readWrite(document, out);
			}
			hres = client.submitRequest();
		} catch (IOException | DeliveryException e) {
			request.setStatus(11);
			request.setStatusMessage(e.getMessage());
			DeliveryUtil.log(this, e, 4, request.getProperties());
			return null;
		} finally {
			// Runs on success and failure alike; hres is read after this, from the body the
			// response already holds.
			client.closeRequest();
		}
		int code = hres.getStatusCode();
		if (code != 200) {
			// 401 and 403 give 17, 5xx gives 12, and any other non-200 code, e.g. 404, gives 16.
			request.setStatus(code == 401 || code == 403 ? 17 : code >= 500 ? 12 : 16);
			request.setStatusMessage("HTTP " + code + " " + hres.getStatusMessage());
			return null;
		}
		IPPMessage res;
		try {
			res = IPPMessageHandler.generateIPPMessage(new ByteArrayInputStream(hres.getBody()));
		} catch (IOException e) {
			request.setStatus(12);
			request.setStatusMessage("Malformed IPP response: " + e.getMessage());
			return null;
		}
		// In an IPP response, the header field at the operation-id position holds the status code.
		int status = res.getOperationId();
		// Codes below 0x0100 are successful. Example: 0x0406 gives 16, 0x0500 gives 12, and 0x0401
		// gives 17.
		if (status >= 0x0100) {
			request.setStatus(status == STATUS_CLIENT_ERROR_FORBIDDEN || status == STATUS_CLIENT_ERROR_NOT_AUTHENTICATED
			                  || status == STATUS_CLIENT_ERROR_NOT_AUTHORIZED ? 17 : status >= 0x0500 ? 12 : 16);
			Object text = res.getAttributeValue("status-message");
			request.setStatusMessage("IPP status 0x" + Integer.toHexString(status) + (text != null ? " " + text : ""));
			return null;
		}
		return res;
	}
}
