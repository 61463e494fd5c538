/*
 * Keeps the graphics and text state that PDF drawing operators change, and builds the current path
 * in device coordinates. Every getter and setter reads or writes the State object held in
 * mCurState. save pushes a copy of that object and restore pops the copy back, so the two must be
 * called in matching pairs. Path methods map each point through the CTM as it is added, so later
 * CTM changes leave existing segments as they are. Text positions combine the CTM with the text
 * matrix, and getTextPos flips y using the page height given to setPageSize, while the static
 * helpers at the end work on PDF's six-number [a b c d e f] matrices.
 */
package oracle.xdo.pdf2x.pdf2pcl.operators;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.CubicBezierCurve;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.Line;
import oracle.xdo.pdf2x.pdf2pcl.operators.path.PathSegment;

/**
 * グラフィックステートクラス
 */

public class GfxState {
	
	/**
	 * GfxState構造体
	 */
	private class State{
		/** Coordinates Trasformation Matrix */
		private double[] mCTM;
		/** Font */
		private PDFObject mFont;
		/** CharSpace(Tc) */
		private double mCharSpace;
		/** Font size(Tfs) */
		private double mFontSize;
		/** Leading(Tl) */
		private double mLeading;
		/** Render(Tr) */
		private int mRender;
		/** Rise(Ts) */
		private double mRise;
		/** Horizontal Scaling(Th) */
		private double mHScale;
		/** Word Space(Tw) */
		private double mWordSpace;
		/** Text Matrix(Tm) */
		private double[] mTextMatrix = new double[6];
		/** Text Line Matrix(Tlm) */
		private double[] mTextLineMatrix = new double[6];
		
		/** PDF Position X, Y */
		private double mPosX, mPosY;
		
		/** Current Subpath */
		private Vector mCurSubpath;
		/** Current Path */
		private Vector mCurPath;
		/** Clipping path */
		private Vector mClippingPath;
		
		/** Line width */
		private double mLineWidth;
		/** Line cap */
		private int mLineCap;
		/** Line join */
		private int mLineJoin;
		/** Miter limit */
		private double mMiterLimit;
		/** Dash array */
		private double[] mDashArray;
		/** Dash phase */
		private int mDashPhase;
		
		/** Stroke Alpha */
		private double mStrokeAlpha;
		/** NonStroke Alpha */
		private double mNonStrokeAlpha;
		
		
		/** Stroke Color Space */
		private ColorSpace mStrokeCS;
	    /** NonStroke Color Space */
		private ColorSpace mNonStrokeCS;
		/** Stroke Color */
		private Color mStrokeColor;
		/** NonStroke Color */
		private Color mNonStrokeColor;
		
		/**
		 * Starts from PDF's initial state: identity CTM and text matrices, 100 percent horizontal
		 * scaling, line width 1, miter limit 10 and opaque alpha. It also sets gray color spaces
		 * with black colors, a solid line (empty dash array), an empty path and no clipping path.
		 * The font stays null and there is no current subpath until m is called.
		 */
		public State(){
			this.mCTM = new double[6];
			this.mCTM[0] = 1;
			this.mCTM[3] = 1;
			this.mHScale = 100;
			this.mWordSpace = 0;
			this.mTextMatrix[0] = 1;
			this.mTextMatrix[3] = 1;
			this.mTextLineMatrix[0] = 1;
			this.mTextLineMatrix[3] = 1;
			
			this.mLineWidth = 1;
			this.mLineCap = 0;
			this.mLineJoin = 0;
			this.mMiterLimit = 10;
			
			this.mStrokeAlpha = 1;
			this.mNonStrokeAlpha = 1;
			
			this.mStrokeCS = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			this.mNonStrokeCS = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			this.mStrokeColor = Color.BLACK;
			this.mNonStrokeColor = Color.BLACK;
			
			this.mDashArray = new double[0];
			this.mDashPhase = 0;
			
			this.mCurPath = new Vector();
			this.mClippingPath = null;
			
		}
		
