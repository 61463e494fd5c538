package oracle.xdo.common.net;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;

/**
 * Builds URLs whose protocol may be served by a Handler class in HANDLER_PACKAGES instead of one
 * known to the JVM. Strings with no usable protocol become file URLs.
 */
public class URLFactory {
	// Packages searched for "<package>.<protocol>.Handler" classes.
	private static final List<String> HANDLER_PACKAGES = new ArrayList<String>();
	/**
	 * Must come before the static block only in source order. It does not read HANDLER_PACKAGES,
	 * so initialization order does not matter here.
	 */
	private static final String[] COMMON_PROTOCOLS = getCommonProtocols();
	/**
	 * Caches one handler instance per protocol name. Only getURLStreamHandler fills it, so
	 * isInternal reports true only for protocols already used through createURL.
	 */
	private static final Hashtable<String, URLStreamHandler> sProtocolHandles = new Hashtable< String, URLStreamHandler>( 31);
	static {
		HANDLER_PACKAGES.add("oracle.xdo.common.net.protocol"); // default
		HANDLER_PACKAGES.add("oracle.xdo.servlet.resources");
		HANDLER_PACKAGES.add("oracle.xdo.common.security");
		HANDLER_PACKAGES.add("com.peoplesoft.pt.xmlpublisher");
		// Configurable: from system property.
		String conf = System.getProperty("xdo-external-protocol-packages");
		if (conf != null && conf.trim().length() > 0) {
			// Entries are split on commas and not trimmed, so "a, b" yields the package " b",
			// which never matches a class name.
			HANDLER_PACKAGES.addAll(Arrays.asList(conf.split(",")));
		}
	}

	private static String[] getCommonProtocols() {
		boolean requireHttps = false;
		// Creating the URL throws MalformedURLException when no https handler is installed. In
		// that case https is left out and may be looked up in HANDLER_PACKAGES.
		try { // "https" is only common when the JVM has a handler for it
			URL noRealUrl = new URL("https://oracle.com/");
			noRealUrl = null;
		} catch (MalformedURLException muEx) {
			requireHttps = true;
		}
		return requireHttps ? new String[] {"http", "ftp", "file", "jar", "mailto"} : new String[] {"http", "ftp", "file", "jar", "mailto", "https"};
	}


	/*
	 *  Check if the supplied protocol is a standard protocol?.
	 * @param protocol String
	 * @return boolean
	 */
	private static final boolean isCommonProtocol(String protocol) {
		for (int i = 0; i < COMMON_PROTOCOLS.length; i++) {
			if (COMMON_PROTOCOLS[i].equals(protocol)) {
				return true;
			}
		}
		return false;
	} // end of isCommonProtocol.


	/**
	 * Check if the supplied protocol is handled internally.
	 * @param protocol String
	 * @return boolean
	 */
	private static final boolean isInternalProtocol(String protocol) {
		URLStreamHandler handler = null;
		handler = sProtocolHandles.get(protocol);
		if (handler != null) {
			return true;
		}

                ClassLoader cld = Thread.currentThread().getContextClassLoader();
		for (int i = 0; i < HANDLER_PACKAGES.size(); i++) {
			// Example: package "oracle.xdo.common.net.protocol" and protocol "data" give
			// "oracle.xdo.common.net.protocol.data.Handler".
			String cname = HANDLER_PACKAGES.get(i) + "." + protocol + ".Handler";
			Class cHandler = null;
			try {
				// Only checks that the class loads, with its static initialization. A class that
				// then fails to instantiate still counts as internal here.
				cHandler = Class.forName(cname, true, cld);
				if (cHandler != null) {
					return true;
				}
			} catch (ClassNotFoundException e) {
				// not in this package, try the next one
			}
		}
		
		return false;
	} // end of isInternalProtocol.

	/**
	 * Parse protocol from the given URL string.
	 * @param s String
	 * @return Protocol name if any. Otherwise, null.
	 */
	private static String getProtocol(String s) {
		int colon = -1;
		// A colon at index 0 gives no protocol. A Windows path such as "C:\x" yields the protocol
		// "C", which later fails URL parsing and falls back to a file URL.
		if (s != null && (colon = s.indexOf(":")) > 0) {
			String protocol = s.substring(0, colon).trim();
			if (protocol.length() <= 0) {
				protocol = null;
			}
			return protocol;
		}
		return null;
	}

