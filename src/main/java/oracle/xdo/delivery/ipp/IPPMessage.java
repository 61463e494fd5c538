package oracle.xdo.delivery.ipp;

import java.util.Vector;

/**
 * An IPP request or response: version, operation id (the status code in a
 * response), request id and the operation, job and printer attributes.
 */
class IPPMessage {
	/**
	 * Stays at version 1.1 until setVersionNo changes it.
	 */
	private int mVersionNo = IPPConstants.IPP_VERSION_1_1;
	private int mOperationId;
	private int mRequestId;
	private final Vector mOperationAttributes = new Vector();
	// null while empty, so that no empty job group is written
	private Vector mJobAttributes;
	private final Vector mPrinterAttributes = new Vector();

	IPPMessage() {
	}

	int getVersionNo() {
		return mVersionNo;
	}

	void setVersionNo(int versionNo) {
		mVersionNo = versionNo;
	}

	int getOperationId() {
		return mOperationId;
	}

	void setOperationId(int operationId) {
		mOperationId = operationId;
	}

	int getRequestId() {
		return mRequestId;
	}

	void setRequestId(int requestId) {
		mRequestId = requestId;
	}

	void addOperationAttribute(IPPAttribute attr) {
		mOperationAttributes.addElement(attr);
	}

	void addJobAttribute(IPPAttribute attr) {
		// The job group is created on the first add, so getJobAttributes returns null until a job
		// attribute exists.
		if (mJobAttributes == null) {
			mJobAttributes = new Vector();
		}
		mJobAttributes.addElement(attr);
	}

	void addPrinterAttribute(IPPAttribute attr) {
		mPrinterAttributes.addElement(attr);
	}

	IPPAttribute getCurrentOperationAttribute() {
		return last(mOperationAttributes);
	}

	IPPAttribute getCurrentJobAttribute() {
		return last(mJobAttributes);
	}

	IPPAttribute getCurrentPrinterAttribute() {
		return last(mPrinterAttributes);
	}

	private static IPPAttribute last(Vector v) {
		// Covers both the job group that was never created (null) and an empty group.
		return (v == null || v.isEmpty()) ? null : (IPPAttribute) v.lastElement();
	}

	Vector getOperationAttributes() {
		return mOperationAttributes;
	}

	Vector getJobAttributes() {
		// Null when no job attribute was added; callers must check.
		return mJobAttributes;
	}

	Vector getPrinterAttributes() {
		return mPrinterAttributes;
	}

	/** Returns the value of the first attribute of that name in any group, or null. */
	Object getAttributeValue(String name) {
		// Groups are searched in this order, so an operation attribute hides a job or printer
		// attribute of the same name.
		Vector[] groups = { mOperationAttributes, mJobAttributes, mPrinterAttributes };
		for (int g = 0; g < groups.length; g++) {
			// The null test skips the job group while it does not exist.
			for (int i = 0; groups[g] != null && i < groups[g].size(); i++) {
				IPPAttribute a = (IPPAttribute) groups[g].elementAt(i);
				// name must not be null.
				if (name.equals(a.getName())) {
					return a.getValue();
				}
			}
		}
		return null;
	}

	String getAttributesCharacterSet() {
		Object v = getAttributeValue("attributes-charset");
		// Falls back to utf-8 when no group carries attributes-charset.
		return v != null ? v.toString() : "utf-8";
	}

	String getAttributesNaturalLanguage() {
		Object v = getAttributeValue("attributes-natural-language");
		// Falls back to en when no group carries attributes-natural-language.
		return v != null ? v.toString() : "en";
	}
}
