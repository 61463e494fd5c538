package oracle.xdo.pdf2x.common.fonts;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import oracle.xdo.XDOException;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.io.BE;
import oracle.xdo.common.log.Logger;

/**
 * OutlineToShape implementation for True Type Font. Converts glyphs outlines in True Type Font to 
 * Shape object.
 * 
 */
public class TTFToShape extends OutlineToShape
{
   /**
    * Missing main glyph exception. Thrown when glyph data is not found in the font (glyph subseting case).
    */
   private class GlyphDataMissingException
      extends XDOException
   {
      public GlyphDataMissingException()
      {
         super("Glyph data not found in the TrueType font");
      }
   }

   /**
    * Unsupported composite glyph exception. Thrown when the component arguments are not x/y offsets.
    */
   private class UnsupportedCompositeGlyphTypeException
      extends XDOException
   {
      public UnsupportedCompositeGlyphTypeException()
      {
         super("Unsupported type of composite glyph");
      }
   }
   
   /**
    * On curve flag.
    */
   private static final int GLYF_ONCURVE = 0x01;

   /**
    * Compressed x-coordinate.
    */
   private static final int GLYF_XSHORT = 0x02;

   /**
    * Compressed y-coordinate.
    */
   private static final int GLYF_YSHORT = 0x04;

   /**
    * Data repeat flag.
    */
   private static final int GLYF_REPEAT = 0x08;

   /**
    * X coordinate sign.
    */
   private static final int GLYF_XSAME = 0x10;

   /**
    * Y coordinate sign.
    */
   private static final int GLYF_YSAME = 0x20;

   /**
    * Args are words if this flag is set; bytes, otherwise (composite).
    */
   private static final int GLYF_ARG_1_AND_2_ARE_WORDS = 0x0001;
   
   /**
    * There are values if this flag is set (composite).
    */
   private static final int GLYF_ARGS_ARE_XY_VALUES = 0x0002;

   /**
    * Round XY to grid (composite).
    */
   private static final int GLYF_ROUND_XY_TO_GRID = 0x0004;

   /**
    * We have scaling value (composite).
    */
   private static final int GLYF_WE_HAVE_A_SCALE =  0x0008;

   /**
    * Reserved.
    */
   private static final int GLYF_RESERVED =  0x0010;

   /**
    * More components are followed (composite).
    */
   private static final int GLYF_MORE_COMPONENTS = 0x0020;

   /**
    * We have scaling factor for x and y (composite).
    */
   private static final int GLYF_WE_HAVE_AN_X_AND_Y_SCALE = 0x0040;

   /**
    * We have 2x2 matrix (composite).
    */
   private static final int GLYF_WE_HAVE_A_TWO_BY_TWO = 0x0080;

   /**
    * We have instructions (composite).
    */
   private static final int GLYF_WE_HAVE_INSTRUCTIONS = 0x0100;

   /**
    * Sets a default metrics for components (composite).
    */
   private static final int GLYF_USE_MY_METRICS = 0x0200;

   /**
    * No operation flag.
    */
   private static final int OP_NONE = 0x00;

   /**
    * Move to operation flag.
    */
   private static final int OP_MOVETO = 0x01;

   /**
    * Line to operation flag.
    */
   private static final int OP_LINETO = 0x02;

   /**
    * Curve to operation flag (cubic Bezier curve converted from the quadratic curves in TrueType font).
    */
   private static final int OP_CURVETO = 0x04;

   /**
    * End of contour operation flag.
    */
   private static final int OP_ENDOFCONTOUR = 0x08;

   /**
    * Max number of end pts.
    */
   private static final int GLYF_MAX_END_POINTS = 100;

   /**
    * Max number of points.
    */
   private static final int GLYF_MAX_POINTS = 2000;

   /**
    * TrueType font handled by this class.
    */
   private TrueTypeFont mTT = null;
   
   /**
    * UnitsPerEm value of the font.
    */
   private int mEm = 1024;

   /**
    * Width table indexed by CID.
    */
   private Hashtable<Integer,Float> mWidths = new Hashtable<Integer,Float>();
   
