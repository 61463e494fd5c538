/*
 * Uploads report content to Oracle Object Storage and records the outcome as a numeric status on
 * the request. submitRequest builds an ObjectStorageServiceClient from the request and looks up
 * the namespace when none is set. It then joins the remote directory and file name into one object
 * name, works out the content length, and hands the stream, metadata and headers to putObject. The
 * status moves from 15 while running to 0 on success, or to 12, 16 or 19 depending on the failure.
 * testConnection reuses the namespace lookup as a probe of the connection settings.
 */
package oracle.xdo.delivery.iaas.objectstorage;

import java.io.InputStream;
import java.util.Hashtable;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * The request handler implementation for Oracle Object Storage Service
 */
public class ObjectStorageServiceDeliveryRequestHandler implements DeliveryRequestHandler 
{
    /**
     * Every failure is logged, sets a status and message on the request, and is rethrown, so
     * callers see both the exception and the recorded status.
     */
    @Override
    public void submitRequest(DeliveryRequest pRequest) 
        throws DeliveryException
    {
        ObjectStorageServiceDeliveryRequest request = null;
        
        try {
            request = (ObjectStorageServiceDeliveryRequest) pRequest;
            // 15 marks the request as in progress; it stays there if an
            // ObjectStorageServiceException carries a status code below 400.
            request.setStatus(15);
            
            DeliveryUtil.log(this, "submitRequest(): Called", 1, request.getProperties());

            //
            // [1] Namespace name
            //  If not defined, retrieve namespace name for the Oracle Object Storage account.  
            // 
            String compartmentId = request.getStringProperty(ObjectStorageServicePropertyDefinitions.OSS_COMPARTMENT_ID);
            ObjectStorageServiceClient client = new ObjectStorageServiceClient(request);
            
            String namespace = request.getStringProperty(ObjectStorageServicePropertyDefinitions.OSS_NAMESPACE_NAME);
            if(namespace == null || namespace.isEmpty())
            {
                namespace = client.getNamespace(compartmentId);
                // The looked-up namespace is written back to the request, so later reads of that
                // property see it without another lookup.
                request.addProperty(ObjectStorageServicePropertyDefinitions.OSS_NAMESPACE_NAME, namespace);
            }
            
            //
            // [2] Basic upload information
            // 
            String bucket = request.getStringProperty(ObjectStorageServicePropertyDefinitions.OSS_BUCKET_NAME);
            String remoteDirectory = request.getStringProperty(ObjectStorageServicePropertyDefinitions.OSS_REMOTE_DIRECTORY);
            String remoteFileName = request.getStringProperty(ObjectStorageServicePropertyDefinitions.OSS_REMOTE_FILENAME);
            
            DeliveryUtil.log(this, "submitRequest(): Request properties : bucket=" + bucket + ", remoteDirectory=" + remoteDirectory + ", remoteFileName=" + remoteFileName, 
                             1, request.getProperties());

            // - Sanitize remoteDirectory and remoteFileName
            for(;remoteDirectory != null && remoteDirectory.startsWith("/");)
            {
                remoteDirectory = remoteDirectory.substring(1);
            }
            for(;remoteDirectory != null && remoteDirectory.endsWith("/");)
            {
                remoteDirectory = remoteDirectory.substring(0, remoteDirectory.length() - 1);
            }            
            for(;remoteFileName != null && remoteFileName.startsWith("/");)
            {
                remoteFileName = remoteFileName.substring(1);
            }
            for(;remoteFileName != null && remoteFileName.endsWith("/");)
            {
                remoteFileName = remoteFileName.substring(0, remoteFileName.length() - 1);
            }
            
            DeliveryUtil.log(this, "submitRequest(): Updated properties : bucket=" + bucket + ", remoteDirectory=" + remoteDirectory + ", remoteFileName=" + remoteFileName, 
                             1, request.getProperties());
            
            // Slashes have already been stripped from both ends of each part, so exactly one
            // separator joins them; for example, directory "/reports/2/" and file "/a.pdf" give
            // "reports/2/a.pdf", and an empty or missing directory leaves just the file name.
            String objectName = (remoteDirectory != null && !remoteDirectory.isEmpty() ? remoteDirectory + "/" : "") + remoteFileName;

            DeliveryUtil.log(this, "submitRequest(): Request properties : bucket=" + bucket + ", objectName=" + objectName, 
                             1, request.getProperties());

            //
            // [3] Data and metadata information
            //
            
            // - Content data, length, and type
            InputStream is = (InputStream) request.getProperty("CONTENT:InputStream");
            // -1 is only an initial value; both branches below assign the length.
            long length = -1;
            if(request.getProperty("CONTENT_LENGTH:Integer") != null)
            {
                length = request.getIntegerProperty("CONTENT_LENGTH:Integer").longValue();            
            }
            else
            {
                // available() is only an estimate of bytes readable without blocking and may be
                // smaller than the full content, so the content is read whole to learn its length.
                byte[] content = is.readAllBytes();
                is = new java.io.ByteArrayInputStream(content);
                // Reading the whole stream into memory consumes the original, so the byte array
                // stream replaces it for the upload.
                length = content.length;
            }
            String contentType = request.getStringProperty("CONTENT_TYPE:String");
            String contentLanguage = request.getStringProperty(ObjectStorageServicePropertyDefinitions.OSS_CONTENT_LANGUAGE);
            String contentEncoding = request.getStringProperty(ObjectStorageServicePropertyDefinitions.OSS_CONTENT_ENCODING);
            
            // - Content metadata
            Hashtable metadata = (Hashtable) request.getProperty(ObjectStorageServicePropertyDefinitions.OSS_OBJECT_METADATA);
            
            DeliveryUtil.log(
                this, 
                "submitRequest(): Uploading object : available input=" + is.available() + ", length=" + length + ", contentType=" + contentType + ", contentLanguage=" + contentLanguage + ", contentEncoding=" + contentEncoding + ", metadata=" + (metadata != null ? metadata.toString() : ""), 
                1, 
                request.getProperties());            
            
            // The namespace, bucket and sanitized object name address the object; the length,
            // type, language, encoding and metadata go with the stream.
            client.putObject(namespace, bucket, objectName, is, length, contentType, contentLanguage, contentEncoding, metadata);

            // Status 0 is set only after putObject returns without throwing.
            request.setStatus(0);
            
            DeliveryUtil.log(this, "submitRequest(): Upload completed", 1, request.getProperties());
            
        } 
        catch(ObjectStorageServiceException ose)
        {
            // This branch must come before the DeliveryException one, because
            // ObjectStorageServiceException is a subclass and would otherwise be caught there as
            // an internal error.
            DeliveryUtil.log(this, ose, 4, request.getProperties());        
            // The HTTP status decides (getCode may be the JSON "code" field, not a number). Codes
            // below 400 leave the status at 15.
            if (ose.getStatusCode() >= 500) {
                // Server errors (5xx) map to 12 and client errors (4xx) map to 16; for example, a
                // 404 gives 16.
                request.setStatus(12);
            } else if (ose.getStatusCode() >= 400) {
                request.setStatus(16);
            }
            request.setStatusMessage(ose.getMessage());

            // Rethrown as is, so callers can still read getStatusCode and getCode.
            throw ose;             
        }
        catch(DeliveryException de)
        {
            DeliveryUtil.log(this, de, 4, request.getProperties());
            // 19 marks an internal failure, and the prefix makes the message read differently from
            // service errors.
            request.setStatus(19);
            request.setStatusMessage("Failed : Internal error : " + de.getMessage());
            throw de;
        }
        catch(Throwable e)
        {
            DeliveryUtil.log(this, e, 4, request.getProperties());
            request.setStatus(19);
            request.setStatusMessage("Failed : Internal error : " + e.getMessage());
            // Unchecked exceptions and errors are wrapped, so the method only throws
            // DeliveryException.
            throw new DeliveryException(e);
        }
        
        DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()", 1, request.getProperties());            
    }

