/*
 * Lists, uploads, downloads and deletes objects in an object storage service over HTTP. It uses an
 * endpoint URL and an auth token that come from the constructor, setToken or a DeliveryRequest's
 * properties. The public methods all go through five private request helpers: a container GET and
 * an object PUT, GET, HEAD and DELETE. Each helper checks the endpoint and token first, sends the
 * token as X-Auth-Token, turns the status code into a result or an exception, and closes the
 * request in a finally block. Uploads above LARGE_OBJECT_THRESHOLD are split into numbered segment
 * objects followed by a JSON manifest, and deletes first HEAD the object to decide whether its
 * segments go too. JSON listings are parsed with Gson into Container or Item arrays, while plain
 * listings are split into lines.
 */
package oracle.xdo.delivery.objectstorage;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.apps.fnd.util.URLEncoder;
import oracle.xdo.common.io.BoundInputStream;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.http.HTTPRequest;
import oracle.xdo.delivery.http.HTTPResponse;

public class ObjectStorageClient extends AbstractObjectStorageClient implements ObjectStoragePropertyDefinitions {
    /**
     * The cast to long comes before the multiplication because 5*1024*1024*1024 is 5368709120,
     * which is beyond int's maximum of 2147483647, so int arithmetic would overflow. A stated
     * length of exactly this many bytes still goes up as one object.
     */
    public static final long LARGE_OBJECT_THRESHOLD = (long) 5 * 1024 * 1024 * 1024; // 5GB

    /**
     * Base URL that every request URL starts from; container and object paths are appended after a
     * slash. If it is null or empty, every request helper throws DeliveryException before building
     * a request.
     */
    private String mEndpointURL = null;
    /**
     * Sent as the X-Auth-Token header on every request. If it is null or empty, every request
     * helper throws DeliveryException before building a request.
     */
    private String mToken = null;


    /**
     * Stores both values without checking them; they are only validated when a request helper
     * runs.
     */
    public ObjectStorageClient(String endpointURL, String token) {
        mEndpointURL = endpointURL;
        mToken = token;

    }

    /**
     * Runs the superclass setup with the request, then reads the endpoint URL and token from the
     * request's properties.
     */
    public ObjectStorageClient (DeliveryRequest request) {
        super(request);
        setProperties(request);
    }

    /**
     * Replaces the token used by every request made after this call; the new value is not checked
     * until the next request.
     */
    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Sets/refreshes the property values from DeliveryRequest.
     * @param request the DeliveryRequest instance
     */
    @Override
    protected void setProperties(DeliveryRequest request) {
        // The superclass properties are set first. The two fields below are then overwritten only
        // when their property is present, so a missing URI or token keeps the value already held
        // instead of resetting it to null.
        super.setProperties(request);
        if (request.getProperty("URI:String") != null)
            mEndpointURL = request.getStringProperty("URI:String");
        if (request.getProperty("OSC_AUTH_TOKEN:String") != null)
            mToken = request.getStringProperty("OSC_AUTH_TOKEN:String");

    }

    /**
     * This is a convenient method for listContainers(int, String, String)
     * operation. This is equivalent to listContainers(-1, null, null).
     * Returns container names in an array.
     */
    public String[] listContainers() throws DeliveryException {
        // A limit of -1 falls outside 0..10000, so no limit parameter is sent, and the null
        // markers add no parameters either.
        return listContainers(-1, null, null);
    }

    /**
     * Returns container names in an array.
     * @return container names in an array.
     */
    public String[] listContainers(
            int limit,
            String marker,
            String end_marker) throws DeliveryException {
        // The arguments are placed by position into listObjects's (container, delimiter,
        // end_marker, limit, marker, path, prefix) order. Because container is null, containerGet
        // requests the endpoint URL itself rather than a container path.
        return listObjects(null, null, end_marker, limit, marker, null, null);
    }

    /**
     * Returns container details in an array of Container instances.
     * @return  array of Container instances.
     */
    public Container[] listContainersDetail() throws DeliveryException {
        return listContainersDetail(-1, null, null);
    }

    /**
     * Returns container details in an array of Container instances.
     * @return  array of Container instances.
     */
    public Container[] listContainersDetail(
            int limit,
            String marker,
            String end_marker) throws DeliveryException {
        // Asks for the JSON format at the endpoint URL. A 204 or a missing body leaves res null,
        // and the method then logs and returns null rather than an empty array.
        byte[] res = containerGet(null, null, end_marker, "json", limit, marker, null, null);
        if (res != null && res.length > 0) {
            try {
                Gson gson = new Gson();
                // Gson maps each JSON entry onto a Container by field name; fields absent from the
                // JSON keep their default values.
                return gson.fromJson(new String(res, "utf-8"), Container[].class);
            } catch (UnsupportedEncodingException e) {
                DeliveryUtil.log(this, e, 4, null);
                return null;
            }
        } else {
            DeliveryUtil.log(this, "Response body is null.", 5, null);
            return null;
        }
    }