   /**
    * Constructor.
    * 
    * @param tt TrueTypeFont object handled by this class.
    * 
    * @throws IOException
    */
   public TTFToShape(TrueTypeFont tt)
      throws IOException
   {
      mTT = tt;
      try
      {
         // Get UnitsPerEm. if throws Exception then keep 1024.
         mEm = mTT.getUnitsPerEm();
      }
      catch (Exception e)
      {
      }
      // This divides by getUnitsPerEm() again instead of using mEm, so if that call throws, the
      // 1024 fallback does not help and the exception escapes here.
      mAscender = (float)mTT.getAscender() / (float)(mTT.getUnitsPerEm());
      mMaxAdvance = mTT.getMaxAdvance(1.0F) ;
      mLineHeight = mTT.getLineHeight(1.0F);
   }

   private float transX(int x, float ppem)
   {
      // Font units are scaled to pixels: 1024 units at 16 ppem with a 1024 em gives 16.
      float nx = ((float)x * ppem / (float)mEm);
      return (nx);
   }

   private float transY(int y, float ppem)
   {
      float ny = ((float)y * ppem / (float)mEm);
      // The sign is flipped because TrueType y grows upward while Java2D y grows downward.
      return (- ny);
   }
   
   /**
    * Return shape of the glyph in Shape object.
    * 
    * @param glyphID Glyph index value.
    * @param pointSize Font size in point.
    * @param dpi Device resolution.
    * 
    * @return Shape instance.
    * @throws IOException
    */
   public Shape getShape(int glyphID, float pointSize, int dpi)
      throws IOException
   {
      byte[] glyphData = null;
      Type3Coordinates coords = null;
      float ppem = FontUtil.getPixelsPerEm(pointSize, dpi);
      // TODO get cmap for cid support.
      int GID = glyphID;
      // A null result, a failed parse (logged at level 5) and an empty outline all make this
      // method return null rather than throw.
      glyphData = mTT.getGlyphData(GID);
      if (glyphData != null)
      {
         try
         {
            coords = new Type3Coordinates(new TrueTypeCoordinates(mTT, GID));
         }
         catch(XDOException xe)
         {
            Logger.log("Font=" + mTT.getFullName() + ",  GID=" + GID + ", " + xe.getMessage(), Logger.ERROR);
         }
      }
      if (coords != null && coords.mNumPoints != 0)
      {
         // Create Shape.
         Path2D p2d = new Path2D.Float();
         // This initial moveTo sets a current point before the loop; the first op of each contour
         // is also a MOVETO, so the loop repeats it.
         p2d.moveTo(transX(coords.mX[0], ppem), transY(coords.mY[0], ppem));
         for (int i=0; i < coords.mNumPoints; i++)
         {
            int op = coords.mOp[i];
            if ((op & OP_MOVETO) > 0)
            {
               p2d.moveTo(transX(coords.mX[i], ppem), transY(coords.mY[i], ppem));
            }
            else if ((op & OP_LINETO) > 0)
            {
               p2d.lineTo(transX(coords.mX[i], ppem), transY(coords.mY[i], ppem));
            }
            else if ((op & OP_CURVETO) > 0)
            {
               // A CURVETO point is the last of four points added by addCurve3. The two points
               // before it are the cubic control points, and they carry OP_NONE, so the loop adds
               // no path segment for them.
               CubicCurve2D c = new CubicCurve2D.Float();
               c.setCurve(p2d.getCurrentPoint().getX(), p2d.getCurrentPoint().getY(), 
                  transX(coords.mX[i - 2], ppem), transY(coords.mY[i - 2], ppem), 
                  transX(coords.mX[i - 1], ppem), transY(coords.mY[i - 1], ppem), 
                  transX(coords.mX[i], ppem), transY(coords.mY[i], ppem));
               // With connect=true, the curve's start joins the current point, which already
               // equals it, so no extra line is added.
               p2d.append(c, true);               
            }
            if ((op & OP_ENDOFCONTOUR) > 0)
            {
               p2d.closePath();
            }
         }
         return p2d;
      }
      return null;
   }