		/**
		 * Copy used by save. The matrices and the three path vectors get new containers, so setCTM
		 * or setTextMatrix writing in place on one side, or a subpath added by m on one side,
		 * leaves the other unchanged. The elements inside the vectors, the dash array, the font,
		 * the colors and the color spaces are shared references.
		 */
		public State(State state){
			this.mCTM = new double[6];
			System.arraycopy(state.mCTM,0,this.mCTM,0,6);
			this.mFont = state.mFont;
			this.mCharSpace = state.mCharSpace;
			this.mFontSize = state.mFontSize;
			this.mLeading = state.mLeading;
			this.mRender = state.mRender;
			this.mRise = state.mRise;
			this.mHScale = state.mHScale;
			this.mWordSpace = state.mWordSpace;
			this.mStrokeCS = state.mStrokeCS;
			this.mNonStrokeCS = state.mNonStrokeCS;
			this.mStrokeColor = state.mStrokeColor;
			this.mNonStrokeColor = state.mNonStrokeColor;
			this.mDashArray = state.mDashArray;
			this.mDashPhase = state.mDashPhase;
			this.mLineWidth = state.mLineWidth;
			this.mLineCap = state.mLineCap;
			this.mLineJoin = state.mLineJoin;
			this.mMiterLimit = state.mMiterLimit;
			this.mStrokeAlpha = state.mStrokeAlpha;
			this.mNonStrokeAlpha = state.mNonStrokeAlpha;
			
			this.mCurPath = new Vector(state.mCurPath);
			if(state.mCurSubpath!=null)	this.mCurSubpath = new Vector(state.mCurSubpath);
			if(state.mClippingPath!=null) this.mClippingPath = new Vector(state.mClippingPath);
			System.arraycopy(state.mTextMatrix,0,this.mTextMatrix,0,6);
			System.arraycopy(state.mTextLineMatrix,0,this.mTextLineMatrix,0,6);
		}
	}
	
	/**
	 * Saved states, newest on top. save pushes a copy of mCurState so later changes don't reach
	 * it, and restore pops it. A restore with nothing saved makes Stack.pop throw
	 * EmptyStackException.
	 */
	private Stack mGfxStateStack = new Stack();
	
	/**
	 * Arrays and vectors returned by getters belong to this object, so after restore they no
	 * longer reflect the current state.
	 */
	private State mCurState = new State();
	
	/**
	 * Only the height is used here, to flip y in getTextPos. Both values are zero until
	 * setPageSize is called.
	 */
	private double mPageWidth, mPageHeight;
	
	public GfxState(){
		
	}
	
	/**
	 * 現在の状態を保存する。
	 */
	public void save(){
		//現在の状態を保存
		this.mGfxStateStack.push(new State(this.mCurState));
		
	}
	
	/**
	 * 保存されていた状態を復帰する。
	 */
	public void restore(){
		// Discards the current state, including any path built since the matching save, and makes
		// the saved copy current.
		this.mCurState = (State)this.mGfxStateStack.pop();
	}
	
	/**
	 * ExtGState辞書の値を現在の状態に設定する。
	 * @param dict ExtGState辞書
	 * @throws IOException
	 */
	public void setDict(PDFDictionary dict) throws IOException {
		// Applies only the ExtGState keys present in dict, and absent keys keep their current
		// values. Values are cast to PDFNumber or PDFArray, so a key holding another kind of
		// object throws ClassCastException. Cap and join are truncated toward zero by intValue,
		// e.g. /LC 1.7 gives 1.
		PDFNumber nval = null;
		// Line width
		nval = (PDFNumber)dict.get("/LW",true);
		if(nval != null){
			this.mCurState.mLineWidth = nval.getValue();
		}
		// Line Cap
		nval = (PDFNumber) dict.get("/LC", true);
		if(nval != null){
			this.mCurState.mLineCap = (new Double(nval.getValue())).intValue();
		}
		// Line Join
		nval = (PDFNumber) dict.get("/LJ", true);
		if(nval != null){
			this.mCurState.mLineJoin = (new Double(nval.getValue())).intValue();
		}
		// Miter limit
		nval = (PDFNumber) dict.get("/ML", true);
		if(nval != null){
			this.mCurState.mMiterLimit = nval.getValue();
		}
		// Dash pattern
		PDFArray aval = (PDFArray) dict.get("/D", true);
		if(aval != null){
			// /D holds the dash array followed by the dash phase.
			PDFArray darr = (PDFArray)aval.elemetAt(0,true);
			double[] da =  new double[darr.size()];
			for(int i=0;i<darr.size();i++){
				da[i] = ((PDFNumber)darr.elemetAt(i,true)).getValue();
			}
			this.mCurState.mDashArray = da;
			// The phase is truncated the same way, e.g. /D [[3 2] 0.5] gives lengths {3, 2} and
			// phase 0.
			this.mCurState.mDashPhase = (new Double(((PDFNumber)aval.elemetAt(1,true)).getValue())).intValue();
		}
		// Stroke Alpha
		nval = (PDFNumber) dict.get("/CA", true);
		if(nval != null){
			this.mCurState.mStrokeAlpha = nval.getValue();
		}
		// NonStroke Alpha
		nval = (PDFNumber) dict.get("/ca", true);
		if(nval != null){
			this.mCurState.mNonStrokeAlpha = nval.getValue();
		}
	}
	
