package oracle.xdo.delivery.printer;

import oracle.xdo.delivery.DeliveryComponent;

/**
 * Represents a printer.
 */
public class Printer extends DeliveryComponent {
	public static final int STATUS_IDLE = 3;
	public static final int STATUS_PROCESSING = 4;
	public static final int STATUS_STOPPED = 5;

	private String mName;
	/**
	 * -1 means no state was reported; PrinterUtil leaves it unset when neither PrinterState nor
	 * PrinterIsAcceptingJobs gives a recognised value.
	 */
	private int mStatus = -1;
	private String mLocation;
	private String mInformation;
	private String mModel;

	/**
	 * Package-private so that instances come from PrinterUtil, which fills the fields from a
	 * PrintService.
	 */
	Printer() {
		super();
	}

	/**
	 * Returns the status of this printer.
	 */
	public int getStatus() {
		return mStatus;
	}

	void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Returns the physical location of this printer.
	 */
	public String getLocation() {
		return mLocation;
	}

	void setLocation(String location) {
		mLocation = location;
	}

	/**
	 * Returns additional information about this printer.
	 */
	public String getInformation() {
		return mInformation;
	}

	void setInformation(String information) {
		mInformation = information;
	}

	/**
	 * Returns the make and model name of this printer.
	 */
	public String getModel() {
		return mModel;
	}

	void setModel(String model) {
		mModel = model;
	}

	/**
	 * Returns the name of this printer.
	 */
	public String getName() {
		return mName;
	}

	void setName(String name) {
		mName = name;
	}

	/**
	 * Equality is by name alone; a Printer whose name was never set throws NullPointerException
	 * here and in hashCode.
	 */
	public boolean equals(Object o) {
		if (o instanceof Printer
			&& ((Printer) o).mName.equals(mName)) {
			return true;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return mName.hashCode();
	}
}
