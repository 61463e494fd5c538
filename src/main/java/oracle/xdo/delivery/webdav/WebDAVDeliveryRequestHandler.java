/*
 * Uploads a document with an HTTP PUT to a WebDAV server. The target URL is built from ENCTYPE,
 * HOST, PORT, the remote directory and the date-formatted file name, with each part optionally
 * encoded. The HTTPRequest is then configured with timeout, SSL, proxy, authentication and
 * body-length settings before an HTTPClient streams the content and submits. The response code is
 * mapped onto the request status, and the response body becomes the status message.
 */
package oracle.xdo.delivery.webdav;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import oracle.xdo.common.lang.StringUtil;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPResponse;
import oracle.xdo.delivery.http.HTTPUtil;

/**
 * WebDAV/HTTP request handler, part of the abstract Delivery Service API architecture.
 * 
 */
public class WebDAVDeliveryRequestHandler 
	implements DeliveryRequestHandler, WebDAVPropertyDefinitions
{
	
	public void submitRequest(DeliveryRequest pRequest) throws DeliveryException {
		
		// Any other request type fails this cast before the status is set.
		WebDAVDeliveryRequest request = (WebDAVDeliveryRequest) pRequest;
		InputStream in = null;
		OutputStream out = null;
		HTTPClient hclient = null;
		

		DeliveryUtil.log(this,"submitRequest(): called",
						 1, 
						 request.getProperties());

		request.setStatus(15);

		StringBuffer url = new StringBuffer();
		if (request.getStringProperty("ENCTYPE:String") != null &&
			request.getStringProperty("ENCTYPE:String").equalsIgnoreCase("ssl"))
		{
			url.append("https://");
		} 
		else 
		{
			url.append("http://");
		}
		
		int port = request.getIntegerProperty("PORT:Integer", 80);
		url.append(request.getStringProperty("HOST:String")).append(":").append(port + "");
		
		String encoding = request.getStringProperty("URL_CHARACTER_ENCODING:String");
		String remoteDir = request.getStringProperty("WEBDAV_REMOTE_DIRECTORY:String");
		if( encoding != null )
		{
		    // Encoding is applied before the slash checks, so the checks see the encoded
		    // directory.
		    remoteDir = DeliveryUtil.encodeDirectoryName(remoteDir, encoding);
		}
		
		// Ensures exactly the slashes needed: "reports" becomes "/reports/", while "/reports/" is
		// appended unchanged.
		if( !remoteDir.startsWith("/"))
		{
			url.append('/');
		} // if

		url.append(remoteDir);
		
		if ( !remoteDir.endsWith("/"))
		{
			url.append('/');
		} // if

		// The file name is run through StringUtil.format with the current date before any
		// encoding, so each submission can get a different name.
		String filename 
			= StringUtil.format(request.getStringProperty("WEBDAV_REMOTE_FILENAME:String"), new Date());
		if( encoding != null )
		{
		    filename = DeliveryUtil.encodeDirectoryName(filename, encoding);
		}
		
		url.append( filename );

		DeliveryUtil.log(this,"submitRequest(): taget URL :"+url.toString(), 
						 1, request.getProperties());

		// create an HTTP PUT request
		HTTPRequest hreq = new HTTPRequest(url.toString(), "PUT");

		hreq.setContentType( (String) request.getProperty("CONTENT_TYPE:String"));

		hreq.addRequestProperty("Connection", "Keep-Alive");
		
		try 
		{
			// if a default timeout value is set. 
			if ( request.getProperty("TIMEOUT:Integer") != null)
			{
				hreq.setTimeout(request.getIntegerProperty("TIMEOUT:Integer"));
				// The timeout value is also sent as the Keep-alive header value, in the same
				// string form it is stored in.
				hreq.addRequestProperty("Keep-alive", request.getStringProperty("TIMEOUT:Integer"));
			} // if

			//
			// check the secure schema
			//
			if (request.getStringProperty("ENCTYPE:String") != null && 
				request.getStringProperty("ENCTYPE:String").equalsIgnoreCase("ssl")) 
			{
				hreq.setUseSSL(true);
				DeliveryUtil.log(this,"openRequest(): Using SSL ", 
								 1, 
								 request.getProperties());
				
				// A CA certificate file is used only on the SSL path; without ENCTYPE "ssl" it is
				// ignored.
				if (request.getProperty("CA_CERT_FILE:String") != null) 
				{
					hreq.setCACertFile(request.getStringProperty("CA_CERT_FILE:String"));
					DeliveryUtil.log(this,
						"openRequest(): CA Certification file specified : " +
										 request.getStringProperty("CA_CERT_FILE:String"), 
										 1, 
										 request.getProperties());
				} // if
			} // if

			//------ PROXY SETTINGS
			if (request.getProperty("PROXY_HOST:String") != null) 
			{
				// This reuses the port variable after the target URL has already been built, so
				// the server port in the URL is unaffected.
				port = request.getIntegerProperty("PROXY_PORT:Integer", 80);				
				hreq.setProxy(request.getStringProperty("PROXY_HOST:String"), port);
			} 
			else if (request.getBooleanProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean")) 
			{     
			    // The system proxy is consulted only when no explicit PROXY_HOST is given; the
			    // explicit setting takes precedence.
			    hreq.setProxy(DeliveryUtil.getSystemProxySettings(url.toString()));
			}

			// Proxy auth types are compared ignoring case; any value other than digest or basic
			// sets no proxy credentials.
			if (request.getProperty("PROXY_AUTHTYPE:String") != null) 
			{
				if (request.getStringProperty("PROXY_AUTHTYPE:String").equalsIgnoreCase("digest")) 
				{
					hreq.setProxyDigestAuthentication(
									  request.getStringProperty("PROXY_USERNAME:String"),
									  request.getStringProperty("PROXY_PASSWORD:String"));
				} 
				if (request.getStringProperty("PROXY_AUTHTYPE:String").equalsIgnoreCase("basic")) 
				{
					hreq.setProxyBasicAuthentication(
									 request.getStringProperty("PROXY_USERNAME:String"),
									 request.getStringProperty("PROXY_PASSWORD:String"));
				}
			}

			//---- CONNECTION SETTINGS
			// setting credentials for a password protected Resource.
			if (request.getStringProperty("USERNAME:String") != null && 
				request.getStringProperty("PASSWORD:String") != null ) 
			{
				// Server auth type matching is case-sensitive here. Any value other than exact
				// "basic", including an absent AUTHTYPE, selects digest, and credentials are set
				// only when both username and password exist.
				if (request.getStringProperty("AUTHTYPE:String") != null &&
					request.getStringProperty("AUTHTYPE:String").equals("basic")) 
				{
					hreq.setBasicAuthentication(request.getStringProperty("USERNAME:String"), 
												request.getStringProperty("PASSWORD:String"));
				} 
				else 
				{
					hreq.setDigestAuthentication(request.getStringProperty("USERNAME:String"), 
												 request.getStringProperty("PASSWORD:String"));
				} // if
			} // if
	
			if( request.getProperty("WEBDAV_USE_FULL_URL:String") != null )
			{
			    hreq.setUseFullURL(request.getBooleanProperty("WEBDAV_USE_FULL_URL:String"));
			}
			// With buffering off, the body length has to be fixed by one of the two modes chosen
			// next.
			hreq.setIsBuffered(false);
			
			// Without chunking the length must be known: the explicit CONTENT_LENGTH first, then
			// the length of the stream read whole. A failure to read it switches to chunked mode.
			boolean b = request.getBooleanProperty("WEBDAV_USE_CHUNKED_BODY:String");
			hreq.setIsChunked(b);
			if( !b )
			{
			    if( request.getProperty("CONTENT_LENGTH:Integer") != null ) {
			        hreq.setContentLength(request.getIntegerProperty("CONTENT_LENGTH:Integer"));
			    } else {
			        // fall back to chunked mode when the length cannot be determined
			        try {
			            // available() gives only the bytes readable without blocking, so it
			            // matches the content length only when the whole content is buffered;
			            // the stream is read whole instead.
			            byte[] doc = ( (InputStream) request.getProperty("CONTENT:InputStream")).readAllBytes();
			            // readAllBytes has consumed the original stream, so it is replaced by a
			            // byte-array stream. The copy later read for upload then carries the same
			            // bytes, and the declared length matches them.
			            request.addProperty("CONTENT:InputStream", new java.io.ByteArrayInputStream(doc));
			            hreq.setContentLength(doc.length);
			        } catch ( Exception e ) {
			            DeliveryUtil.log(this, 
			                    "submitRequest(): Error happened while getting the document " +
			                    "length, force to use HTTP chunked mode.",
			                    1, request.getProperties());
			            hreq.setIsChunked(true);
			        }
			    }
			}
			
			// open the HTTP request stream
	        hclient = new HTTPClient(request.getProperties());
	    	// The request configuration must be complete before openRequest, since the returned
	    	// stream is what the body is written to.
	    	out = hclient.openRequest(hreq);

	    	// write the content to the HTTP stream.
	    	DeliveryUtil.log(this,"submitRequest(): Writing the document to the server stream. ", 
	    	                 1, request.getProperties());
	    	in = (InputStream) request.getProperty("CONTENT:InputStream");
			// The content is read from the property at this point, so it picks up the byte-array
			// copy if the length fallback made one.
			int len = DeliveryUtil.readWrite(in, out);

			// done - submit the HTTP request and get the HTTPResponse
			DeliveryUtil.log(this,"submitRequest(): "+len+" bytes have sent to the server." , 
			                 1, request.getProperties());
			// The response is taken first and the request closed afterwards; the finally block
			// calls closeRequest again as part of its cleanup.
			HTTPResponse hres = hclient.submitRequest();
			hclient.closeRequest();
	
			if (hres.getBody() != null ) 
			{
				DeliveryUtil.log(this,"submitRequest(): HTTP resnponse dump :" 
								 + HTTPUtil.getAsciiDump(hres.getBody()),
								 1, request.getProperties());
				// ISO-8859-1 maps each byte to one character, so any response body turns into a
				// message without a decoding error.
				request.setStatusMessage(new String(hres.getBody(), "ISO-8859-1"));
			} // if
			
			// Only these four codes count as success. Codes outside both the success list and the
			// 401, 400 and 500 ranges, such as 3xx or 207, keep the status set at the start.
			if(	hres.getStatusCode() == 201 ||
				hres.getStatusCode() == 204 ||
				hres.getStatusCode() == 202 ||
				hres.getStatusCode() == 200 ) 
			{
				request.setStatus(0);
			}
			else
			{
				// TODO: make a more precise handling of the status response.
				if( hres.getStatusCode() == 401 )
				{
					// 401 is tested before the general 400 range, so it gets its own status.
					request.setStatus(17);
				} 
				else if( hres.getStatusCode() >= 500 )
				{
						request.setStatus(12);
				} 
				else if( hres.getStatusCode() >= 400 )
				{
						request.setStatus(16);
				}
			}
			
			DeliveryUtil.log(this,"submitRequest(): Exiting submitRequest()", 
			                 1, request.getProperties());
			
		} 
		catch (Exception t) 
		{
		    // Any exception in this block, including those from opening, writing or submitting,
		    // sets this status and an "Internal error" message before being wrapped and rethrown.
		    request.setStatus(19);
			request.setStatusMessage("Failed : Internal error : "+t.getMessage());
			throw new DeliveryException(t);
		} 
		finally 
		{
		    // Each cleanup step is wrapped separately, so a failure to close the output stream
		    // does not skip releasing the client.
		    try { out.close(); } catch (Exception ignored) {}
			try { 
			    hclient.closeRequest();
			    hclient = null;
			    out = null;
			    in = null;
			} catch(Exception ignored) {
			    hclient = null;
			    out = null;
			    in = null;
			}
			
		} // finally 
	} // submitRequest

    public void updateRequestStatus(DeliveryRequest pRequest)
        throws DeliveryException
    {
    }

} // class