	/**
	 * ページサイズを設定する
	 * @param width ページ幅
	 * @param height ページ高さ
	 */
	public void setPageSize(double width, double height){
		this.mPageWidth = width;
		this.mPageHeight = height;
	}
	
	/**
	 * ページ高さを返す
	 * @return ページ高さ
	 */
	public double getPageHeight(){
		return this.mPageHeight;
	}
	
	/**
	 * ページ幅を返す
	 * @return ページ幅
	 */
	public double getPageWidth(){
		return this.mPageWidth;
	}
	
	/*
	 * Coordinate Transformation Matrix
	 */
	
	/**
	 * CTMを設定する
	 */
	public void setCTM(double a, double b, double c, double d,double e, double f){
		// Overwrites the CTM array in place, so an array obtained earlier from getCTM sees the new
		// values.
		setMatrix(this.mCurState.mCTM,a,b,c,d,e,f);
	}
	
	/**
	 * 指定された行列をCTMに連結する
	 */
	public void concatCTM(double a, double b, double c, double d,double e, double f){
		double[] m = new double[6];
		m[0] = a;
		m[1] = b;
		m[2] = c;
		m[3] = d;
		m[4] = e;
		m[5] = f;
		// concatMatrix(CTM, m) applies m first and then the old CTM, as the PDF cm operator
		// requires. A new array replaces the old one, so arrays returned earlier by getCTM keep
		// the previous matrix.
		this.mCurState.mCTM = concatMatrix(this.mCurState.mCTM,m);
	}
	
	/**
	 * CTMを返す
	 * @return CTM
	 */
	public double[] getCTM(){
		// Returns the live array, not a copy, so writing to it changes the state.
		return this.mCurState.mCTM;
	}
		
	/**
	 * CTMで座標を変換する
	 * @param x 
	 * @param y
	 * @return 変換後の座標
	 */
	public double[] transform(double x, double y){
		double[] t = new double[2];
		// Maps a user-space point to device space: x' = a*x + c*y + e and y' = b*x + d*y + f,
		// where a to f are the six CTM entries in order.
		t[0] = this.mCurState.mCTM[0] * x + this.mCurState.mCTM[2] * y + this.mCurState.mCTM[4];
		t[1] = this.mCurState.mCTM[1] * x + this.mCurState.mCTM[3] * y + this.mCurState.mCTM[5];
		return t;
	}
	
	/**
	 * CTMとテキスト行列で座標を変換する
	 * @param x
	 * @param y
	 * @return 変換後の座標
	 */
	public double[] transformText(double x, double y){
		// Text space to device space: the text matrix is applied first, then the CTM.
		double[] ttm = concatMatrix(this.mCurState.mCTM,this.mCurState.mTextMatrix);
		return transform(ttm, x, y);
	}
	
	/**
	 * CTMで大きさを変換する（平行移動なし）
	 * @param x
	 * @param y
	 * @return 変換後の値
	 */
	public double[] scale(double x, double y){
		// Drops the e and f translation, so it suits distances and direction vectors rather than
		// positions.
		return scale(this.mCurState.mCTM, x, y);
	}
	
	/**
	 * CTMとテキスト行列で大きさを変換する（平行移動なし）
	 * @param x
	 * @param y
	 * @return 変換後の値
	 */
	public double[] scaleText(double x, double y){
		double[] ttm = concatMatrix(this.mCurState.mCTM, this.mCurState.mTextMatrix);
		return scale(ttm,x,y);
	}
	
	
	/**
	 * CTMの回転角度を返す
	 * @return 角度
	 */
	public double getRotation(){
		return getRotation(this.mCurState.mCTM);
	}
	
	/**
	 * テキストの回転角度を返す
	 * @return 角度
	 */
	public double getTextRotation(){
		double[] ttm = concatMatrix(this.mCurState.mCTM, this.mCurState.mTextMatrix);
		return getRotation(ttm);
	}
	
	/**
	 * 行列の回転角度を返す
	 * @param matrix
	 * @return 角度
	 */
	private static double getRotation(double[] matrix){
		// Takes the image of the x unit vector, (tx, ty) = (m[0], m[1]), turns its sine into
		// degrees normalised to 0..360, and for tx < 0 mirrors the angle to 180 - angle. E.g. (0,
		// 1) gives 90, (-1, 1) gives 180 - 45 = 135, and (-1, -1) gives 180 - 315 = -135, the same
		// direction as 225. A matrix whose x vector has zero length divides 0 by 0 and yields NaN.
		double[] p1 = transform(matrix,0,0);
		double[] p2 = transform(matrix,1,0);
		double tx = p2[0]-p1[0];
		double ty = p2[1]-p1[1];
		double c = Math.sqrt(Math.pow(tx,2)+Math.pow(ty,2));
		double angle = (360 + Math.toDegrees(Math.asin(ty/c)))%360;
		if(tx<0){
			angle = 180 - angle;
		}
		return angle;
	}
	
