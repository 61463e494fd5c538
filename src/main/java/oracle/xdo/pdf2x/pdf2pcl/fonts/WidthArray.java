package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.io.IOException;
import java.util.Hashtable;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/**
 * フォントの文字幅テーブルクラス
 */
public class WidthArray {

	// Character Widths for each CID

	private Hashtable mWidths = new Hashtable();

	// Boolean value indicating whether a width array is defined

	private boolean isWidthArrayDefined = false;

	// Default Width

	private int mDefaultWidth = 1000;//CID

	private String mSubtype;

	// Largest CID addressable through a two-byte Identity CMap

	private static final int MAX_CID = 0xFFFF;


	/**
	 * コンストラクタ
	 * @param font フォント辞書
	 * @param fontType フォントのサブタイプ
	 * @throws IOException 読み込みエラー
	 */
	public WidthArray(PDFObject font,String fontType) throws IOException{
		mSubtype = fontType;
		// Identity-H CMaps assume that CID and GID are identical
		// check whether the embedded (Truetype or OpenType Font is used while using Identity-H CMap
		if(fontType.equals("/Type0")){
			// The encoding is read as text and only name-like values containing "Identity" get
			// widths; any other CMap leaves the table empty and isWidthArrayDefined() false.
			String encoding = font.get("/Encoding", true).toString();
			if(encoding.indexOf("Identity") <0) {
				//TODO analize CMap
				return;
			}

			// For Type0 the widths live on the first descendant CIDFont, so font is rebound to it
			// and the /DW and /W lookups below read that dictionary.
			PDFArray array = (PDFArray)font.get("/DescendantFonts",true);
			font = array.elemetAt(0, true);
			PDFObject fontDesc = font.get("/FontDescriptor",true);
			// A descriptor with neither /FontFile2 nor /FontFile3 means no embedded font program,
			// and the constructor returns with an empty table. A missing descriptor does not stop
			// parsing.
			if(fontDesc!=null&&
					(fontDesc.get("/FontFile2",true)==null)&&
					(fontDesc.get("/FontFile3",true)==null)){
				return;//font has no embedded font, skip parsing
			}

		}


		// /DW must be read before any widths are parsed, because every stored width is divided by
		// mDefaultWidth.
		PDFNumber DW= (PDFNumber)font.get("/DW",true);//CID only
		if(DW!=null) mDefaultWidth = (int)(DW.getValue());

		// /Widths and /W are alternatives. When /Widths is present, /W is never consulted.
		PDFArray Widths= (PDFArray)font.get("/Widths",true);//Type1,Type3 only

		if (Widths != null){
			parseWidths(font,Widths);
			return;
		}

		// Parse Width array for CID Fonts (Type0)
		PDFArray W= (PDFArray)font.get("/W",true);//CID only
		if (W != null){
			parseW(font, W);
		}
	}

	//parse "/Widths" sub-dictionary (Type1,MMType1,Type3)

	private void parseWidths(PDFObject font, PDFArray Widths) throws IOException {
		int firstChar = (int) ((PDFNumber)font.get("/FirstChar",true)).getValue();
		double a = 1, c = 1, t = 1;
		// Only Type3 widths are scaled by /FontMatrix entries 0, 2 and 4. Other subtypes keep the
		// factors at 1.
		if (this.mSubtype.equals("/Type3")){
			PDFArray matrix = (PDFArray)font.get("/FontMatrix",true);
			a = ((PDFNumber)matrix.elemetAt(0, true)).getValue();
			c = ((PDFNumber)matrix.elemetAt(2, true)).getValue();
			t = ((PDFNumber)matrix.elemetAt(4, true)).getValue();
		}
		for (int i = 0; i < Widths.size(); i++){
			int charcode = firstChar + i;
			// Widths are truncated to int before scaling and division, so fractional glyph widths
			// lose their fraction.
			int width = (int)((PDFNumber)Widths.elemetAt(i,true)).getValue();
			if (this.mSubtype.equals("/Type3")) width = (new Double((width * a + width * c + width * t) * 1000)).intValue();
			this.mWidths.put(new Integer(charcode), new Float((float)width/this.mDefaultWidth));
		}
		this.isWidthArrayDefined = true;
	}

	//parse "/W" sub-dictionary (CID only)

	private void parseW(PDFObject font, PDFArray W) throws IOException {
		for (int i = 0; i < W.size(); i++){
			int first = (int) ((PDFNumber)W.elemetAt(i,true)).getValue();
			PDFObject o = W.elemetAt(i+1,true);
			// An array object holds the widths. Any other object here is cast to a number and
			// taken as the "last" bound.
			if(o.getType()==PDFObject.ARRAY){ // array of widths starting at "first"
				PDFArray wa = (PDFArray)o;
				for (int j = 0; j < wa.size(); j++){
					int charcode = first + j;
					int width = (int)((PDFNumber)wa.elemetAt(j,true)).getValue();
					this.mWidths.put(new Integer(charcode), new Float((float)width/this.mDefaultWidth));
				}
				// Skips the array just consumed. The loop's own i++ then moves to the next
				// "first".
				i++;
			}else{
				int last = (int) ((PDFNumber)o).getValue();
				int width = (int) ((PDFNumber)W.elemetAt(i+2,true)).getValue();
				// Clamping the range to 0..MAX_CID keeps a malformed bound such as 0 2147483647
				// from running a loop of billions of insertions.
				int lo = Math.max(first, 0);
				int hi = Math.min(last, MAX_CID);
				for (int charcode = lo;charcode <= hi;charcode++){
					this.mWidths.put(new Integer(charcode), new Float((float)width/this.mDefaultWidth));
				}
				// Skips "last" and "w". Together with the loop increment, this advances three
				// entries.
				i += 2;
			}
		}
		this.isWidthArrayDefined = true;
	}

	/**
	 * 文字コードごとの幅テーブルを返す
	 * @return 幅テーブル
	 */
	public Hashtable getWidthArray(){
		// Returns the live table, so callers that modify it change this object's widths. Keys are
		// Integer codes and values are Float ratios to the default width.
		return this.mWidths;
	}

	/**
	 * 幅テーブルが定義されているかを返す
	 * @return 定義されていればtrue
	 */
	public boolean isWidthArrayDefined(){
		return this.isWidthArrayDefined;
	}
}