   /**
    * Return total number of glyphs in the font.
    * 
    * @return Number of glyphs in the font.
    * @throws IOException
    */
   public int getNumGlyphs()
      throws IOException
   {
      return mTT.getNumGlyphs();
   }

   /**
    * Set width of character identified with cid. The class would
    * generate the advance width if not explicitly set with this method. 
    * 
    * @param glyphID Glyph index value.
    * @param advance Advance width in 1pt.
    */
   public void setAdvanceWidth(int glyphID, float advance)
   {
      mWidths.put(new Integer(glyphID), new Float(advance));
   }

   /**
    * Return character width of the CID in text space units. 
    * 
    * @param glyphID Glyph index value.
    * @param fontSize Font size.
    * 
    * @return Character width of the CID in text space units.
    * @throws IOException
    */
   public float getAdvanceWidth(int glyphID, float fontSize)
      throws IOException
   {
      // Check cache
      Float val = mWidths.get(new Integer(glyphID));
      if (val != null)
      {
         return val.floatValue() * fontSize;
      }
      int width = mTT.getAdvanceWidth(glyphID);
      // The advance from the font is in font units and is converted to text space here: 512 units
      // with a 2048 em at 10 pt gives 2.5.
      return (((float)width / (float)(mTT.getUnitsPerEm())) * fontSize);
   }

   /**
    * Glyph metrics for TrueType Font to extract coordinate array.
    */
   private class TrueTypeCoordinates
   {
      /**
       * Smallest x for coordinate data.
       */
      private short mXMin = 0;
      
      /**
       * Smallest y for coordinate data.
       */
      private short mYMin = 0;
      
      /**
       * Largest x for coordinate data.
       */
      private short mXMax = 0;
      
      /**
       * Largest y for coordinate data.
       */
      private short mYMax = 0;

      /**
       * Number of countours.
       */
      private int mNumberOfContours = 0;
      
      /**
       * End points of each contour.
       */
      private int mEndPtsOfContours[] = new int[GLYF_MAX_END_POINTS];
            
      /**
       * Flags.
       */
      private int mFlags[] = new int[GLYF_MAX_POINTS]; 
      
      /**
       * x array.
       */
      private short mX[] = new short[GLYF_MAX_POINTS];  

      /**
       * y array.
       */
      private short mY[] = new short[GLYF_MAX_POINTS];  

      /**
       * CTM Matrix for composite glyph.
       */
      private class CtmMatrix
      {
         public double a;
         public double b;
         public double c;
         public double d;
         public int Tx;
         public int Ty;
      }
      
      /**
       * Get smallest x for coordinate data.
       * @return Smallest x for coordinate data.
       */
      public short getXMin()
      {
         return mXMin;
      }

      /**
       * Get smallest y for coordinate data.
       * @return Smallest y for coordinate data.
       */
      public short getYMin()
      {
         return mYMin;
      }

      /**
       * Get largest x for coordinate data.
       * @return Largest x for coordinate data.
       */
      public short getXMax()
      {
         return mXMax;
      }
      
      /**
       * Get largest y for coordinate data.
       * @return Largest y for coordinate data.
       */
      public short getYMax()
      {
         return mYMax;
      }
      
      /**
       * Get number of contours.
       * @return Number of contours
       */
      public int getNumberOfContours()
      {
         return mNumberOfContours;
      }
      
      /**
       * Get end point of the contour.
       * @param idx Index of the contour. 
       * @return End point of the contour.
       */
      public int getEndPtOfContour(int idx)
      {
         return mEndPtsOfContours[idx];
      }
      
      /**
       * Get flag.
       * @param idx Index of the flag.
       * @return Flag
       */
      public int getFlag(int idx)
      {
         return mFlags[idx];
      }
      
      /**
       * Get x.
       * @param idx Index of the x.
       * @return x
       */
      public short getX(int idx)
      {
         return mX[idx];
      }
      
      /**
       * Get y.
       * @param idx Index of the y.
       * @return y
       */
      public short getY(int idx)
      {
         return mY[idx];
      }
     