	/**
	 * テキストのx方向単位ベクトルを返す
	 * @return ベクトル
	 */
	public double[] getTextRise(){
		// The result is (ttm[0], ttm[1]) and is not normalised, so its length carries the text's
		// horizontal scale; e.g. Tm a = 12 under CTM a = 2 gives (24, 0).
		double[] ttm = concatMatrix(this.mCurState.mCTM,this.mCurState.mTextMatrix);
		return getRise(ttm);
	}
	
	/**
	 * 行列で変換したx方向単位ベクトルを返す
	 * @param matrix
	 * @return ベクトル
	 */
	private double[] getRise(double[] matrix){
		double[] p1 = transform(matrix,0,0);
		double[] p2 = transform(matrix,1,0);
		double tx = p2[0]-p1[0];
		double ty = p2[1]-p1[1];
		return new double[]{tx,ty};
	}

	/**
	 * テキストのy方向単位ベクトルを返す
	 * @return ベクトル
	 */
	public double[] getTextSlant(){
		// Likewise returns the mapped y axis, (ttm[2], ttm[3]), without normalising it; a nonzero
		// first component means the text is slanted or rotated.
		double[] ttm = concatMatrix(this.mCurState.mCTM,this.mCurState.mTextMatrix);
		return getSlant(ttm);
	}
	
	/**
	 * 行列で変換したy方向単位ベクトルを返す
	 * @param matrix
	 * @return ベクトル
	 */
	private double[] getSlant(double[] matrix){
		double[] p1 = transform(matrix,0,0);
		double[] p2 = transform(matrix,0,1);
		double tx = p2[0]-p1[0];
		double ty = p2[1]-p1[1];
		return new double[]{tx,ty};
	}
	
	/**
	 * Equivalent to transformText(0, 0) with y flipped: the text origin (e, f) goes through the
	 * CTM and y becomes pageHeight - y. E.g. a device y of 700 on a page 792 high gives 92,
	 * measured from the top.
	 */
	public double[] getTextPos(){
		double x = this.mCurState.mCTM[0]*this.mCurState.mTextMatrix[4]+this.mCurState.mCTM[2]*this.mCurState.mTextMatrix[5]+this.mCurState.mCTM[4];
		double y = this.mCurState.mCTM[1]*this.mCurState.mTextMatrix[4]+this.mCurState.mCTM[3]*this.mCurState.mTextMatrix[5]+this.mCurState.mCTM[5];
		return new double[] {x, this.mPageHeight - y};
	}
	
	/*
	 * Font
	 * */
	
	
	/**
	 * フォントとフォントサイズを設定する
	 * @param font
	 * @param fontSize
	 */
	public void setFont(PDFObject font, double fontSize){
		this.mCurState.mFont = font;
		this.mCurState.mFontSize = fontSize;
	}
	
	/**
	 * フォントを返す
	 * @return フォント
	 */
	public PDFObject getFont(){
		return this.mCurState.mFont;
	}
	
	/**
	 * テキスト行列とCTMで変換したフォントサイズを返す
	 * @return フォントサイズ
	 */
	public double getTransformedFontSize(){
		// Takes the text matrix's y axis (c, d) times the font size, maps it through the CTM's
		// linear part and returns its length. E.g. size 12 with an identity Tm and a CTM scaled by
		// 2 gives (0, 24) and so 24. Only the vertical axis is used, so a horizontal stretch in Tm
		// or the horizontal scaling value leaves the result unchanged.
		double x1 = this.mCurState.mTextMatrix[2] * this.getFontSize();
		double y1 = this.mCurState.mTextMatrix[3] * this.getFontSize();
		double x2 = this.mCurState.mCTM[0] * x1 + this.mCurState.mCTM[2] * y1;
		double y2 = this.mCurState.mCTM[1] * x1 + this.mCurState.mCTM[3] * y1;
		return Math.sqrt(x2*x2+y2*y2);
	}
	
	/**
	 * フォントサイズを返す
	 * @return フォントサイズ
	 */
	public double getFontSize(){
		// The untransformed Tf size; getTransformedFontSize gives the device size.
		return this.mCurState.mFontSize;
	}
	
