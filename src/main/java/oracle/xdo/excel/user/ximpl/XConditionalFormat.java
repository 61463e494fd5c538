/*
 * Carries a cell's conditional format number between XCellImpl's getter and setter, which read
 * mCFNo directly.
 */
package oracle.xdo.excel.user.ximpl;

import oracle.xdo.excel.user.ConditionalFormat;

public class XConditionalFormat implements ConditionalFormat {
	public int mCFNo = 0;

	public XConditionalFormat(int cfNo)
	{
		this.mCFNo = cfNo;
	}
}