      /**
       * Constructor.
       * 
       * @param tt TrueType font to extract coordinates.
       * @param GID glyph index.
       * 
       * @throws IOException
       * @throws XDOException
       */
      public TrueTypeCoordinates(TrueTypeFont tt, int GID)
         throws IOException, XDOException
      {
         this(tt, GID, new HashSet<Integer>());
      }

      /**
       * Constructor used while resolving composite glyph components.
       * 
       * @param tt TrueType font to extract coordinates.
       * @param GID glyph index.
       * @param parentGIDs glyph indexes of the composite glyphs being resolved.
       * 
       * @throws IOException
       * @throws XDOException
       */
      private TrueTypeCoordinates(TrueTypeFont tt, int GID, Set<Integer> parentGIDs)
         throws IOException, XDOException
      {
         // The set holds the glyph IDs on the current composite chain. A second add of the same ID
         // means a component refers back to an ancestor, which would otherwise recurse without
         // end.
         if (!parentGIDs.add(Integer.valueOf(GID)))
         {
            throw new IOException("Circular composite glyph reference in the TrueType font");
         }
         int pos = 0;
         byte[] glyphData = tt.getGlyphData(GID);
         if (glyphData == null)
         {
            throw new GlyphDataMissingException();
         }
         // The header is numberOfContours followed by xMin, yMin, xMax and yMax, each 16-bit
         // big-endian. A negative count marks a composite glyph.
         mNumberOfContours = BE.readInt16(glyphData, pos);
         pos+=2; 
         mXMin = (short)BE.readInt16(glyphData, pos);
         pos+=2; 
         mYMin = (short)BE.readInt16(glyphData, pos);
         pos+=2; 
         mXMax = (short)BE.readInt16(glyphData, pos);
         pos+=2; 
         mYMax = (short)BE.readInt16(glyphData, pos);
         pos+=2;
         if (mNumberOfContours < 0)
         {
            //composite.
            mNumberOfContours = 0;
            int flag = 0;
            int childIndex = 0;
            int arg1 = 0;
            int arg2 = 0;
            CtmMatrix m = new CtmMatrix();
            do
            {
               flag = (BE.readUInt16(glyphData, pos) & 0xffff);
               pos+=2;
               childIndex = (BE.readUInt16(glyphData, pos) & 0xffff);
               pos+=2;
               if((flag & GLYF_ARG_1_AND_2_ARE_WORDS) > 0)
               {
                  arg1 = BE.readInt16(glyphData, pos);
                  pos+=2;
                  arg2 = BE.readInt16(glyphData, pos);
                  pos+=2;
               }
               else
               {
                  arg1 = BE.readInt8(glyphData, pos);
                  pos++;
                  arg2 = BE.readInt8(glyphData, pos); 
                  pos++;
               }
               // The matrix is reset for each component so that a scale read for one component
               // never carries over to the next.
               m.d = m.c = m.b = m.a = 0; 
               if ((flag & GLYF_WE_HAVE_A_SCALE) > 0)
               {
                  // An F2Dot14 value is a 2.14 fixed-point number, so a single scale puts the same
                  // factor on both axes.
                  m.a = m.d = TrueTypeFont.readF2DOT14(glyphData, pos); 
                  pos+=2;
               }
               else if ((flag & GLYF_WE_HAVE_AN_X_AND_Y_SCALE) > 0)
               {
                  m.a = TrueTypeFont.readF2DOT14(glyphData, pos); 
                  pos+=2;
                  m.d = TrueTypeFont.readF2DOT14(glyphData, pos); 
                  pos+=2;
               }
               else if ((flag & GLYF_WE_HAVE_A_TWO_BY_TWO) > 0)
               {
                  m.a = TrueTypeFont.readF2DOT14(glyphData, pos); 
                  pos+=2;
                  m.b = TrueTypeFont.readF2DOT14(glyphData, pos); 
                  pos+=2;
                  m.c = TrueTypeFont.readF2DOT14(glyphData, pos); 
                  pos+=2;
                  m.d = TrueTypeFont.readF2DOT14(glyphData, pos); 
                  pos+=2;
               }
               else
               {
                  // With no scale flag, the component uses the identity transform.
                  m.d = m.a = 1;
               }
               //Note: We can not handle arg1 and arg2 are points.
               if ((flag & GLYF_ARGS_ARE_XY_VALUES) > 0)
               {
                  // Get child glyph. 
                  m.Tx = arg1;
                  m.Ty = arg2;
                  TrueTypeCoordinates childData = new TrueTypeCoordinates(tt, childIndex, parentGIDs);
                  //lastPoint of current components.
                  int lastPoint;
                  if (mNumberOfContours == 0)
                  {
                     lastPoint = -1;
                  }
                  else
                  {
                     lastPoint = mEndPtsOfContours[mNumberOfContours - 1]; 
                  }
                  int childContours = childData.getNumberOfContours();
                  int childLastPoint = (childContours == 0) ? -1 : childData.getEndPtOfContour(childContours - 1);
                  // This check stops the child's points and contours from overrunning the fixed
                  // arrays. childLastPoint+1 points are appended after lastPoint.
                  if (lastPoint + 1 + childLastPoint >= GLYF_MAX_POINTS
                      || mNumberOfContours + childContours > GLYF_MAX_END_POINTS)
                  {
                     throw new IOException("Too many points in the composite glyph");
                  }
                  // Transform child's glyph array to current glyph array.
                  for (int i=0; i<=childLastPoint; i++)
                  {
                     short xi = childData.getX(i);
                     short yi = childData.getY(i);
                     mFlags[lastPoint + 1 + i] = childData.getFlag(i);
                     // Each point is transformed as x' = a*x + c*y + Tx. The result is truncated
                     // to a short, so large offsets wrap around.
                     mX[lastPoint + 1 + i] = (short)(m.a * xi + m.c * yi + m.Tx);
                     mY[lastPoint + 1 + i] = (short)(m.b * xi + m.d * yi + m.Ty);
                  }
                  // Transform child's countor array to currnt countor array.  
                  for (int i=0; i<childContours; i++)
                  {
                     // Child contour end indexes are shifted by the number of points already
                     // merged: with 10 points present, a child end of 4 becomes 14.
                     mEndPtsOfContours[mNumberOfContours + i] = childData.getEndPtOfContour(i) + lastPoint + 1;
                  }
                  mNumberOfContours += childContours;
               }
               else
               {
                  // Arguments are point numbers to be matched.
                  throw new UnsupportedCompositeGlyphTypeException();
               }
            } while ((flag & GLYF_MORE_COMPONENTS) > 0);
            // The ID is removed only after all its components are read, so sibling components may
            // reuse the same glyph without being taken for a cycle.
            parentGIDs.remove(Integer.valueOf(GID));
         }
         else
         {
            // A simple glyph has no components, so its ID leaves the chain at once.
            parentGIDs.remove(Integer.valueOf(GID));
            // The end-points array holds only GLYF_MAX_END_POINTS entries.
            if (mNumberOfContours > GLYF_MAX_END_POINTS)
            {
               throw new IOException("Too many contours in the glyph");
            }
            // Read number of contours
            int prevEndPt = -1;
            for (int i=0; i<mNumberOfContours; i++)
            {
               mEndPtsOfContours[i] = BE.readUInt16(glyphData, pos);
               // Contour ends must strictly increase and stay below GLYF_MAX_POINTS. This keeps
               // each contour non-empty and every point index inside mFlags, mX and mY.
               if (mEndPtsOfContours[i] <= prevEndPt || mEndPtsOfContours[i] >= GLYF_MAX_POINTS)
               {
                  throw new IOException("Invalid contour end point in the glyph");
               }
               prevEndPt = mEndPtsOfContours[i];
               pos+=2;
            }
            // Skip over intructions
            pos += BE.readUInt16(glyphData, pos);
            pos+=2;
            
            // Read in the flags
            int lastPoint = (mNumberOfContours == 0) ? -1 : mEndPtsOfContours[mNumberOfContours-1];
            // j is the running byte offset past pos. The flag, x and y arrays follow one another,
            // so the x and y reads continue from where the flags stop.
            int j=0;
            for (int k=0; k<=lastPoint; k++)
            {
               mFlags[k] = BE.readUInt8(glyphData, pos+j);
               if ((mFlags[k]&GLYF_REPEAT) > 0)
               {
                  int repeatCount=BE.readUInt8(glyphData, pos+j+1);
                  // The k<lastPoint guard stops a repeat count from writing flags beyond the
                  // declared points.
                  for (int k1=0; k1<repeatCount && k<lastPoint; k1++)
                  {
                     mFlags[++k]=BE.readUInt8(glyphData, pos+j);
                  }
                  // This extra step skips the repeat-count byte that follows a flag byte with
                  // GLYF_REPEAT set.
                  j++;
               }           
               j++;
            }
            //Read in the x-coordinates.
            for (int k=0; k<=lastPoint; k++)
            {
               int xrel;
               if ((mFlags[k] & GLYF_XSHORT) > 0)
               {
                  // For a short coordinate, the SAME bit gives the sign: set means positive, clear
                  // means negative.
                  if ((mFlags[k] & GLYF_XSAME) > 0)
                  {
                     xrel=BE.readUInt8(glyphData, pos+j);
                  }
                  else
                  {
                     xrel=-BE.readUInt8(glyphData, pos+j);
                  }
                  j++;
               }
               else
               {
                  if ((mFlags[k] & GLYF_XSAME) > 0)
                  {
                     // For a long coordinate, the SAME bit means the coordinate repeats the
                     // previous one, so the delta is 0.
                     xrel=0;
                  }
                  else
                  {
                     // This builds a 16-bit delta from two bytes. It is unsigned here, and the
                     // short cast on accumulation gives it back its sign.
                     xrel = BE.readUInt8(glyphData, pos+j) * 256
                                + BE.readUInt8(glyphData, pos+j+1);
                     j+=2;
                  }
               }
               
               if (k==0)
               {
                  mX[k]=(short)xrel;
               }
               else
               {
                  // Coordinates are stored as deltas from the previous point, so each absolute
                  // value is a running sum.
                  mX[k]=(short)(mX[k-1]+xrel);
               }
            }
            //Read in the y-coordinates.
            for (int k=0; k<=lastPoint; k++)
            {
               int yrel;
               if ((mFlags[k] & GLYF_YSHORT) > 0)
               {
                  if ((mFlags[k] & GLYF_YSAME) > 0)
                  {
                     yrel=BE.readUInt8(glyphData, pos+j);
                  }
                  else
                  {
                     yrel=-BE.readUInt8(glyphData, pos+j);
                  }
                  j++;
               }
               else
               {
                  if ((mFlags[k] & GLYF_YSAME) > 0)
                  {
                     yrel=0;
                  }
                  else
                  {
                     yrel = BE.readUInt8(glyphData, pos+j) * 256
                            + BE.readUInt8(glyphData, pos+j+1);
                     j+=2;
                  }
               }
               
               if (k==0)
               {
                  mY[k]=(short)yrel;
               }
               else
               {
                  mY[k]=(short)(mY[k-1]+yrel);
               }
            }
         }
      }
   } 