    /**
     * This is a convenient method for listObjects(String, String, String, int, String, String, String)
     * operation. This is equivalent to listObjects(container, null, null, -1, null, null, null);
     * @param container [required pathVariable, string] - Name of the container.
     * @return object names (in the specified container and its subdirectories), in array.
     */
    public String[] listObjects(String container) throws DeliveryException {
        // Passes -1 as the limit and null for every other option, so the listing request carries
        // no query parameters at all.
        return listObjects(container, null, null, -1, null, null, null);
    }

    /**
     * Returns object names (in the specified container and its sub directories), in array.
     */
    public String[] listObjects(
            String container,
            String delimiter,
            String end_marker,
            int limit,
            String marker,
            String path,
            String prefix) throws DeliveryException {
        // containerGet never adds a "plain" format to the query, so this listing is requested with
        // no format parameter.
        byte[] res = containerGet(container, delimiter, end_marker, "plain", limit, marker, path, prefix);
        if (res != null && res.length > 0) {
            try {
                // One name per line: a body of "a.pdf\nb.pdf\n" becomes {"a.pdf", "b.pdf"},
                // because String.split drops trailing empty strings. Any failure while decoding is
                // logged and turned into a null result.
                return new String(res, "utf-8").split("\n");
            } catch (Exception e) {
                DeliveryUtil.log(this, e, 4, null);
                return null;
            }
        } else {
            DeliveryUtil.log(this, "Response body is null.", 5, null);
            return null;
        }
    }

    /**
     * Returns object/directory details (in the specified container) in an array of Item instances.
     * @param container [required pathVariable, string] - Name of the container.
     * @return  array of Item instances.
     */
    public Item[] listObjectsDetail(
            String container,
            String delimiter,
            String end_marker,
            int limit,
            String marker,
            String path,
            String prefix) throws DeliveryException {
        // Same request as listObjects but with format=json, so the entries come back as JSON for
        // Gson to map onto Item.
        byte[] res = containerGet(container, delimiter, end_marker, "json", limit, marker, path, prefix);
        if (res != null && res.length > 0) {
            try {
                Gson gson = new Gson();
                return gson.fromJson(new String(res, "utf-8"), Item[].class);
            } catch (UnsupportedEncodingException e) {
                DeliveryUtil.log(this, e, 4, null);
                return null;
            }
        } else {
            DeliveryUtil.log(this, "Response body is null.", 5, null);
            return null;
        }
    }

    /**
     * Uploads the given input stream to the container/object.
     * Streams longer than LARGE_OBJECT_THRESHOLD are uploaded as a large object.
     *
     * @throws DeliveryException
     */
    public void uploadObject(
            String container,
            String object,
            InputStream is,
            long length,
            String contentType,
            Date deleteAt,
            Hashtable metadata)
                    throws DeliveryException {
        // length is the caller's stated byte count. 5368709120 bytes or fewer, including 0 or a
        // negative unknown length, go up in a single PUT; anything larger is segmented.
        // uploadLargeObject is given null here, so segment numbering starts at 0.
        if (length <= LARGE_OBJECT_THRESHOLD)
            containerObjectPut(container, object, is, length, contentType, false, deleteAt, metadata);
        else
            uploadLargeObject(container, object, is, contentType, deleteAt, metadata, null);
    }