	/**
	 * 文字間隔を設定する
	 * @param value
	 */
	public void setCharSpace(double value){
		this.mCurState.mCharSpace = value;
	}
	
	/**
	 * 文字間隔を返す
	 * @return 文字間隔
	 */
	public double getCharSpace(){
		return this.mCurState.mCharSpace;
	}
	
	/**
	 * 行送りを設定する
	 * @param value
	 */
	public void setLeading(double value){
		this.mCurState.mLeading =value;
	}
	
	/**
	 * 行送りを返す
	 * @return 行送り
	 */
	public double getLeading(){
		return this.mCurState.mLeading;
	}
	
	/**
	 * テキスト描画モードを設定する
	 * @param value
	 */
	public void setRender(int value){
		this.mCurState.mRender = value;
	}
	
	/**
	 * テキスト描画モードを返す
	 * @return 描画モード
	 */
	public int getRender(){
		return this.mCurState.mRender;
	}
	
	/**
	 * ライズを設定する
	 * @param value
	 */
	public void setRise(double value){
		this.mCurState.mRise = value;
	}
	
	/**
	 * ライズを返す
	 * @return ライズ
	 */
	public double getRise(){
		return this.mCurState.mRise;
	}
	
	/**
	 * 水平スケーリングを設定する
	 * @param value
	 */
	public void setHorizontalScaling(double value){
		// Stored as a percentage starting at 100, and nothing in this class applies it.
		this.mCurState.mHScale = value;
	}
	
	/**
	 * 水平スケーリングを返す
	 * @return 水平スケーリング
	 */
	public double getHorizontalScaling(){
		return this.mCurState.mHScale;
	}
	
	/**
	 * 単語間隔を設定する
	 * @param value
	 */
	public void setWordSpace(double value){
		this.mCurState.mWordSpace = value;
	}
	
	/**
	 * 単語間隔を返す
	 * @return 単語間隔
	 */
	public double getWordSpace(){
		return this.mCurState.mWordSpace;
	}
	
	
	/**
	 * テキスト行列を設定する
	 */
	public void setTextMatrix(double a, double b, double c, double d,double e, double f){
		// Written in place like setCTM, whereas concatTextMatrix and the translate methods replace
		// the array.
		setMatrix(this.mCurState.mTextMatrix,a,b,c,d,e,f);
	}
	
	/**
	 * テキスト行列を返す
	 * @return テキスト行列
	 */
	public double[] getTextMatrix(){
		return this.mCurState.mTextMatrix;
	}
	
	/**
	 * テキスト行行列を設定する
	 */
	public void setTextLineMatrix(double a, double b, double c, double d,double e, double f){
		setMatrix(this.mCurState.mTextLineMatrix,a,b,c,d,e,f);
	}
	
	/**
	 * テキスト行行列を返す
	 * @return テキスト行行列
	 */
	public double[] getTextLineMatrix(){
		return this.mCurState.mTextLineMatrix;
	}
	
	/**
	 * 指定された行列をテキスト行列に連結する
	 */
	public void concatTextMatrix(double a, double b, double c, double d,double e, double f){
		double[] m = new double[6];
		m[0] = a;
		m[1] = b;
		m[2] = c;
		m[3] = d;
		m[4] = e;
		m[5] = f;
		// As with concatCTM, m is applied before the existing text matrix, so offsets are measured
		// in the current text space.
		this.mCurState.mTextMatrix = concatMatrix(this.mCurState.mTextMatrix,m);
	}
	
	/**
	 * 指定された行列をテキスト行行列に連結する
	 */
	public void concatTextLineMatrix(double a, double b, double c, double d,double e, double f){
		double[] m = new double[6];
		m[0] = a;
		m[1] = b;
		m[2] = c;
		m[3] = d;
		m[4] = e;
		m[5] = f;
		this.mCurState.mTextLineMatrix = concatMatrix(this.mCurState.mTextLineMatrix,m);
	}
	
	
	/**
	 * テキスト行列を平行移動する
	 * @param x
	 * @param y
	 */
	public void translateTextMatrix(double x, double y){
		// Moves the origin by (x, y) in text space, so the step is scaled by Tm: with Tm = (2, 0,
		// 0, 2, 100, 50), translating by (10, 0) gives e = 10*2 + 100 = 120.
		concatTextMatrix(1,0,0,1,x,y);
	}
	
	/**
	 * テキスト行行列を平行移動する
	 * @param x
	 * @param y
	 */
	public void translateTextLineMatrix(double x, double y){
		concatTextLineMatrix(1,0,0,1,x,y);
	}
	