   /**
    * Glyph outline converted from the TrueType quadratic contours into
    * points with drawing operations (move to, line to, cubic curve to,
    * end of contour).
    */
   private class Type3Coordinates
   {
      /**
       * Smallest x for coordinate data.
       */
      private short mXMin = 0;
      
      /**
       * Smallest y for coordinate data.
       */
      private short mYMin = 0;
      
      /**
       * Largest x for coordinate data.
       */
      private short mXMax = 0;
      
      /**
       * Largest y for coordinate data.
       */
      private short mYMax = 0;
      
      /**
       * Number of points.
       */
      private int mNumPoints = 0;

      /**
       * x array.
       */
      private short mX[] = new short[GLYF_MAX_POINTS];  

      /**
       * y array.
       */
      private short mY[] = new short[GLYF_MAX_POINTS];  

      /**
       * OP array.
       */
      private int mOp[] = new int[GLYF_MAX_POINTS];

      // Converts a quadratic curve (3 points) to a cubic curve (4 points).
      private void addCurve3(short[] x, short[] y)
      {
         short[] nx = new short[4];
         short[] ny = new short[4];

         nx[0]=x[0];
         ny[0]=y[0];

         // A quadratic is raised to a cubic with control points P0+2/3(P1-P0) and P2+1/3(P1-P2).
         // For x from 0 through 30 to 60, this gives 20 and 40. Integer division truncates.
         nx[1]=(short)(x[0]+((x[1]-x[0])*2)/3);
         ny[1]=(short)(y[0]+((y[1]-y[0])*2)/3);

         nx[2]=(short)(x[1]+((x[2]-x[1]))/3);
         ny[2]=(short)(y[1]+((y[2]-y[1]))/3);

         nx[3]=x[2];
         ny[3]=y[2];

         // The start point is added again as an OP_NONE point, so each curve takes four points,
         // and getShape reads the controls at i-2 and i-1.
         addPoint(nx[0], ny[0], (short)OP_NONE);
         addPoint(nx[1], ny[1], (short)OP_NONE);
         addPoint(nx[2], ny[2], (short)OP_NONE);
         addPoint(nx[3], ny[3], (short)OP_CURVETO);         
      }

