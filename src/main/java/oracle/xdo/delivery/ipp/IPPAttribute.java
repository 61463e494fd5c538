package oracle.xdo.delivery.ipp;

/**
 * One attribute of an IPP message: value tag, name and value. An empty name
 * marks an additional value of the attribute before it. The set id counts the
 * attribute groups of the same kind in a message.
 */
class IPPAttribute {
	/**
	 * This is one of the TAG_ value codes of IPPConstants, e.g. TAG_INTEGER.
	 */
	private final int mValueTag;
	private final String mName;
	/**
	 * Not final: setValue() can replace the value after the attribute is built.
	 */
	private Object mValue;
	private final int mSetId;

	IPPAttribute(int valueTag, String name, Object value, int setId) {
		mValueTag = valueTag;
		mName = name;
		mValue = value;
		mSetId = setId;
	}

	int getValueTag() {
		return mValueTag;
	}

	String getName() {
		return mName;
	}

	Object getValue() {
		return mValue;
	}

	void setValue(Object value) {
		mValue = value;
	}

	public String toString() {
		return mName + "=" + mValue;
	}
}