	/**
	 * テキスト行列とテキスト行行列を単位行列に初期化する
	 */
	public void initTextState(){
		// Resets both text matrices to identity; the CTM, the font and the spacing values are left
		// as they are.
		setTextMatrix(1, 0, 0, 1, 0, 0);
		setTextLineMatrix(1, 0, 0, 1, 0, 0);
	}
	
	/**
	 * テキスト行列にオフセットを加える
	 * @param x
	 * @param y
	 */
	public void setTextOffset(double x, double y){
		double[] m = new double[6];
		setMatrix(m,1,0,0,1,x,y);
		// Gives the same result as translateTextMatrix(x, y).
		this.mCurState.mTextMatrix = concatMatrix(this.mCurState.mTextMatrix, m);
	}
	/*
	 * Path
	 */
	
	/**
	 * 新しいサブパスを開始する
	 * @param x
	 * @param y
	 */
	public void m(double x, double y){
		// The point is mapped through the CTM now, so the path is kept in device space. The new
		// subpath vector is added to mCurPath by reference, so segments that l, c, v and y add
		// later appear in the path.
		double[] pos = transform(x,y);
		this.mCurState.mPosX = pos[0];
		this.mCurState.mPosY = pos[1];
		this.mCurState.mCurSubpath = new Vector();
		this.mCurState.mCurPath.add(this.mCurState.mCurSubpath);
	}

	/**
	 * 現在の位置を返す
	 * @return 位置
	 */
	public double[] getCurPos(){
		return new double[]{this.mCurState.mPosX, this.mCurState.mPosY};
	}
	
	/**
	 * 直線を追加する
	 * @param x
	 * @param y
	 */
	public void l(double x, double y){
		// Without a current subpath, that is before any m or after h, the segment is dropped
		// silently; c, v and y follow the same rule.
		if(this.mCurState.mCurSubpath==null) return;
		double[] pos = transform(x,y);
		this.mCurState.mCurSubpath.add(new Line(this.mCurState.mPosX,this.mCurState.mPosY,pos[0],pos[1]));
		this.mCurState.mPosX = pos[0];
		this.mCurState.mPosY = pos[1];
	}
	
	/**
	 * ベジェ曲線を追加する
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 */
	public void c(double x1, double y1, double x2, double y2, double x3, double y3){
		if(this.mCurState.mCurSubpath==null) return;
		double[] pos1 = transform(x1, y1);
		double[] pos2 = transform(x2, y2);
		double[] pos3 = transform(x3, y3);
		this.mCurState.mCurSubpath.add(new CubicBezierCurve(this.mCurState.mPosX,this.mCurState.mPosY,pos1[0],pos1[1],pos2[0],pos2[1],pos3[0],pos3[1]));
		this.mCurState.mPosX = pos3[0];
		this.mCurState.mPosY = pos3[1];
	}
	
	/**
	 * 第1制御点を現在位置とするベジェ曲線を追加する
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 */
	public void v(double x2, double y2, double x3, double y3){
		if(this.mCurState.mCurSubpath==null) return;
		double[] pos2 = transform(x2,y2);
		double[] pos3 = transform(x3,y3);
		this.mCurState.mCurSubpath.add(new CubicBezierCurve(this.mCurState.mPosX,this.mCurState.mPosY,this.mCurState.mPosX,this.mCurState.mPosY,pos2[0],pos2[1],pos3[0],pos3[1]));
		this.mCurState.mPosX = pos3[0];
		this.mCurState.mPosY = pos3[1];
	}
	
	/**
	 * 第2制御点を終点とするベジェ曲線を追加する
	 * @param x1
	 * @param y1
	 * @param x3
	 * @param y3
	 */
	public void y(double x1, double y1, double x3, double y3){
		if(this.mCurState.mCurSubpath==null) return;
		double[] pos1 = transform(x1,y1);
		double[] pos3 = transform(x3,y3);
		this.mCurState.mCurSubpath.add(new CubicBezierCurve(this.mCurState.mPosX,this.mCurState.mPosY,pos1[0],pos1[1],pos3[0],pos3[1],pos3[0],pos3[1]));
		this.mCurState.mPosX = pos3[0];
		this.mCurState.mPosY = pos3[1];
	}