      private void addSegment(short[] sx, short[] sy, int numPoints)
      {
         short[] x = new short[3];
         short[] y = new short[3];
         // A single point adds nothing. The current point already sits at sx[0] from the previous
         // segment or the moveTo.
         if (numPoints==1)
            return;
         if (numPoints==2)
         {
            addPoint(sx[1], sy[1], (short)OP_LINETO);
         }
         else if (numPoints==3)
         {
            addCurve3(sx, sy);
         }
         else
         {
            for (int i=0; i<numPoints-2; i++)
            {
               if (i==0)
               {
                  x[0]=sx[i];
                  y[0]=sy[i];
                  x[1]=sx[i+1];
                  y[1]=sy[i+1];
                  // Between two consecutive off-curve points lies an implied on-curve point at
                  // their midpoint, which splits the run into quadratics.
                  x[2]=(short)((sx[i+1]+sx[i+2])/2);
                  y[2]=(short)((sy[i+1]+sy[i+2])/2);
               }
               else if (i==numPoints-3)
               {
                  x[0]=(short)((sx[i]+sx[i+1])/2);
                  y[0]=(short)((sy[i]+sy[i+1])/2);
                  x[1]=sx[i+1];
                  y[1]=sy[i+1];
                  x[2]=sx[i+2];
                  y[2]=sy[i+2];
               }
               else
               {
                  x[0]=(short)((sx[i]+sx[i+1])/2);
                  y[0]=(short)((sy[i]+sy[i+1])/2);
                  x[1]=sx[i+1];
                  y[1]=sy[i+1];
                  x[2]=(short)((sx[i+1]+sx[i+2])/2);
                  y[2]=(short)((sy[i+1]+sy[i+2])/2);
               }
               addCurve3(x, y);
            }
         }
      }