	/**
	 * Locate URLStreamHandler for the given protocol.
	 * @param protocol String
	 * @return URLStreamHandler
	 */
	private static URLStreamHandler getURLStreamHandler(String protocol) {
		URLStreamHandler handler = null;
		Class cHandler = null;
		if (protocol != null && protocol.length() > 0) {
			handler = sProtocolHandles.get(protocol);
			if (handler != null) {
				return handler;
			}
                        ClassLoader cld = Thread.currentThread().getContextClassLoader();
			for (int i = 0; i < HANDLER_PACKAGES.size(); i++) {
				String cname = HANDLER_PACKAGES.get(i) + "." + protocol + ".Handler";
				try {
					cHandler = Class.forName(cname, true, cld);
					// Any failure to instantiate is logged and the next package is tried. The
					// handler is cached only after success.
					handler = (URLStreamHandler)cHandler.newInstance();
				Logger.log("URLFactory: Protocol handler '" + cname +
					"' is found and used.", Logger.STATEMENT);					
					sProtocolHandles.put(protocol, handler);
					return handler;
				} catch (ClassNotFoundException e) {
				} catch (InstantiationException e) {
					Logger.log(e, Logger.EXCEPTION);
				} catch (IllegalAccessException e) {
					Logger.log(e, Logger.EXCEPTION);
				}

			}
			// Logged but not thrown. The caller sees null.
			XDOException e = new XDOException("URLFactory: Protocol '" + protocol + "' is not found.");
			Logger.log(e, Logger.EXCEPTION);
		}
		return handler;
	} // end of getURLStreamHandler.

	/**
	 * Check if the given URL is an internal protocol.
	 * @param url URL
	 * @return boolean True if this is url of an internal protocol. Otherwise false.
	 */
	public static boolean isInternal(URL url) {
		// Throws NullPointerException for a null url.
		String protocol = url.getProtocol();
		if (protocol != null) {
			return (sProtocolHandles.get(protocol) != null);
		}
		return false;
	}

	/**
	 * The customized URL creation.
	 * @param baseUrl URL
	 * @param urlStr String
	 * @return URL
	 * @throws IOException
	 */
	public static URL createURL(URL baseUrl, String urlStr) throws IOException {
		URL url = null;
		URLStreamHandler uHandler = null;

		// 1.) The Real Protocol?
		String protocol = getProtocol(urlStr);
		// A relative urlStr inherits the base URL's protocol, so it resolves through the same
		// internal handler as its base.
		if (protocol == null && baseUrl != null) {
			protocol = baseUrl.getProtocol();
		}
		// url identifies a protocol? no, or a common-http-protocol?...
		if (protocol != null && !isCommonProtocol(protocol) && isInternalProtocol(protocol)) {
			// try to get a URLStreamHandler for the supplied URL
			uHandler = getURLStreamHandler(protocol);
			if (uHandler != null) {
				try {
					url = new URL(baseUrl, urlStr, uHandler);
					return url;
				} catch (MalformedURLException e) {
					Logger.log("Invalid url '" + urlStr + "'.", Logger.ERROR);
					// A malformed internal URL is rethrown rather than retried as a file name.
					throw e;
				}
			}
		}

		// 2.) Not found, new URL...
		if (protocol != null) {
			try {
				url = new URL(baseUrl, urlStr);
				return url;
			} catch (MalformedURLException e) {
				// fall back to a file URL
			}
		}

		// 3.) No protocol, just a filename?...
		url = createFileURL(urlStr);
		return url;
	} // end of createURL.

	/**
	 * The customized URL creation.
	 * @param urlStr String
	 * @return URL
	 * @throws IOException
	 */
	public static URL createURL(String urlStr) throws IOException {
		URL url = null;
		url = createURL(null, urlStr);
		return url;
	}


	/**
	 * Create a URL instance for a local disk filename.
	 * @param fileName String
	 * @return URL
	 * @throws IOException
	 */
	private static URL createFileURL(String fileName) throws IOException {
		URL url = null;
		File f = new File(fileName);
		try {
			String path = f.getAbsolutePath();
			// Windows, OS/2
			String fs = System.getProperty("file.separator");
			if (fs.length() == 1) {
				char sep = fs.charAt(0);
				if (sep != '/')
					path = path.replace(sep, '/');
				if (path.charAt(0) != '/')
					path = '/' + path;
			}
			path = "file://" + path;
			url = new URL(path);
		} catch (MalformedURLException e) {
			throw new IOException("Cannot create url for: " + fileName, e);
		}
		return url;
	} // end of createFileURL.

} // end of URLFactory.