	/**
	 * 現在のサブパスを閉じる
	 */
	public void h(){
		// A subpath with no segments, as after a lone m, is left open and stays current.
		if(this.mCurState.mCurSubpath==null||this.mCurState.mCurSubpath.size()<=0) return;
		PathSegment first = (PathSegment)this.mCurState.mCurSubpath.get(0);
		// The closing Line is added only if the current point differs from the first segment's
		// start. The coordinates are compared exactly, so even a tiny rounding difference adds a
		// very short line.
		if((first.getStartPos()[0]!=this.mCurState.mPosX)||
		   (first.getStartPos()[1]!=this.mCurState.mPosY)){
			this.mCurState.mCurSubpath.add(new Line(this.mCurState.mPosX,this.mCurState.mPosY,first.getStartPos()[0],first.getStartPos()[1]));
		}
		// After closing there is no current subpath and the point is reset to 0,0, so drawing
		// calls need a new m before they take effect.
		this.mCurState.mCurSubpath=null;
		this.mCurState.mPosX = 0;
		this.mCurState.mPosY = 0;
	}
	
	/**
	 * 矩形のサブパスを追加する
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void re(double x, double y, double width, double height){
		// Produces four Line segments: three from the l calls and a fourth from h closing back to
		// (x, y).
		m(x,y);
		l(x+width,y);
		l(x+width,y+height);
		l(x,y+height);
		h();
	}
	
	/**
	 * 現在のパスを消去する
	 */
	public void clearPath(){
		// A fresh vector replaces the old one, so a vector returned earlier by getCurrentPath
		// keeps its segments.
		this.mCurState.mCurPath = new Vector();
		this.mCurState.mCurSubpath = null;
		this.mCurState.mPosX = 0;
		this.mCurState.mPosY = 0;
	}
	
	/**
	 * 現在のパスを返す
	 * @return パス
	 */
	public Vector getCurrentPath(){
		// Live vector of subpaths, each a Vector of PathSegment objects in device space.
		return this.mCurState.mCurPath;
	}
	
	/**
	 * クリッピングパスを設定する
	 * @param clippingPath
	 */
	public void setClip(Vector clippingPath){
		// Stores a new Vector holding the same subpaths, so later m calls adding to the current
		// path do not change the clip.
		this.mCurState.mClippingPath = new Vector(clippingPath);
	}
	
	/**
	 * クリッピングパスを返す
	 * @return クリッピングパス
	 */
	public Vector getClippingPath(){
		// Null until setClip is called on this state or on one it was copied from.
		return this.mCurState.mClippingPath;
	}
	
	
	/*
	 * Grphics State
	 */
	
	/**
	 * 線幅を設定する
	 * @param value
	 */
	public void setLineWidth(double value){
		this.mCurState.mLineWidth = value;
	}
	
	/**
	 * 線幅を返す
	 * @return 線幅
	 */
	public double getLineWidth(){
		return this.mCurState.mLineWidth;
	}
	
	/**
	 * 線端の形状を設定する
	 * @param value
	 */
	public void setLineCap(int value){
		this.mCurState.mLineCap = value;
	}
	
	/**
	 * 線端の形状を返す
	 * @return 線端の形状
	 */
	public int getLineCap(){
		return this.mCurState.mLineCap;
	}
	
	/**
	 * 線の結合形状を設定する
	 * @param value
	 */
	public void setLineJoin(int value){
		this.mCurState.mLineJoin = value;
	}
	
	/**
	 * 線の結合形状を返す
	 * @return 結合形状
	 */
	public int getLineJoin(){
		return this.mCurState.mLineJoin;
	}
	
	/**
	 * マイター限界を設定する
	 * @param value
	 */
	public void setMiterLimit(double value){
		this.mCurState.mMiterLimit = value;
	}
	
	/**
	 * マイター限界を返す
	 * @return マイター限界
	 */
	public double getMiterLimit(){
		return this.mCurState.mMiterLimit;
	}
	
	/**
	 * 破線パターンを設定する
	 * @param value
	 */
	public void setDashArray(double[] value){
		// Stores the array itself, and the copy made by save shares it too.
		this.mCurState.mDashArray = value;
	}

	/**
	 * 破線パターンを返す
	 * @return 破線パターン
	 */
	public double[] getDashArray(){
		return this.mCurState.mDashArray;
	}
	
	/**
	 * 破線の位相を設定する
	 * @param value
	 */
	public void setDashPhase(int value){
		this.mCurState.mDashPhase = value;
	}
	
	/**
	 * 破線の位相を返す
	 * @return 位相
	 */
	public int getDashPhase(){
		return this.mCurState.mDashPhase;
	}
	
	/**
	 * 線の色空間を設定し、線の色をクリアする
	 * @param cs
	 */
	public void setStrokeColorSpace(ColorSpace cs){
		this.mCurState.mStrokeCS = cs;
		// Changing the color space drops the color, so getStrokeColor returns null until
		// setStrokeColor is called.
		this.mCurState.mStrokeColor = null;
	}

	/**
	 * 線の色空間を返す
	 * @return 色空間
	 */
	public ColorSpace getStrokeColorSpace(){
		return this.mCurState.mStrokeCS;
	}
	
