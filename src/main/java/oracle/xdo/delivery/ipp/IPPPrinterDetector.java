package oracle.xdo.delivery.ipp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Vector;

/**
 * This thread class detects the available Internet Printing Protocol printers.
 * The thread listens for the time duration set with <code>setDuration</code> and
 * detects IPP available printers.
 * When the printer detection is necessary, the caller can start this thread 
 * using <code>Thread.start()</code> method.
 *
 */
public class IPPPrinterDetector extends Thread {
	public static final String RCS_ID = 
		"$Header: xdo/src/oracle/xdo/delivery/ipp/IPPPrinterDetector.java /main/5 2010/09/28 15:16:43 jsmith Exp $";


	private static String host = "224.0.0.1";
	private static int port = 631;
	private static long duration = 60000;
	private static boolean isPrinterListAvailable = false;
	/**
	 * All state is static and shared by every detector thread. The list persists across scans, so
	 * printers accumulate, with duplicates dropped by URI.
	 */
	private static Vector printers;
	private static Date lastUpdate;
		
	/**
	 * Detects printers running over the network.
	 *
	 */
	public static void detectPrinters() {
		// While a scan runs, getPrinters returns null. If the scan fails, the flag is never set
		// back to true.
		isPrinterListAvailable = false;
		if (printers == null) {
			printers = new Vector();
		}
		InetAddress group = null;
		MulticastSocket ms = null;
		try {
			group = InetAddress.getByName(host);
			ms = new MulticastSocket(port);
			ms.joinGroup(group);
			byte[] buffer = new byte[8192];
			long target = System.currentTimeMillis() + duration;
			
			DatagramPacket dp = null;
			String s = null;
			while (System.currentTimeMillis() < target) {
				dp = new DatagramPacket(buffer, buffer.length);
				try {
					// The timeout is recomputed from the remaining time before each receive. It is
					// kept at least 1 ms, because 0 would wait forever, and capped so the cast to
					// int cannot overflow.
					ms.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(1, target - System.currentTimeMillis())));
					ms.receive(dp);
				}
				catch (SocketTimeoutException ste) {
					// A timeout means the deadline has passed, so the scan ends normally.
					break;
				}
				if (buffer != null) {
					try {
						// A packet that fails to parse is skipped without ending the scan.
						addPrinter(parseRequest(buffer));
					}
					catch (RuntimeException re) {}
				}
			}
		}
		catch (Exception e) {
			return;
		}
		finally {
			if (ms != null) {
				try {
					ms.leaveGroup(group);
					ms.close();
					ms = null;
				}
				catch (Exception ex) {}
			}
			group = null;
		}
		
		isPrinterListAvailable = true;
		lastUpdate = new Date();
	}
	
	/**
	 * Returns host name or the IP address (string representation) of the machine that this thread 
	 * instance monitors.
	 *
	 */
	public static String getHost() {
		return host;
	}
	/**
	 * Sets the host name or IP address (string representation) String for this thread instance.
	 *
	 */
	public static void setHost(String hostName) {
		host = hostName;
	}
	/**
	 * Returns port numnder of this thread instance.
	 *
	 */
	public static int getPort() {
		return port;
	}
	/**
	 * Sets port number for this thread instance.
	 *
	 */
	public static void setPort(int portNumber) {
		port = portNumber;
	}
	/**
	 * Returns a vector of printers detected by this thread instance.
	 *
	 */
	public static Vector getPrinters() {
		if (isPrinterListAvailable) {
			return printers;
		}
		else {
			return null;
		}
	}
	/**
	 * Returns true if available printer list is up-to-date and false otherwise.
	 *
	 */
	public static boolean isPrinterListAvailable() {
		return isPrinterListAvailable;
	}
	/**
	 * Returns scan time of this thread instance.
	 *
	 */
	public static long getDuration() {
		return duration;
	}
	/**
	 * Sets the run time or the thread scan time for this thread instance.
	 *
	 */
	public static void setDuration(long scanTime) {
		duration = scanTime;
	}
	/**
	 * Returns the date when the printer list was updated.
	 *
	 */
	public static Date getLastUpdate() {
		return lastUpdate;
	}
	
	private static void addPrinter(IPPPrinter p) {
		int cnt = printers.size();
		boolean exists = false;
		for (int i = 0; i < cnt; i ++) {
			// Matching is by URI only, so the first announcement seen for a URI is the one kept.
			if (((IPPPrinter)printers.elementAt(i)).getUri().equals(p.getUri())) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			printers.addElement(p);
		}
	}
	
	/**
	 * Fields are separated by spaces that are outside double quotes. The quote bytes stay in the
	 * field text. Field 1 is ignored, fields 2 to 5 are status, URI, location and information, and
	 * the text up to LF is the model.
	 */
	private static IPPPrinter parseRequest(byte[] request) {
		IPPPrinter p = new IPPPrinter();
		int cnt = 0;
		boolean isQuoted = false;
		byte quote = 34,
			delimiter = 32,
			eor = 10 //this is the byte for LF
			;
		StringBuffer buf = null;
		for (int i = 0; i < request.length; i ++) {
			if (request[i] == delimiter && !isQuoted) {
				cnt ++;
				i ++;
				switch (cnt) {
					case 2:
						// A non-numeric status throws NumberFormatException, which the caller
						// treats as a bad packet.
						p.setStatus(Integer.parseInt(buf.toString()));	
						break;
					case 3:
						p.setUri(buf.toString());
						break;
					case 4:
						p.setLocation(buf.toString());
						break;
					case 5:
						p.setInformation(buf.toString());
						break;
				}
				buf = null;
			}
			else if (request[i] == eor) {
				p.setModel(buf.toString());
				return p;
			}
			if (request[i] == quote) {
				if (isQuoted) {
					isQuoted = false;
				}
				else {
					isQuoted = true;
				}
			}
			if (buf == null) {
				buf = new StringBuffer();
			}
			buf.append((char)request[i]);
		}
		return p;
	}
	/**
	 * This method is an implementation of the <code>run()</code> method defined in <code>Thread</code> class.
	 * This method actually runs when the caller method calls <code>start()</code> to start the printer detector thread.
	 */
	public void run() {
		detectPrinters();
	}
}
