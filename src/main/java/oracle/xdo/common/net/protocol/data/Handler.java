package oracle.xdo.common.net.protocol.data;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The URLStreamConnection method initiator for data protocol.
 */
public class Handler extends URLStreamHandler {
	/**
	 * Found by URLFactory by the name pattern "<package>.data.Handler".
	 */
	public Handler() {
		super();
	}

	/**
	 * Overrides openConnection.
	 * @param url URL
	 * @throws IOException
	 * @return URLConnection Instance
	 */
	protected URLConnection openConnection(URL url) throws IOException {
		return new DataURLConnection(url);
	}
}