      private void addPoint(short x, short y, int op)
      {
         // The arrays double when full, because the conversion to cubics can produce more points
         // than GLYF_MAX_POINTS.
         if (mNumPoints == mOp.length)
         {
            int size = mOp.length * 2;
            mX = Arrays.copyOf(mX, size);
            mY = Arrays.copyOf(mY, size);
            mOp = Arrays.copyOf(mOp, size);
         }
         mX[mNumPoints]=x;
         mY[mNumPoints]=y;
         mOp[mNumPoints]=op;
         mNumPoints++;
      }

      private int searchOnCurve(TrueTypeCoordinates quad, int start, int end)
      {
         int i;
         for (i=start; i<=end; i++)
         {
            if ((quad.getFlag(i) & GLYF_ONCURVE) > 0)
               return(i);
         }
         return(-1);
      }

      private int searchOnCurveReverse(TrueTypeCoordinates quad, int start, int end)
      {
         int i;
         for (i=end; i>=start; i--)
         {
            if ((quad.getFlag(i)&GLYF_ONCURVE) > 0)
               return(i);
         }
         return(-1);
      }

      private void addContour(TrueTypeCoordinates quad, int start, int end)
      {
         // There is room for every point in the contour plus one closing point that wraps back to
         // the start.
         short[] sx = new short[Math.max(end - start + 2, 0)];
         short[] sy = new short[Math.max(end - start + 2, 0)];
         boolean movetoAdded = false;
         int startCont, startSeg, endSeg, numPoints;

         startCont=start;
         numPoints=0;
         // A contour of a single point is dropped.
         if (start==end)
            return;

         // When the contour starts off-curve, the wrap from the last on-curve point round to the
         // first one is drawn first. The main loop then covers the span between them.
         if ((quad.getFlag(start) & GLYF_ONCURVE) == 0)
         {
            if ((startSeg=searchOnCurveReverse(quad, start, end))<0)
            {
               //No on curve points - keep it simple!
               for (int i=start; i<=end; i++)
               {
                  sx[numPoints]=quad.getX(i);
                  sy[numPoints++]=quad.getY(i);
               }
               sx[numPoints]=quad.getX(start);
               sy[numPoints++]=quad.getY(start);
               addPoint(sx[0], sy[0], (short)OP_MOVETO);
               addSegment(sx, sy, numPoints);
               return;
            }
            if ((endSeg=searchOnCurve(quad, start, end))<0)
            {
               return;
            }
            for (int i=startSeg; i<=end; i++)
            {
               sx[numPoints]=quad.getX(i);
               sy[numPoints++]=quad.getY(i);
            }
            for (int i=start; i<=endSeg; i++)
            {
               sx[numPoints]=quad.getX(i);
               sy[numPoints++]=quad.getY(i);
            }
            addPoint(sx[0], sy[0], (short)OP_MOVETO);
            movetoAdded = true;
            addSegment(sx, sy, numPoints);
            // The remaining span runs from the first on-curve point to the last. start and end are
            // reassigned so that the loop walks only that span.
            start=endSeg;
            end=startSeg;
         }
         if (!movetoAdded)
         {
            addPoint(quad.getX(start), quad.getY(start), (short)OP_MOVETO);
         }
         do
         {
            startSeg=start;
            numPoints=0;
            if ((endSeg=searchOnCurve(quad, start+1, end))<0)
            {
               // With no more on-curve points, the segment runs to the contour's end and wraps
               // back to its first point to close it.
               for (int i=startSeg; i<=end; i++)
               {
                  sx[numPoints]=quad.getX(i);
                  sy[numPoints++]=quad.getY(i);
               }
               sx[numPoints]=quad.getX(startCont);
               sy[numPoints++]=quad.getY(startCont);
               addSegment(sx, sy, numPoints);
               start=end;
            }
            else
            {
               for (int i=startSeg; i<=endSeg; i++)
               {
                  sx[numPoints]=quad.getX(i);
                  sy[numPoints++]=quad.getY(i);
               }
               addSegment(sx, sy, numPoints);
               start=endSeg;
            }
         }
         while (start < end);
         // The last point added gets the contour-end flag, so getShape closes the subpath there.
         mOp[mNumPoints - 1] |= OP_ENDOFCONTOUR;
      }

      public Type3Coordinates(TrueTypeCoordinates quad)
      {
         mXMin = quad.getXMin();
         mYMin = quad.getYMin();
         mXMax = quad.getXMax();
         mYMax = quad.getYMax();
         mNumPoints = 0;
         for (int i=0; i<quad.getNumberOfContours(); i++)
         {
            int start;
            if (i==0)
            {
               start=0;
            }
            else
            {
               // Each contour starts right after the previous contour's end point.
               start=quad.getEndPtOfContour(i-1) + 1;
            }
            int end = quad.getEndPtOfContour(i);
            addContour(quad, start, end);
         }
      }
   }

}
