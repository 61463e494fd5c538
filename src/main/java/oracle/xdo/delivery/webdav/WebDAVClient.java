package oracle.xdo.delivery.webdav;

import oracle.xdo.delivery.http.HTTPClient;

/**
 * WebDAV client based on the generic HTTPClient.
 */
public class WebDAVClient extends HTTPClient
{
    
} // class