	/**
	 * 塗りの色空間を設定し、塗りの色をクリアする
	 * @param cs
	 */
	public void setNonStrokeColorSpace(ColorSpace cs){
		this.mCurState.mNonStrokeCS = cs;
		// Same rule for filling: getNonStrokeColor returns null until setNonStrokeColor is called.
		this.mCurState.mNonStrokeColor = null;
	}

	/**
	 * 塗りの色空間を返す
	 * @return 色空間
	 */
	public ColorSpace getNonStrokeColorSpace(){
		return this.mCurState.mNonStrokeCS;
	}
	
	/**
	 * 線の色を設定する
	 * @param c
	 */
	public void setStrokeColor(Color c){
		this.mCurState.mStrokeColor = c;
	}

	/**
	 * 線の色を返す
	 * @return 色
	 */
	public Color getStrokeColor(){
		return this.mCurState.mStrokeColor;
	}
	
	/**
	 * 塗りの色を設定する
	 * @param c
	 */
	public void setNonStrokeColor(Color c){
		this.mCurState.mNonStrokeColor = c;
	}

	/**
	 * 塗りの色を返す
	 * @return 色
	 */
	public Color getNonStrokeColor(){
		return this.mCurState.mNonStrokeColor;
	}
	
	//TODO process alpha values

	public double getStrokeAlpha() {
		// Set only through setDict's /CA and /ca keys, and starts at 1.
		return this.mCurState.mStrokeAlpha;
	}

	public double getNonStrokeAlpha() {
		return this.mCurState.mNonStrokeAlpha;
	}
	
	/**
	 * 座標を90度単位で回転する
	 * @param x
	 * @param y
	 * @param rotate 回転角度
	 * @return 回転後の座標
	 */
	public static double[] rotate(double x,double y,double rotate){
		// Only 0, 90, 180 and 270 are handled, after truncating to int; any other value, including
		// -90 or 360, returns the point unchanged. 90 maps (x, y) to (-y, x), so (1, 0) becomes
		// (0, 1), while 270 maps it to (y, -x), giving (0, -1).
		double tmp = 0;
		
		switch ((int)rotate){
			case 0:
				break;
			case 90:
				tmp = y;
				y = x;
				x = -tmp;
				break;
			case 270:
				tmp = y;
				y = -x;
				x = tmp;
				break;
			case 180:
				x = -x;
				y = -y;
				break;
		}

		return new double[]{x,y};
	}
	
	/*
	 * static utilities, don't depend on gfx state
	 */
	
	public static void setMatrix(double[] m, double a, double b, double c, double d,double e, double f){
		// m must have at least six entries, and it is written in place.
		m[0] = a;
		m[1] = b;
		m[2] = c;
		m[3] = d;
		m[4] = e;
		m[5] = f;
	}
	
	/**
	 * Returns a new array that applies m2 first and m1 second, so transform(result, p) equals
	 * transform(m1, transform(m2, p)). E.g. m1 = scale 2 (2,0,0,2,0,0) and m2 = translate (10,5)
	 * give (2,0,0,2,20,10), so (0,0) lands at (20,10). Neither input is modified.
	 */
	public static double[] concatMatrix(double[] m1, double[] m2){
		double[] cm = new double[6];
		cm[0] = 1;
		cm[3] = 1;
		cm[0] = m2[0]*m1[0]+ m2[1]*m1[2];
		cm[1] = m2[0]*m1[1]+ m2[1]*m1[3];
		cm[2] = m2[2]*m1[0]+ m2[3]*m1[2];
		cm[3] = m2[2]*m1[1]+ m2[3]*m1[3];
		cm[4] = m2[4]*m1[0]+ m2[5]*m1[2] + m1[4];
		cm[5] = m2[4]*m1[1]+ m2[5]*m1[3] + m1[5];
		return cm;
	}
	
	/**
	 * Static form of transform(x, y) for any matrix, used here with the combined CTM and text
	 * matrix.
	 */
	public static double[] transform(double[] matrix,double x, double y){
		double[] val = new double[2];
		val[0] = matrix[0]*x + matrix[2]*y + matrix[4];
		val[1] = matrix[1]*x + matrix[3]*y + matrix[5];
		return val;
	}
	
	/**
	 * Same as transform without e and f, so only the linear part acts.
	 */
	public static double[] scale(double[] matrix, double x, double y){
		double[] val = new double[2];
		val[0] = matrix[0]*x + matrix[2]*y;
		val[1] = matrix[1]*x + matrix[3]*y;
		return val;
	}
	
}
