package oracle.xdo.delivery.ipp;

/**
 * This class is an Internet Printing Protocol printer object.
 *
 */
public class IPPPrinter {
	public static final String RCS_ID = 
		"$Header: xdo/src/oracle/xdo/delivery/ipp/IPPPrinter.java /main/5 2010/09/28 15:16:43 jsmith Exp $";


	/**
	 * Setters are package-private, so only this package fills in printer fields.
	 */
	private String mUri, mLocation, mInformation, mModel, mName;
    /**
     * -1 means no status has been parsed yet.
     */
    private int mStatus = -1;
	
	/**
	 * These values follow the IPP printer-state codes: idle is 3, processing is 4 and stopped is
	 * 5.
	 */
	public static final int STATUS_IDLE = 3;
	public static final int STATUS_PROCESSING = 4;
	public static final int STATUS_STOPPED = 5;
	
	/**
	 * Returns uri of the printer.
	 *
	 */
	public String getUri() {
		return mUri;
	}
	/**
	 * Sets the uri for this printer instance.
	 *
	 */
	void setUri(String uri) {
		mUri = uri;
	}
	/**
	 * Returns printer status.
	 *
	 */
	public int getStatus() {
		return mStatus;
	}
	/**
	 * Sets the status value of the printer instance.
	 *
	 */
	void setStatus(int status) {
		mStatus = status;
	}
	/**
	 * Returns location of the printer.
	 *
	 */
	public String getLocation() {
		return mLocation;
	}
	/**
	 * Sets the loction of this printer instance.
	 *
	 */
	void setLocation(String location) {
		mLocation = location;
	}
	/**
	 * Returns printer information.
	 *
	 */
	public String getInformation() {
		return mInformation;
	}
	/**
	 * Sets the information text for this printer instance.
	 *
	 */
	void setInformation(String information) {
		mInformation = information;
	}
	/**
	 * Returns model of the printer.
	 *
	 */
	public String getModel() {
		return mModel;
	}
	/**
	 * Sets the model value for this printer instance.
	 *
	 */
	void setModel(String model) {
		mModel = model;
	}
	/**
	 * Returns name of the printer.
	 *
	 */
	public String getName() {
		return mName;
	}
	/**
	 * Sets the name value for this printer instance.
	 *
	 */
	void setName(String name) {
		mName = name;
	}
}
