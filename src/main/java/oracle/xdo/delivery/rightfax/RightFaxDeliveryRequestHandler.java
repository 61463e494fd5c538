/*
 * Sends a RightFax job over HTTP and polls its state. submitRequest builds a multipart/mixed body
 * holding the XML submit message and the base64-encoded document, posts it, and stores the unique
 * id from the reply on the request. updateRequestStatus later posts an XML query for that id and
 * maps the returned state onto the request's status and message. Both go through
 * createHttpRequest, which fills in the URI property via updateUri and then applies SSL,
 * authentication, proxy and timeout settings. submitRequest must run first, since a request with
 * no stored id is never queried.
 */
package oracle.xdo.delivery.rightfax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPResponse;

public class RightFaxDeliveryRequestHandler 
    implements DeliveryRequestHandler, 
	       RightFaxPropertyDefinitions, RightFaxConstants
{
    /**
     * Header whose value, "submit" or "query", names the operation that the posted body carries.
     */
    private static final String X_CAPTALIS_METHOD = "X-AVT-Method";
    /**
     * Charset for every MIME header line and for the logged dump; it matches the charset=utf-8
     * declared for the XML part.
     */
    private static final String XML_ENCODING = "utf-8";

    /**
     * Submits the delivery request to the RightFax server
     * @param pRequest Request object
     * @throws DeliveryException if failed
     */
    public void submitRequest(DeliveryRequest pRequest) 
	throws DeliveryException
    {
	// This cast sits before the try, so a request of another type throws ClassCastException
	// without any status being set.
	RightFaxDeliveryRequest request = (RightFaxDeliveryRequest)pRequest;
        RightFaxSubmitRequest freq;
        RightFaxSubmitResponse fres;
        HTTPRequest hreq;
        HTTPResponse hres;
        OutputStream out= null;
        InputStream in = null;
        HTTPClient client = null;
        int len =0;
	
	DeliveryUtil.log(this, "submitRequest(): Called", 1, request.getProperties());
	try {

	    // Status 15 is set before any work; a failure anywhere below overwrites it with 19 in the
	    // catch.
	    request.setStatus(15);

	    freq = new RightFaxSubmitRequest(request.getProperties());
            // Fills in URI if absent and returns a POST request with connection settings applied;
            // the submit-specific headers are added after it.
            hreq = createHttpRequest(request);
            // The boundary is "--=" plus the current time in milliseconds as upper-case hex. For a
            // time of 255 it is "--=FF", so each separator line reads "----=FF".
            String boundary = "--=" + Long.toHexString(new Date().getTime()).toUpperCase();
            hreq.setContentType("multipart/mixed;boundary=" + boundary);
            hreq.addRequestProperty("MIME-Version","1.0");
            hreq.addRequestProperty(X_CAPTALIS_METHOD, "submit");
            hreq.addRequestProperty("Connection","Keep-Alive");
            hreq.setIsChunked(false);
            // Assembling the whole body in memory, including the base64 document, is what lets
            // setContentLength give the exact size before the connection opens, as the non-chunked
            // request needs.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // first MIME part: the XML submit request
            bout.write(("--" + boundary + "\n").getBytes(XML_ENCODING));
            // write header
            bout.write("Content-Type: text/xml;charset=utf-8\n".getBytes(XML_ENCODING));
            bout.write("Content-Transfer-Encoding: 8bit\n".getBytes(XML_ENCODING));
            // The blank line ends the part headers, and the XML follows directly.
            bout.write("\n".getBytes(XML_ENCODING));
            // write content
            freq.writeRequest(bout);          
            // write footer + continue to the second part
            bout.write(("\n" + "--" + boundary + "\n").getBytes(XML_ENCODING));

            // get content-type
            String contType = null;
            // The filter's output content type takes priority over CONTENT_TYPE, which the request
            // constructor seeds as application/octet-stream. If neither is set, the header line
            // reads "Content-Type: null".
            if (request.getProperty(FILTER_OUTPUT_CONTENT_TYPE) != null) {
                contType = (String)request.getProperty(FILTER_OUTPUT_CONTENT_TYPE);
            }
            else {
                if (request.getProperty(CONTENT_TYPE) != null) {
                    contType = request.getStringProperty(CONTENT_TYPE);
                }
            }

            // second MIME part: the document as a base64 attachment
            // write header
            bout.write(("Content-Type: "+ contType +"\n").getBytes(XML_ENCODING));
            // The attachment carries the fixed file name "xxx.xxx" whatever the content.
            bout.write("Content-Disposition: attachment; filename=\"xxx.xxx\"\n".getBytes(XML_ENCODING));
            bout.write("Content-Transfer-Encoding: base64\n".getBytes(XML_ENCODING));
            bout.write("\n".getBytes(XML_ENCODING));
            // The dump is logged before the document is appended, so the log shows the headers and
            // the XML part but not the base64 data.
            DeliveryUtil.log(this, "submitRequest(): RightFax request dump: \n" + bout.toString(XML_ENCODING),
                             1, request.getProperties());
            in = (InputStream)request.getProperty(CONTENT);
            // encode content into http stream
            Base64Util.encode(in, bout);

            // The size is taken after encoding, so it counts the headers, the XML and the base64
            // text together.
            hreq.setContentLength(bout.size());
            DeliveryUtil.log(this, "submitRequest(): Opening HTTP client. ", 1, request.getProperties());
            client = new HTTPClient(request.getProperties());
            // openRequest must come before the write and submitRequest after it; the response
            // exists only once submitRequest returns.
            out = client.openRequest(hreq);
            out.write(bout.toByteArray());
            DeliveryUtil.log(this, "submitRequest(): " + len + " bytes have sent to the server.", 1, request.getProperties() );
	    hres = client.submitRequest();
	    client.closeRequest();
	    DeliveryUtil.log(this, "submitRequest(): Closing HTTP client. ", 1, request.getProperties());

            // Any 4xx or 5xx reply ends the call without parsing the body. For example, 404 sets
            // status 16 and 503 sets 12, each with "HTTP error: " plus the code and the server's
            // message. No id is stored, so a later updateRequestStatus only logs that the request
            // is not submitted.
            if ((hres.getStatusCode() >= 400) && (hres.getStatusCode() < 600)) {
                request.setStatusMessage("HTTP error: " + hres.getStatusCode() + " " + hres.getStatusMessage());

                if ((hres.getStatusCode() >= 400) && (hres.getStatusCode() < 500)) {
                    request.setStatus(16);
                }
                else
                if ((hres.getStatusCode() >= 500) && (hres.getStatusCode() < 600)) {
                    request.setStatus(12);
                }
                DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest() with HTTP error",
                                 1, request.getProperties());

                return;
            }

	    // Reached for any code below 400, whose body is parsed as the RightFax submit reply.
	    fres = new RightFaxSubmitResponse(new ByteArrayInputStream(hres.getBody()));
	    DeliveryUtil.log(this, "submitRequest(): RightFax response dump: \n" 
			     + fres.dumpMessage() , 1, request.getProperties());

            String deliverStatus = null;

	    // Storing this id is what lets updateRequestStatus query the job later.
	    request.addProperty(RIGHTFAX_REQUEST_UNIQUE_ID, fres.getUniqueId());

            int status = fres.getStatusCode();

            // Code 1 sets status 14. Codes -4, -1 and -5 set 19. Code -2 and every unlisted code,
            // such as 0 or -3, reach the shared default block and set 12; the position of default
            // among the cases does not change which codes it catches.
            switch (status) {
                case RF_SUBMIT_SUCCESSFUL:
                    deliverStatus = "Sent successfully without errors : " + fres.getStatusMessage();
                    request.setStatus(14);

                    break;


                case RF_SUBMIT_XSLERROR:
                default:
                    deliverStatus = "Failed : " + fres.getStatusMessage() + ", Status code=" + status;
                    request.setStatus(12);

                    break;

                case RF_SUBMIT_XSLINFOMISSING:
                case RF_GEN_XMLERROR:
                case RF_GEN_UNKNOWNOPS:
                    deliverStatus = "Failed : " + fres.getStatusMessage() + ", Status code=" + status;
                    request.setStatus(19);

                    break;

            }

            request.setStatusMessage(deliverStatus);
	    DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()", 1, request.getProperties());
	} catch (Exception e){
	    request.setStatus(19);
	    request.setStatusMessage("Failed : Internal error : " + e.getMessage());
	    throw new DeliveryException(e);
	} finally{
            // Cleanup runs on every exit, including the early HTTP-error return. Each close
            // swallows its own exception, including the NullPointerException raised when out or
            // client was never assigned, so cleanup cannot replace the original outcome.
            try{
                out.close();
            } catch (Exception e) {
            } finally {
                try {
                    client.closeRequest();
                } catch (Exception e) {
                } finally {
                    client = null;
                    out = null;
                    in = null;
                }
            }
        }
    }

    /**
     * Update the request status from the delivery server
     * @param pRequest Request
     */
    public void updateRequestStatus(DeliveryRequest pRequest)
    	throws DeliveryException
    {
	RightFaxDeliveryRequest request = (RightFaxDeliveryRequest)pRequest;
	HTTPRequest hreq;
        HTTPResponse hres;
	OutputStream out= null;
	HTTPClient client = null;
	DeliveryUtil.log(this, "updateRequestStatus() : Called", 1, request.getProperties());

	// The id comes only from submitRequest. Without it, no HTTP traffic occurs and the status is
	// left unchanged.
	String uniqueId = (String)request.getProperty(RIGHTFAX_REQUEST_UNIQUE_ID);

	if(uniqueId != null){

	    try{
                
                RightFaxQueryRequest qreq = new RightFaxQueryRequest(uniqueId);
                hreq = createHttpRequest(request);
		// Unlike submit, the query body is a single text/xml document with no MIME parts.
		hreq.setContentType("text/xml;charset=utf-8");
                hreq.addRequestProperty("Connection","Keep-Alive");
                hreq.addRequestProperty(X_CAPTALIS_METHOD, "query");
                hreq.setIsChunked(false);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		qreq.writeRequest(bout);
                // The XML is turned into bytes first so that its length can be set before the
                // connection opens.
                byte[] obuf = bout.toByteArray();
		hreq.setContentLength(obuf.length);
		
		DeliveryUtil.log(this, "updateRequestStatus(): RightFax request dump: " 
				 + new String(obuf, "utf-8"), 1, request.getProperties());

		DeliveryUtil.log(this, "updateRequestStatus(): Opening HTTP client. ", 1, request.getProperties());
		client = new HTTPClient(request.getProperties());
		out = client.openRequest(hreq);
                DeliveryUtil.readWrite(new ByteArrayInputStream(obuf), out );

		hres = client.submitRequest();
		client.closeRequest();
		DeliveryUtil.log(this, "updateRequestStatus(): Closing HTTP client. ", 1, request.getProperties());

		// The HTTP status code is not checked here. An error body goes straight to the parser, and
		// a parse failure ends in the catch with status 19.
		RightFaxQueryResponse qres = new RightFaxQueryResponse(new ByteArrayInputStream(hres.getBody()));

		DeliveryUtil.log(this, "updateRequestStatus(): RightFax response dump: \n" 
				 + qres.dumpMessage() , 1, request.getProperties());

                int status = qres.getStatusCode();
                String deliverStatus = null;

                // The sixteen states listed first set status 14; 6 and 7 set 0; 9 sets 12; -1 and
                // -5 set 19. Any other code, such as 10, 0 or -99, sets -1 with an "Unknown job
                // state" message.
                switch (status) {
                    case RF_QUERY_INCONVERSION:
                    case RF_QUERY_INOCR:
                    case RF_QUERY_INSCHEDULE:
                    case RF_QUERY_INSEND:
                    case RF_QUERY_NEEDSATTACHMENT:
                    case RF_QUERY_NEEDSATTENTION:
                    case RF_QUERY_NEEDSCONVERSION:
                    case RF_QUERY_NEEDSFCS:
                    case RF_QUERY_NEEDSTOBESENT:
                    case RF_QUERY_QUEUEDFOROCR:
                    case RF_QUERY_QUEUEDFORPRINTING:
                    case RF_QUERY_INAPPROVAL:
                    case RF_QUERY_HELDFORPREVIEW:
                    case RF_QUERY_ERROR:
                    case RF_QUERY_INPRINT:
                    case RF_QUERY_INVALIDATION:
                        deliverStatus = "In progress : " + qres.getStatusMessage() + ", Status code=" + qres.getStatusCode();
                        request.setStatus(14);

                        break;

                    case RF_QUERY_MANUALFCS:
                    case RF_QUERY_DONEOK:
                        deliverStatus = "Sent successfully without errors : " + qres.getStatusMessage() + ", Status code=" + qres.getStatusCode();
                        request.setStatus(0);

                        break;

                    case RF_QUERY_DONEERROR:
                        deliverStatus = "Failed : " + qres.getStatusMessage() + ", Status code=" + qres.getStatusCode();
                        request.setStatus(12);

                        break;

                    case RF_GEN_XMLERROR:
                    case RF_GEN_UNKNOWNOPS:
                        deliverStatus = "Failed : " + qres.getStatusMessage() + ", Status code=" + qres.getStatusCode();
                        request.setStatus(19);

                        break;

                    default:
                        deliverStatus = "Unknown job state : " + qres.getStatusMessage() + ", Status code=" + qres.getStatusCode();
                        request.setStatus(-1);

                        break;

                }

                request.setStatusMessage(deliverStatus);
            } catch (Exception e){
		request.setStatus(19);
		request.setStatusMessage("Failed : Internal error : " + e.getMessage());
		throw new DeliveryException(e);
	    } finally{
                try{
                    out.close();
                }catch(Exception e){
                }finally{
                    try{
                        client.closeRequest();
                    }catch(Exception e){
                    }finally{
                        client = null;
                        out = null;
                    }
                }
            }
	} else {
	    DeliveryUtil.log(this, "updateRequestStatus() : Request not submitted yet", 1, request.getProperties());
	}

	DeliveryUtil.log(this, "updateRequestStatus() : Exiting updateRequestStatus()", 1, request.getProperties());
    }

    private void updateUri(DeliveryRequest pRequest)
    {
	RightFaxDeliveryRequest request = (RightFaxDeliveryRequest)pRequest;
	String encoding;

	if(request.getProperty(URI) == null){
	    // The SSL check must run before the plain default, or PORT would already be 80.
	    if( request.getProperty(PORT) == null &&
		"ssl".equalsIgnoreCase(request.getStringProperty(ENCTYPE))){
		request.addProperty(PORT, "443");
	    }
	    if( request.getProperty(PORT) == null ){
		request.addProperty(PORT, "80"); 	
	    }

	    encoding = request.getStringProperty(URL_CHARACTER_ENCODING);
	    String directory = request.getStringProperty(RIGHTFAX_HTTP_REMOTE_DIRECTORY);
	    String filename = request.getStringProperty(RIGHTFAX_HTTP_REMOTE_FILENAME);

	    // Only when URL_CHARACTER_ENCODING is set are the directory and filename passed through
	    // encodeDirectoryName; otherwise they are used as stored.
	    if( encoding != null){
		directory = DeliveryUtil.encodeDirectoryName( directory, encoding);
		filename  = DeliveryUtil.encodeDirectoryName( filename, encoding);
	    }

	    // SSL changes the scheme here; the port defaults to 443 for SSL and 80 otherwise unless set.
	    if( request.getProperty(ENCTYPE) != null &&
		"ssl".equalsIgnoreCase(request.getStringProperty(ENCTYPE))){
		request.addProperty(URI, "https://"+
				    request.getStringProperty(HOST)+
				    ":"+request.getStringProperty(PORT)+
				    directory +filename);
	    } else {
		request.addProperty(URI, "http://"+
				    request.getStringProperty(HOST)+
				    ":"+request.getStringProperty(PORT)+
				    directory +filename);
	    }
	}
    }

    /**
     * Each setting is applied only when its property is present, so absent keys leave the
     * HTTPRequest defaults in place.
     */
    private HTTPRequest createHttpRequest(final DeliveryRequest request)
    {
        HTTPRequest hreq = null;
        int port;

        updateUri(request);
        String httpurl = request.getStringProperty(URI);

        DeliveryUtil.log(this, "createHttpRequest(): Opening HTTP URL: " + httpurl, 1,
                         request.getProperties());
        hreq = new HTTPRequest(httpurl, "POST");
        // ENCTYPE is compared ignoring case; any value but "ssl" leaves SSL off, matching the http
        // scheme that updateUri chose.
        if (request.getStringProperty(ENCTYPE) != null && 
           request.getStringProperty(ENCTYPE).equalsIgnoreCase("ssl")) {
            hreq.setUseSSL(true);
            DeliveryUtil.log(this, "updateHttpRequest(): Using SSL ", 1,
                             request.getProperties());

            // CA_CERT_FILE is read only when SSL is on.
            if (request.getProperty(CA_CERT_FILE) != null) {
                hreq.setCACertFile(request.getStringProperty(CA_CERT_FILE));
                DeliveryUtil.log(this,
                                 "updateHttpRequest(): CA Certification file specified :" +
                                 request.getStringProperty(CA_CERT_FILE), 1,
                                 request.getProperties());
            }
        }

        // AUTHTYPE "digest" or "basic", in any case, picks the scheme; other values set no
        // authentication.
        if (request.getProperty(AUTHTYPE) != null) {
            if (request.getStringProperty(AUTHTYPE).equalsIgnoreCase("digest")) {
                hreq.setDigestAuthentication(request.getStringProperty(USERNAME),
                                             request.getStringProperty(PASSWORD));
            }

            if (request.getStringProperty(AUTHTYPE).equalsIgnoreCase("basic")) {
                hreq.setBasicAuthentication(request.getStringProperty(USERNAME),
                                            request.getStringProperty(PASSWORD));
            }
        }

        // An explicit PROXY_HOST wins over USE_SYSTEM_PROXY_SETTINGS. A missing PROXY_PORT comes
        // back as -1 and becomes 80.
        if (request.getProperty(PROXY_HOST) != null) {
            port = request.getIntegerProperty(PROXY_PORT, -1);

            if (port == -1) {
                port = 80;
            }

            hreq.setProxy(request.getStringProperty(PROXY_HOST), port);
        } else if (request.getBooleanProperty(USE_SYSTEM_PROXY_SETTINGS)) {
            hreq.setProxy(DeliveryUtil.getSystemProxySettings(httpurl));
        }

        // Proxy credentials are applied whichever proxy branch ran, or whether none did.
        if (request.getProperty(PROXY_AUTHTYPE) != null) {
            if (request.getStringProperty(PROXY_AUTHTYPE).equalsIgnoreCase("digest")) {
                hreq.setProxyDigestAuthentication(request.getStringProperty(PROXY_USERNAME),
                                                  request.getStringProperty(PROXY_PASSWORD));
            }

            if (request.getStringProperty(PROXY_AUTHTYPE).equalsIgnoreCase("basic")) {
                hreq.setProxyBasicAuthentication(request.getStringProperty(PROXY_USERNAME),
                                                 request.getStringProperty(PROXY_PASSWORD));
            }
        }

        if (request.getProperty(TIMEOUT) != null) {
            hreq.setTimeout(request.getIntegerProperty(TIMEOUT));
        }

        if (request.getProperty(RIGHTFAX_HTTP_RESPONSE_CHECK_INTERVAL)                       != null) {
            hreq.setInterval(request.getIntegerProperty(RIGHTFAX_HTTP_RESPONSE_CHECK_INTERVAL));
        }

        // RIGHTFAX_HTTP_USE_FULL_URL is seeded as "true" by the request constructor.
        hreq.setUseFullURL(request.getBooleanProperty(RIGHTFAX_HTTP_USE_FULL_URL));
        hreq.setIsBuffered(false);

        return hreq;
    }


}
