/*
 * Reads a Windows Metafile stream and maps each record type to a freshly created handler.
 * readHeader consumes the optional placeable header and the standard header, sets the picture size
 * and builds the object table that addObject, getObject and delObject work on. readRecord fills a
 * reusable WMFRecord from the stream, and queryHandler turns a type, data and size into an
 * initialised handler linked back to this manager. Handlers reach shared state through
 * getWMFContext, the object table and the Word Art and XOR flags. A stack of cloned WMFContext
 * objects holds pushed device contexts, with the current one in mCtx.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import oracle.xdo.common.image.ImageFilter;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

public class WMFRecordManager {
	/**
	 * Prototype handlers keyed by record type and shared by all managers; queryHandler never hands
	 * these out but instantiates their class anew.
	 */
	private static final Hashtable<Integer,WMFRecordHandler> htRecord = new Hashtable<Integer, WMFRecordHandler>(100);
	private DataInputStream mIn = null;

	private float mWidth = (float) 0;
	private float mHeight = (float) 0;

	/**
	 * Object count and largest record size from the standard header; mWMFObjTable has one slot per
	 * counted object and stays null until readHeader runs.
	 */
	private short mNumOfObj = 0;
	private int mMaxRecSize = 0;
	private WMFObject[] mWMFObjTable = null;

	/**
	 * mCtx is the current device context; after a push it is the same object as the stack top, so
	 * edits to it change that entry.
	 */
	protected WMFContext mCtx;
	protected Stack<WMFContext> mContextStack = new Stack<WMFContext>();

    /**
     * Word Art and XOR flags that image handlers read and set across records, e.g. META_STRETCHDIB
     * arms XOR on one record and clears it on the next.
     */
    private boolean mIsWordArt = false;
    private boolean mInXOR = false;

	static {
		// Keys that are registered twice below map to the same class, so the later put just
		// replaces the prototype.
		htRecord.put(new Integer(0x0000), new META_EOF());
		htRecord.put(new Integer(0x001e), new META_SAVEDC());
		htRecord.put(new Integer(0x0035), new META_REALIZEPALETTE());
		htRecord.put(new Integer(0x0037), new META_SETPALENTRIES());
		htRecord.put(new Integer(0x004F), new META_STARTPAGE());
		htRecord.put(new Integer(0x0050), new META_ENDPAGE());
		htRecord.put(new Integer(0x0052), new META_ABORTDOC());
		htRecord.put(new Integer(0x005e), new META_ENDDOC());
		htRecord.put(new Integer(0x00f7), new META_CREATEPALETTE());
		htRecord.put(new Integer(0x00f8), new META_CREATEBRUSH());
		htRecord.put(new Integer(0x00f7), new META_CREATEPALETTE());
		htRecord.put(new Integer(0x0102), new META_SETBKMODE());
		htRecord.put(new Integer(0x0103), new META_SETMAPMODE());
		htRecord.put(new Integer(0x0104), new META_SETROP2());
		htRecord.put(new Integer(0x0105), new META_SETRELABS());
		htRecord.put(new Integer(0x0106), new META_SETPOLYFILLMODE());
		htRecord.put(new Integer(0x0107), new META_SETSTRETCHBLTMODE());
		htRecord.put(new Integer(0x0108), new META_SETTEXTCHAREXTRA());
		htRecord.put(new Integer(0x0127), new META_RESTOREDC());
		htRecord.put(new Integer(0x012a), new META_INVERTREGION());
		htRecord.put(new Integer(0x012b), new META_PAINTREGION());
		htRecord.put(new Integer(0x012c), new META_SELECTCLIPREGION());
		htRecord.put(new Integer(0x012d), new META_SELECTOBJECT());
		htRecord.put(new Integer(0x012e), new META_SETTEXTALIGN());
		htRecord.put(new Integer(0x0139), new META_RESIZEPALETTE());
		htRecord.put(new Integer(0x0142), new META_DIBCREATEPATTERNBRUSH());
		htRecord.put(new Integer(0x0149), new META_SETLAYOUT());
		htRecord.put(new Integer(0x014c), new META_RESETDC());
		htRecord.put(new Integer(0x014d), new META_STARTDOC());
		htRecord.put(new Integer(0x01f0), new META_DELETEOBJECT());
		htRecord.put(new Integer(0x01f9), new META_CREATEPATTERNBRUSH());
		htRecord.put(new Integer(0x01f0), new META_DELETEOBJECT());
		htRecord.put(new Integer(0x0201), new META_SETBKCOLOR());
		htRecord.put(new Integer(0x0209), new META_SETTEXTCOLOR());
		htRecord.put(new Integer(0x020a), new META_SETTEXTJUSTIFICATION());
		htRecord.put(new Integer(0x020b), new META_SETWINDOWORG());
		htRecord.put(new Integer(0x020c), new META_SETWINDOWEXT());
		htRecord.put(new Integer(0x020d), new META_SETVIEWPORTORG());
		htRecord.put(new Integer(0x020e), new META_SETVIEWPORTEXT());
		htRecord.put(new Integer(0x020f), new META_OFFSETWINDOWORG());
		htRecord.put(new Integer(0x0211), new META_OFFSETVIEWPORTORG());
		htRecord.put(new Integer(0x0213), new META_LINETO());
		htRecord.put(new Integer(0x0214), new META_MOVETO());
		htRecord.put(new Integer(0x0220), new META_OFFSETCLIPRGN());
		htRecord.put(new Integer(0x0228), new META_FILLREGION());
		htRecord.put(new Integer(0x0231), new META_SETMAPPERFLAGS());
		htRecord.put(new Integer(0x0234), new META_SELECTPALETTE());
		htRecord.put(new Integer(0x02fa), new META_CREATEPENINDIRECT());
		htRecord.put(new Integer(0x02fb), new META_CREATEFONTINDIRECT());
		htRecord.put(new Integer(0x02fc), new META_CREATEBRUSHINDIRECT());
		htRecord.put(new Integer(0x02fd), new META_CREATEBITMAPINDIRECT());
		htRecord.put(new Integer(0x0324), new META_POLYGON());
		htRecord.put(new Integer(0x0325), new META_POLYLINE());
		htRecord.put(new Integer(0x0410), new META_SCALEWINDOWEXT());
		htRecord.put(new Integer(0x0412), new META_SCALEVIEWPORTEXT());
		htRecord.put(new Integer(0x0415), new META_EXCLUDECLIPRECT());
		htRecord.put(new Integer(0x0416), new META_INTERSECTCLIPRECT());
		htRecord.put(new Integer(0x0418), new META_ELLIPSE());
		htRecord.put(new Integer(0x0419), new META_FLOODFILL());
		htRecord.put(new Integer(0x041b), new META_RECTANGLE());
		htRecord.put(new Integer(0x041f), new META_SETPIXEL());
		htRecord.put(new Integer(0x0429), new META_FRAMEREGION());
		htRecord.put(new Integer(0x0436), new META_ANIMATEPALETTE());
		htRecord.put(new Integer(0x0521), new META_TEXTOUT());
		htRecord.put(new Integer(0x0538), new META_POLYPOLYGON());
		htRecord.put(new Integer(0x0548), new META_EXTFLOODFILL());
		htRecord.put(new Integer(0x061c), new META_ROUNDRECT());
		htRecord.put(new Integer(0x061d), new META_PATBLT());
		htRecord.put(new Integer(0x0626), new META_ESCAPE());
		htRecord.put(new Integer(0x062f), new META_DRAWTEXT());
		htRecord.put(new Integer(0x06fe), new META_CREATEBITMAP());
		htRecord.put(new Integer(0x06ff), new META_CREATEREGION());
        htRecord.put(new Integer(0x0817), new META_ARC());
        htRecord.put(new Integer(0x081a), new META_PIE());
        htRecord.put(new Integer(0x0830), new META_CHORD());

        htRecord.put(new Integer(0x0922), new META_BITBLT());
        htRecord.put(new Integer(0x0940), new META_DIBBITBLT());
        htRecord.put(new Integer(0x0a32), new META_EXTTEXTOUT());
        htRecord.put(new Integer(0x0b23), new META_STRETCHBLT());
        htRecord.put(new Integer(0x0B41), new META_DIBSTRETCHBLT());
        htRecord.put(new Integer(0xd33), new META_SETDIBTODEV());
        htRecord.put(new Integer(0xf43), new META_STRETCHDIB());

		htRecord.put(new Integer(0x0a32), new META_EXTTEXTOUT());
		htRecord.put(new Integer(0x0b41), new META_DIBSTRETCHBLT());
		htRecord.put(new Integer(0xd33), new META_SETDIBTODEV());
		htRecord.put(new Integer(0xf43), new META_STRETCHDIB());

	}

	/**
	 * Width and height are defaults; readHeader overwrites them when a placeable header is
	 * present.
	 */
	public WMFRecordManager(InputStream in, float width, float height)
			throws IOException {
		this.mIn = new DataInputStream(in);
		this.mWidth = width;
		this.mHeight = height;
	}

	/**
	 * Reads a little-endian 4-byte int.
	 */
	private int read4Byte() throws IOException {
		// DataInputStream reads big-endian, so the bytes are swapped: stream bytes 01 02 03 04
		// read as 0x01020304 and are returned as 0x04030201.
		return toLEndian(mIn.readInt());
	}

	/**
	 * Reads a little-endian 2-byte short.
	 */
	private short read2Byte() throws IOException {
		return toLEndian(mIn.readShort());
	}

	private int toLEndian(int i) {
		return ((i >> 24) & 0xFF) + ((i & 0xFF0000) >> 8) + ((i & 0xFF00) << 8)
				+ ((i & 0xFF) << 24);
	}

	/**
	 * Swaps the two bytes, e.g. 0x1234 becomes 0x3412; the 0xFF masks keep the sign bit from
	 * spreading before the cast.
	 */
	private short toLEndian(short s) {
		return (short) (((s >> 8) & 0xFF) + ((s & 0xFF) << 8));
	}

	/**
	 * Uses mWidth and mHeight as they are at call time, so calling it after readHeader picks up
	 * the placeable-header size.
	 */
	public void initContext(float viewX, float viewY, float scaleX,
			float scaleY, ImageFilter[] filter) {
		mCtx = new WMFContext(0, 0, mWidth, mHeight, viewX, viewY, scaleX,
				scaleY, filter);
	}

	public int getDeviceContextStackSize() {
		return mContextStack.size();
	}

	/**
	 * check if deviceContextStack is empty.
	 */
	public boolean isEmptyDeviceContextStack() {
		return mContextStack.empty();
	}

	/** push current device context into a stack. */
	public void pushDeviceContextStack() {
		// Pushes a clone of the current context and makes that clone current with a raised level;
		// the context it replaces is not kept on the stack.
		mCtx = mContextStack.push((WMFContext) mCtx.clone());
		mCtx.increaseLevel();
	}

	/** pop stack top device context and set it as current device context. */
	public void popDeviceContextStack() {
		// Drops the top, which is the current context, and makes the new top current; the stack
		// must hold at least two entries or peek throws EmptyStackException, and the context from
		// initContext is never restored this way.
		mContextStack.pop();
		mCtx = mContextStack.peek();
	}

	/** peek stack top device context as current device context. */
	public WMFContext peekDeviceContextStack() {
		return mContextStack.peek();
	}

	public float getHeight() {
		return mHeight;
	}

	public float getWidth() {
		return mWidth;
	}

	public void readHeader() throws IOException {
		int key = read4Byte();
		float w;
		float h;

		// A matching key means a placeable header precedes the standard header; otherwise these 4
		// bytes were already the start of the standard header.
		if (key == -1698247209) { // 0x9AC6CDD7
			/**
			 * placeable header: bounding box and units per inch
			 */
			read2Byte();
			// Bounding-box corners and units per inch, read as signed little-endian shorts.
			int left = read2Byte();
			int top = read2Byte();
			int right = read2Byte();
			int bottom = read2Byte();
			int unitsPerInch = read2Byte();
			read4Byte();
			read2Byte();
			// These two reads take the first 4 bytes of the standard header, the same bytes the
			// key covers when no placeable header is present, so both paths continue at the same
			// field.
			read2Byte();
			read2Byte();

			// Converts the box to points at 72 per inch, e.g. an extent of 1440 at 1440 units per
			// inch gives 72; float division means 0 units per inch gives Infinity, or NaN for an
			// empty extent.
			w = Math.abs(right - left) * (72f / unitsPerInch);
			h = Math.abs(bottom - top) * (72f / unitsPerInch);// 逻辑单位 * 72 / 每英寸单位数
			mWidth = w;
			mHeight = h;
		}

		read2Byte();
		read4Byte();
		// A count above 32767 reads as a negative short and makes the table allocation below
		// throw.
		short numOfObj = read2Byte();
		int maxRecSize = read4Byte();
		read2Byte();
		this.mNumOfObj = numOfObj;
		this.mMaxRecSize = maxRecSize;
		mWMFObjTable = new WMFObject[this.mNumOfObj];
	}

	/**
	 * 
	 * @param userRec
	 * @return 0 if run successfully, -1 if failed
	 */
	public int readRecord(WMFRecord userRec) throws IOException {
		// The size counts 16-bit words, including the 4-byte size and the 2-byte type, so size 5
		// leaves 2 parameter words.
		int size = read4Byte();
		// This is set before the sign check so that WMFRecord can log and raise its maximum when
		// the size exceeds the header's value.
		userRec.setSize(size);

		// A negative size stops here with type 0, which the table maps to META_EOF, and nothing
		// more is read.
		if (size < 0) {
			userRec.setType((short) 0x0000);
			return WMFRecord.INCORRECT_SIZE;
		}
		userRec.setType(read2Byte());

		// Sizes below 4 read no parameter words; setData grows the buffer when a record is longer
		// than it.
		for (int i = 0; i < size - 3 ; i++) {
			userRec.setData(i, read2Byte());
		}

		return WMFRecord.SUCCESS;
	}

	/**
	 * Returns a new handler on each call, created by reflection from the prototype's class, so
	 * handler fields never carry over between records; unknown types or failed instantiation are
	 * logged and return null, which callers must check.
	 */
	public WMFRecordHandler queryHandler(short type,short[] data,int size) {
		WMFRecordHandler proto = htRecord.get(new Integer(type));
		WMFRecordHandler recHandler = null;
		if (proto != null) {
			try {
				recHandler = proto.getClass().newInstance();
			} catch (Exception e) {
				recHandler = null;
			}
		}
		if (recHandler == null) {
			Logger.log(
					"WARNING: Unsupported func: [0x" + Integer.toHexString(type)
							+ "]",Logger.ERROR);
			return null;
		} else {
			recHandler.init(type,data,size);
			recHandler.setWMFRecordManager(this);
		}
		return recHandler;
	}

	/**
	 * Places obj in the lowest free slot and returns its index, so slots freed by delObject are
	 * reused first, e.g. [A, null, B] puts it at 1; a full table returns -1, and readHeader must
	 * have built the table.
	 */
	public int addObject(WMFObject obj) {
		for (int i = 0; i < mWMFObjTable.length; i++) {
			if (mWMFObjTable[i] == null) {
				mWMFObjTable[i] = obj;
				return i;
			}
		}

        return -1;
	}

	/**
	 * Frees the slot for reuse by addObject; an index outside the table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void delObject(int index) {
		mWMFObjTable[index] = null;
	}

	/**
	 * Closing errors are swallowed and mIn is cleared either way, so any later read throws
	 * NullPointerException.
	 */
	public void close() {
		try {
			mIn.close();
		} catch (Exception e) {
			// ignored
		} finally {
			mIn = null;
		}
	}

    public WMFContext getWMFContext(){
        return mCtx;
    }

    public WMFObject getObject(int index){
        return mWMFObjTable[index];
    }

    public boolean isWordArt() {
        return mIsWordArt;
    }

    public void setWordArt(boolean isWordArt) {
        this.mIsWordArt = isWordArt;
    }

    public boolean isXOR() {
        return mInXOR;
    }

    public void setXOR(boolean XOR) {
        this.mInXOR = XOR;
    }

    /**
     * Largest record size from the header, or 0 until readHeader runs.
     */
    public int getMaxRecordSize(){
        return mMaxRecSize;
    }
}