    /**
     * Uploads the given input stream as a large object to Object storage.
     * <p>
     * Creates a manifest for the large object.  If the previous uploaded data specified,
     * then picks up the segment data from them.
     * </p>
     *
     * @param container The name of the destination cotnainer.
     * @param object The name of the destination object.
     * @param is The input stream.
     * @param contentType The content type.
     * @param deleteAt @see #uploadObject(String, String, InputStream, long, String, Date, Hashtable).
     * @param metadata @see #uploadObject(String, String, InputStream, long, String, Date, Hashtable).
     * @param uploaded LinkedHashMap&#60;String, Hashtable&#62; of the previous uploaded object name -
     * response property values mapping data.
     * @throws DeliveryException if an error occurs.
     */
    public void uploadLargeObject(String container, String object, InputStream is, String contentType,
            Date deleteAt, Hashtable metadata, LinkedHashMap<String, Hashtable> uploaded)
                    throws DeliveryException {

        // Segment numbers continue after any segments uploaded earlier: with three entries in
        // uploaded, the new segments are named object_3, object_4 and so on.
        int fileId = 0;
        // Counts only the bytes uploaded by this call, not those recorded in uploaded; it is
        // reported on ObjectStorageException.
        long uploadedLength = 0;

        // The caller's map is filled in place, so after a failure it holds every segment that
        // completed, with earlier ones first.
        if (uploaded != null)
            fileId += uploaded.size();
        else
            uploaded = new LinkedHashMap<String, Hashtable>();

        try {
            // The loop ends only when a read reports end of stream, so a stream whose available()
            // returns 0 before its end is still read in full.
            PushbackInputStream pis = new PushbackInputStream(is);
            is = pis;
            // Each pass uploads one segment. hasMoreData consumes a byte only to push it back, so
            // a segment ending exactly at end of stream leaves no empty trailing segment. An empty
            // stream uploads no segments, but the manifest is still written.
            for (int idx = 0; hasMoreData(pis); idx++) {
                // available() is only logged; it plays no part in deciding when the loop stops.
                DeliveryUtil.log(this, "idx="+idx+", avaiable="+is.available(), 1, null);
                // Every segment reads from the same pushback stream through a BoundInputStream
                // constructed with LARGE_OBJECT_THRESHOLD, so whatever one segment leaves unread
                // is where the next pass starts.
                java.io.InputStream bis = new BoundInputStream (is, LARGE_OBJECT_THRESHOLD);
                // Segment names are the object name, an underscore and a running number, for
                // example report.pdf_0, report.pdf_1.
                String subFileName = object+"_"+(fileId++);
                // -1L marks the length as unknown, so containerObjectPut sends the segment with
                // chunked transfer encoding. deleteAt and metadata are applied to every segment.
                Hashtable response = containerObjectPut(container, subFileName, bis, -1L, contentType, false, deleteAt, metadata);
                // Keyed by the encoded container/object path, which is the form the manifest
                // entries carry. Insertion order here becomes the segment order in the manifest.
                uploaded.put(createObjectPath(container, subFileName), response);
                // containerObjectPut overwrites this key with the request's content length, and
                // the cast to Long relies on that stored value being a Long.
                long segmentLength = (Long)response.get("content-length");
                uploadedLength += segmentLength;
                DeliveryUtil.log(this, "Uploaded segment length="+segmentLength+", total="+uploadedLength, 1, null);
                bis = null;
            }

            // Create a manifest and upload it.
            LargeObjectElement[] filelist = new LargeObjectElement[uploaded.size()];
            // Walks uploaded in insertion order, so segments from earlier calls come first,
            // followed by those from this call.
            int i = 0;
            for (Map.Entry<String, Hashtable> entry : uploaded.entrySet()) {
                String path = entry.getKey();
                Hashtable props = entry.getValue();
                // Each manifest entry pairs a segment path with the ETag and size recorded for it.
                filelist[i++] = new LargeObjectElement(
                        path,
                        (String)props.get("etag"),
                        (Long)props.get("content-length"));
            }

            Gson gson = new Gson();
            // Gson writes the array as a JSON array with one object per segment, using
            // LargeObjectElement's field names.
            String manifest = gson.toJson(filelist);
            DeliveryUtil.log(this, "Manifest="+ manifest, 1, null);
            // The manifest is stored under the target object name with multipart-manifest=put and
            // chunked transfer. deleteAt and metadata are not sent with it, only with the
            // segments.
            containerObjectPut(
                    container, object, new ByteArrayInputStream(manifest.getBytes("utf-8")),
                    -1L, contentType, true, null, null);
        }
        catch (ObjectStorageException ose) {
            // The segment map and this call's byte count are attached to the exception. A caller
            // can then pass the map back as uploaded on a later call, which numbers new segments
            // after it and lists all of them in that call's manifest.
            ose.setUploadedSegmentData(uploaded);
            ose.setUploadedLength(uploadedLength);
            throw ose;
        } catch (Exception e) {
            // Any exception other than ObjectStorageException, such as an IOException from the
            // stream or a DeliveryException from containerObjectPut, is wrapped without the
            // segment data.
            throw new DeliveryException(e);
        }
    }

    /**
     * Downloads the specified object in the specified container.
     */
    public void downloadObject(
            String container,
            String object,
            OutputStream os)
                    throws DeliveryException {
        // No manifest flag and no range, so the object's content request is sent with os as the
        // destination; the returned headers are discarded.
        containerObjectGet(container, object, false, null, os);
    }