    @Override
    public void updateRequestStatus(DeliveryRequest pRequest) 
        throws DeliveryException
    {
        // Does nothing, because the status is already final once submitRequest returns.
        return;
    }
    
    /**
     * Unlike submitRequest, this does no property checks or status updates; any failure from the
     * namespace lookup propagates to the caller, so a returned value is always true.
     */
    public boolean testConnection(DeliveryRequest pRequest)
        throws DeliveryException
    {
        ObjectStorageServiceDeliveryRequest request = (ObjectStorageServiceDeliveryRequest) pRequest;
        DeliveryUtil.log(this, "testConnection(): Called", 1, request.getProperties());
        
        DeliveryUtil.log(this, "testConnection(): Try calling namespace get API to test connection", 1, request.getProperties());            
        ObjectStorageServiceClient client = new ObjectStorageServiceClient(request);
        
        // A null compartment is passed here, unlike submitRequest, which uses the configured one;
        // a lookup that returns without throwing is taken as a working connection.
        String namespace = client.getNamespace(null);
        request.addProperty(ObjectStorageServicePropertyDefinitions.OSS_NAMESPACE_NAME, namespace);

        DeliveryUtil.log(this, "testConnection(): Successfully called container listing API.  namespace=" + namespace, 1, request.getProperties());            
        
        return true;
    }
}