    /**
     * Deletes the object in the specified container.
     * A static large object is deleted together with its segments.
     *
     * @throws DeliveryException
     */
    public void deleteObject(String container, String object) throws DeliveryException  {
        boolean multipart = false;
        // HEAD returns null without sending a request when container or object is null or empty.
        // multipart then stays false, and the DELETE below throws for the same empty name.
        Hashtable props = containerObjectHead(container, object);
        if (props != null) {
            // The header value must equal "True" exactly; any other value, or a missing header,
            // leads to a delete without multipart-manifest=delete.
            if ("True".equals(props.get("x-static-large-object"))) {
                multipart = true;
            }
        }
        // When multipart is true, the DELETE URL carries multipart-manifest=delete, which asks the
        // service to remove the segments listed in the manifest together with it.
        containerObjectDelete(container, object, multipart);
    }

    /**
     * List objects (and directories) in a container [GET /v1/{account}/{container}])
     *
     * @param container [required pathVariable, string] - Name of the container.
     * @param delimiter [optional queryParam, string] - A delimiter value.
     * @param end_marker [optional queryParam, string] - Returned items' names are listed before this value.
     * @param format [optional queryParam, string] - 'json', 'plain' or 'xml'
     * @param limit [optional queryParam, integer] - Maximum number of objects returned in the response body.
     * @param marker [optional queryParam, string] - Returned items' names are listed after this value.
     * @param path [optional queryParam, string] - A path value, for navigating directory structures.
     * @param prefix [optional queryParam, string] - A prefix value, for navigating directory structures.
     * @return the response body, or null if there is no content.
     * @throws DeliveryException
     */
    private byte[] containerGet(
            String container,
            String delimiter,
            String end_marker,
            String format,
            int limit,
            String marker,
            String path,
            String prefix)
                    throws DeliveryException {
        // Checks run endpoint first, then token, and each failure throws from the else branches at
        // the end of the method. No container check is made, because a null or blank container
        // means the endpoint URL itself is listed.
        if (mEndpointURL != null && !mEndpointURL.isEmpty()) {
            if (mToken != null && !mToken.isEmpty()) {
                // A limit above 10000 is only logged here; the range check below then leaves it
                // out of the query.
                if (limit > 10000) {
                    DeliveryUtil.log(ObjectStorageClient.class, "Limit parameter exceeds the maximum value (10000).  The parameter is ignored.", 5, null);
                }
                // Each present parameter is appended with a leading &, always in the order
                // delimiter, end_marker, format, limit, marker, path, prefix. The first & is
                // dropped when the URL is built.
                StringBuffer params = new StringBuffer();
                if (delimiter != null && !delimiter.isEmpty()) {
                    params.append("&delimiter=" + URLEncoder.encode(delimiter, "UTF-8"));
                }
                if (end_marker != null && !end_marker.isEmpty()) {
                    params.append("&end_marker=" + URLEncoder.encode(end_marker, "UTF-8"));
                }
                // "plain" is never sent; only other formats, such as "json", become a format
                // parameter.
                if (format != null && !format.isEmpty() && !"plain".equals(format)) {
                    params.append("&format=" + URLEncoder.encode(format, "UTF-8"));
                }
                // -1 and anything above 10000 are omitted, while 0 is sent as limit=0.
                if (limit >= 0 && limit <= 10000) {
                    params.append("&limit=" + Integer.toString(limit));
                }
                if (marker != null && !marker.isEmpty()) {
                    params.append("&marker=" + URLEncoder.encode(marker, "UTF-8"));
                }
                if (path != null && !path.isEmpty()) {
                    params.append("&path=" + URLEncoder.encode(path, "UTF-8"));
                }
                if (prefix != null && !prefix.isEmpty()) {
                    params.append("&prefix=" + URLEncoder.encode(prefix, "UTF-8"));
                }
                String url = mEndpointURL;
                // A container that is blank after trimming is treated as absent. A non-blank name
                // is appended as given, without trimming or encoding.
                if (container != null && !"".equals(container.trim())) {
                    url += "/" + container;
                }
                // Example: a limit of 100 and a prefix of reports give params
                // "&limit=100&prefix=reports", so the URL ends in "?limit=100&prefix=reports".
                if (params.length() > 0) {
                    url += "?" + params.substring(1);
                }
                DeliveryUtil.log(ObjectStorageClient.class, "Request URL: GET " + url, 1, null);

                HTTPRequest req = createHttpRequest(url, "GET");
                req.addRequestProperty("X-Auth-Token", mToken);

                // Submit HTTP client.
                HTTPClient httpClient = new HTTPClient();
                // Stays null for a 204 and for a 200 without a body; callers log that case and
                // return null.
                byte[] bytes = null;
                try {
                    // Uses the one-argument submitRequest, whose response body is read back below
                    // as a byte array.
                    HTTPResponse res = httpClient.submitRequest(req);

                    if (res != null) {
                        switch (res.getStatusCode()) {
                        case 200:
                            try {
                                if (res.getBody() != null) {
                                    // The whole body is decoded and logged at level 1 before being
                                    // returned, so a long listing appears in full in the log.
                                    DeliveryUtil.log(ObjectStorageClient.class,
                                            "Response status="+ res.getStatusCode()
                                            + ", message="+res.getStatusMessage()
                                            + ", body="+(new String(res.getBody(), "utf-8")),
                                            1, null);
                                    bytes = res.getBody();
                                } else
                                    DeliveryUtil.log(ObjectStorageClient.class,
                                            "Response status="+ res.getStatusCode()
                                            + ", message="+res.getStatusMessage()
                                            + ", body=null",
                                            1, null);
                            } catch (UnsupportedEncodingException e) {
                                DeliveryUtil.log(ObjectStorageClient.class, e, 4, null);
                            }
                            break;
                        case 204:
                            DeliveryUtil.log(ObjectStorageClient.class,
                                    "Response status="+ res.getStatusCode()
                                    + ", message="+res.getStatusMessage()
                                    + ", body=null",
                                    1, null);
                            break;
                        case 401:
                            // 401 gets its own exception type, so callers can tell an
                            // authentication failure apart from other status codes.
                            throw new UnauthorizedException(res);
                        default:
                            DeliveryUtil.log(ObjectStorageClient.class, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                            // Every other status is logged and raised as an ObjectStorageException
                            // built from the response.
                            throw new ObjectStorageException(res);
                        }
                    } else
                        throw new DeliveryException("Response is null");
                } finally {
                    // Runs on success and on every exception, including the status exceptions
                    // thrown inside the switch.
                    httpClient.closeRequest();
                }
                return bytes;
            } else
                throw new DeliveryException("Token is null or emptry");
        } else
            throw new DeliveryException("Endpoint URL is null or emptry");
    }

    /**
     * Create or replace object [PUT /v1/{account}/{container}/{object}]
     *
     * @param container [required pathVariable, string] - Name of the container.
     * @param object [required pathVariable, string] - Name of the object.
     * @param contentType
     * @param deleteAt [optional header, integer] - Sets the time for deletion of an object, sent in UNIX time notation.
     * @param metadata [optional header, string] - Contains the metadata items for the object.
     * @return the response header properties, with the request content length.
     * @throws DeliveryException
     */
    private Hashtable containerObjectPut(
            String container,
            String object,
            InputStream is,
            long length,
            String contentType,
            boolean isMultipartManifest,
            Date deleteAt,
            Hashtable metadata)
                    throws DeliveryException {
        // Validation runs endpoint, token, container, then object; the matching DeliveryException
        // is thrown from the else branches at the end.
        if (mEndpointURL != null && !mEndpointURL.isEmpty()) {
            if (mToken != null && !mToken.isEmpty()) {
                if (container != null && !container.isEmpty()) {
                    if (object != null && !object.isEmpty()) {
                        // A null stream is logged and null is returned without sending any
                        // request.
                        if (is == null) {
                            DeliveryUtil.log(ObjectStorageClient.class, "Input stream is null", 5, null);
                            return null;
                        }
                        // createObjectURL trims stray slashes and percent-encodes both names while
                        // keeping / as a separator.
                        String url = createObjectURL(mEndpointURL, container, object);
                        // Set only when uploadLargeObject writes the manifest; the query flag
                        // tells the service that the body is a segment manifest.
                        if (isMultipartManifest) {
                            url += "?multipart-manifest=put";
                        }
                        DeliveryUtil.log(ObjectStorageClient.class, "Request URL: PUT " + url, 1, null);

                        HTTPRequest req = createHttpRequest(url, "PUT");
                        req.addRequestProperty("X-Auth-Token", mToken);

                        if (contentType != null && !contentType.isEmpty())
                            req.addRequestProperty("Content-Type", contentType);
                        if (deleteAt != null) {
                            // Date.getTime() is in milliseconds, while the header is in whole
                            // seconds: 1700000000999 ms becomes 1700000000.
                            req.addRequestProperty("X-Delete-At", Long.toString(deleteAt.getTime()/1000));
                        }
                        // Each metadata entry becomes its own X-Object-Meta-<key> header built
                        // from toString() of the key and value. A Hashtable holds no null keys or
                        // values, so neither toString call meets null.
                        if (metadata != null) {
                            Iterator iter = metadata.keySet().iterator();
                            while (iter.hasNext()) {
                                String key = iter.next().toString();
                                String value = metadata.get(key).toString();
                                req.addRequestProperty("X-Object-Meta-" + key, value);
                            }
                        }
                        req.setBody(is);
                        // A positive length is sent as a fixed Content-Length. Zero or a negative
                        // length, such as the -1L used for segments and the manifest, switches to
                        // chunked transfer so the size need not be known beforehand.
                        if (length > 0) {
                            req.setIsChunked(false);
                            req.setContentLength(length);
                        } else {
                            req.setIsChunked(true);
                        }

                        // Submit HTTP client.
                        HTTPClient httpClient = new HTTPClient();
                        try {
                            HTTPResponse res = httpClient.submitRequest(req);

                            if (res != null) {
                                switch (res.getStatusCode()) {
                                // 201 is the only status treated as success; 200 or 204 from a PUT
                                // falls to the default branch and throws.
                                case 201:
                                    DeliveryUtil.log(ObjectStorageClient.class,
                                            "Successfully written data: Content-Length="+res.getHeaderProperty("content-length")
                                            + ", Content-Type=" + res.getHeaderProperty("content-type")
                                            + ", Date=" + res.getHeaderProperty("date")
                                            + ", ETag=" + res.getHeaderProperty("etag")
                                            + ", Last-Modified=" + res.getHeaderProperty("last-modified")
                                            + ", X-Timestamp=" + res.getHeaderProperty("x-timestamp")
                                            + ", X-Trans-Id=" + res.getHeaderProperty("x-trans-id"),
                                            1, null);
                                    Hashtable header = res.getHeaderProperties();
                                    // The request's content length is stored over any response
                                    // content-length value, and uploadLargeObject reads its
                                    // segment sizes from here.
                                    header.put("content-length", req.getContentLength());
                                    return header;
                                case 401:
                                    throw new UnauthorizedException(res);
                                default:
                                    DeliveryUtil.log(ObjectStorageClient.class, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                                    throw new ObjectStorageException(res);
                                }
                            } else
                                throw new DeliveryException("Response is null");
                        } finally {
                            // Runs on success and on every exception thrown by the status switch.
                            httpClient.closeRequest();
                        }
                    } else
                        throw new DeliveryException("Object is null or empty");
                } else
                    throw new DeliveryException("Container is null or empty");
            } else
                throw new DeliveryException("Token is null or emptry");
        } else
            throw new DeliveryException("Endpoint URL is null or emptry");
    }


    /**
     * Get object content [GET /v1/{account}/{container}/{object}]
     *
     * @param container [required pathVariable, string] - Name of the container.
     * @param object [required pathVariable, string] - Name of the object.
     * @throws DeliveryException
     * @return the response header properties.
     */
    private Hashtable containerObjectGet(
            String container,
            String object,
            boolean isMultipartManifest,
            String range,
            OutputStream out
            )
                    throws DeliveryException {
        if (mEndpointURL != null && !mEndpointURL.isEmpty()) {
            if (mToken != null && !mToken.isEmpty()) {
                if (container != null && !container.isEmpty()) {
                    if (object != null && !object.isEmpty()) {
                        // Built the same way as for PUT, so the names are encoded identically for
                        // upload and download.
                        String url = createObjectURL(mEndpointURL, container, object);
                        // The manifest flag takes precedence and range is then ignored; otherwise
                        // a non-empty range is URL-encoded into a range query parameter.
                        if (isMultipartManifest) {
                            url += "?multipart-manifest=get";
                        } else if (range != null && !range.isEmpty()) {
                            url += "?range=" + URLEncoder.encode(range, "UTF-8");
                        }
                        DeliveryUtil.log(ObjectStorageClient.class, "Request URL: GET " + url, 1, null);

                        HTTPRequest req = createHttpRequest(url, "GET");
                        req.addRequestProperty("X-Auth-Token", mToken);

                        // Submit HTTP client.
                        HTTPClient httpClient = new HTTPClient();
                        try {
                            // The two-argument submitRequest is given out, which downloadObject
                            // supplies as the destination for the object's content; only the
                            // header map is returned from here.
                            HTTPResponse res = httpClient.submitRequest(req, out);
                            if (res != null) {
                                switch (res.getStatusCode()) {
                                // Only 200 is treated as success here; every other status except
                                // 401 throws ObjectStorageException.
                                case 200:
                                    DeliveryUtil.log(ObjectStorageClient.class,
                                            "Success: Accept-Ranges="+res.getHeaderProperty("accept-ranges")
                                            + ", Content-Disposition="+res.getHeaderProperty("content-disposition")
                                            + ",Content-Encoding="+res.getHeaderProperty("content-encoding")
                                            + ",Content-Length="+res.getHeaderProperty("content-length")
                                            + ",Content-Type="+res.getHeaderProperty("content-type")
                                            + ", Date="+res.getHeaderProperty("date")
                                            + ", ETag="+res.getHeaderProperty("etag")
                                            + ", Last-Modified="+res.getHeaderProperty("last-modified")
                                            + ", X-Delete-At="+res.getHeaderProperty("x-delete-at")
                                            + ", X-Object-Manifest="+res.getHeaderProperty("x-object-manifest")
                                            + ", X-Static-Large-Object="+res.getHeaderProperty("x-static-large-object")
                                            + ", X-Timestamp="+res.getHeaderProperty("x-timestamp")
                                            + ", X-Trans-Id="+res.getHeaderProperty("x-trans-id"),
                                            1, null);
                                    return res.getHeaderProperties();
                                case 401:
                                    throw new UnauthorizedException(res);
                                default:
                                    DeliveryUtil.log(ObjectStorageClient.class, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                                    throw new ObjectStorageException(res);
                                }
                            } else
                                throw new DeliveryException("Response is null");
                        } finally {
                            httpClient.closeRequest();
                        }
                    } else
                        throw new DeliveryException("Object is null or empty");
                } else
                    throw new DeliveryException("Container is null or empty");
            } else
                throw new DeliveryException("Token is null or emptry");
        } else
            throw new DeliveryException("Endpoint URL is null or emptry");
    }

    /**
     * Get object metadata [HEAD /v1/{account}/{container}/{object}]
     */
    private Hashtable containerObjectHead(String container, String object)
            throws DeliveryException {
        if (mEndpointURL != null && !mEndpointURL.isEmpty()) {
            if (mToken != null && !mToken.isEmpty()) {
                if (container != null && !container.isEmpty()) {
                    if (object != null && !object.isEmpty()) {
                        String url = createObjectURL(mEndpointURL, container, object);
                        DeliveryUtil.log(ObjectStorageClient.class, "Request URL: GET " + url, 1, null);

                        // Only headers are wanted; deleteObject reads x-static-large-object from
                        // the map returned here.
                        HTTPRequest req = createHttpRequest(url, "HEAD");
                        req.addRequestProperty("X-Auth-Token", mToken);

                        // Submit HTTP client.
                        HTTPClient httpClient = new HTTPClient();
                        try {
                            HTTPResponse res = httpClient.submitRequest(req);
                            if (res != null) {
                                switch (res.getStatusCode()) {
                                case 200:
                                    DeliveryUtil.log(ObjectStorageClient.class,
                                            "Success: Content-Disposition="+res.getHeaderProperty("content-disposition")
                                            + ",Content-Encoding="+res.getHeaderProperty("content-encoding")
                                            + ",Content-Length="+res.getHeaderProperty("content-length")
                                            + ",Content-Type="+res.getHeaderProperty("content-type")
                                            + ", Date="+res.getHeaderProperty("date")
                                            + ", ETag="+res.getHeaderProperty("etag")
                                            + ", Last-Modified="+res.getHeaderProperty("last-modified")
                                            + ", X-Delete-At="+res.getHeaderProperty("x-delete-at")
                                            + ", X-Object-Manifest="+res.getHeaderProperty("x-object-manifest")
                                            + ", X-Static-Large-Object="+res.getHeaderProperty("x-static-large-object")
                                            + ", X-Timestamp="+res.getHeaderProperty("x-timestamp")
                                            + ", X-Trans-Id="+res.getHeaderProperty("x-trans-id"),
                                            1, null);
                                    // The returned map is the response's header properties;
                                    // deleteObject looks up "x-static-large-object" in it.
                                    return res.getHeaderProperties();
                                case 401:
                                    throw new UnauthorizedException(res);
                                default:
                                    DeliveryUtil.log(ObjectStorageClient.class, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                                    throw new ObjectStorageException(res);
                                }
                            } else
                                throw new DeliveryException("Response is null");
                        } finally {
                            httpClient.closeRequest();
                        }
                    } else {
                        // Unlike the other helpers, an empty object or container name is logged
                        // and answered with null instead of an exception. Endpoint and token
                        // failures still throw.
                        DeliveryUtil.log(ObjectStorageClient.class, "Object is null or empty", 5, null);
                        return null;
                    }
                } else {
                    DeliveryUtil.log(ObjectStorageClient.class, "Container is null or empty", 5, null);
                    return null;
                }
            } else
                throw new DeliveryException("Token is null or emptry");
        } else
            throw new DeliveryException("Endpoint URL is null or emptry");
    }

    /**
     * Delete object [DELETE /v1/{account}/{container}/{object} ]
     *
     * @param container [required pathVariable, string] - Name of the container.
     * @param object [required pathVariable, string] - Name of the object.
     * @return the response header properties.
     * @throws DeliveryException
     */
    private Hashtable containerObjectDelete(
            String container,
            String object,
            boolean isMultipartManifest
            )
                    throws DeliveryException {
        if (mEndpointURL != null && !mEndpointURL.isEmpty()) {
            if (mToken != null && !mToken.isEmpty()) {
                if (container != null && !container.isEmpty()) {
                    if (object != null && !object.isEmpty()) {
                        String url = createObjectURL(mEndpointURL, container, object);
                        // Set by deleteObject when the HEAD reported a static large object.
                        if (isMultipartManifest)
                            url += "?multipart-manifest=delete";
                        DeliveryUtil.log(ObjectStorageClient.class, "Request URL: DELETE "+url, 1, null);

                        HTTPRequest req = createHttpRequest(url, "DELETE");
                        req.addRequestProperty("X-Auth-Token", mToken);

                        // Submit HTTP client.
                        HTTPClient httpClient = new HTTPClient();
                        try {
                            HTTPResponse res = httpClient.submitRequest(req);

                            if (res != null) {
                                switch (res.getStatusCode()) {
                                // Both 200 and 204 are accepted as success for a delete.
                                case 200:
                                case 204:
                                    DeliveryUtil.log(ObjectStorageClient.class,
                                            "Success: Content-Length="+res.getHeaderProperty("content-length")
                                            + ",Content-Type="+res.getHeaderProperty("content-type")
                                            + ", Date="+res.getHeaderProperty("date")
                                            + ", X-Timestamp="+res.getHeaderProperty("x-timestamp")
                                            + ", X-Trans-Id="+res.getHeaderProperty("x-trans-id"),
                                            1, null);
                                    return res.getHeaderProperties();
                                case 401:
                                    throw new UnauthorizedException(res);
                                default:
                                    DeliveryUtil.log(ObjectStorageClient.class, "Request failed: status="+res.getStatusCode()+", reason="+res.getStatusMessage(), 5, null);
                                    throw new ObjectStorageException(res);
                                }
                            } else
                                throw new DeliveryException("Response is null");
                        } finally {
                            httpClient.closeRequest();
                        }
                    } else
                        throw new DeliveryException("Object is null or empty");
                } else
                    throw new DeliveryException("Container is null or empty");
            } else
                throw new DeliveryException("Token is null or emptry");
        } else
            throw new DeliveryException("Endpoint URL is null or emptry");
    }

    /**
     * Removes one leading and one trailing slash from the container and one leading slash from the
     * object. It then encodes each name with mURLEncoding and turns %2F back into /, so nested
     * names stay path segments. Example: container "/reports/" and object "/dir/a.pdf" become
     * "reports/dir/a.pdf". Neither argument is null-checked here; the callers check both before
     * calling.
     */
    private String createObjectPath (String container, String object) {
        if (container.startsWith("/"))
            container = container.substring(1);
        if (container.endsWith("/"))
            container = container.substring(0, container.length()-1);

        if (object.startsWith("/"))
            object = object.substring(1);

        return URLEncoder.encode(container, mURLEncoding).replaceAll("%2F", "/")
                + "/" + URLEncoder.encode(object, mURLEncoding).replaceAll("%2F", "/");
    }

    /**
     * Reads one byte to test for end of stream and pushes it back, so the next reader still sees
     * it; a read of -1 means no more data. The unread needs a pushback buffer of at least one
     * byte, which the default PushbackInputStream constructor provides.
     */
    private static boolean hasMoreData(PushbackInputStream pis) throws IOException {
        int b = pis.read();
        if (b < 0)
            return false;
        pis.unread(b);
        return true;
    }

    /**
     * The endpoint URL is used exactly as given, and only the container and object path is cleaned
     * and encoded.
     */
    private String createObjectURL(String endpointURL, String container, String object) {
        return endpointURL + "/" + createObjectPath(container, object);
    }
}
