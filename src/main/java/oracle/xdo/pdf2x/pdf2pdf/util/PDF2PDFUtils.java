package oracle.xdo.pdf2x.pdf2pdf.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.io.IOUtil;
import oracle.xdo.common.lang.Bidi;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.filter.DeflateFilter;
import oracle.xdo.common.pdf.util.PDFUtil;
import oracle.xdo.pdf2x.pdf.parser.PDFParser;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNull;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.writer.PDFWriter;
import oracle.xdo.template.pdf.font.FontAlias;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.font.FontValue;
import oracle.xdo.template.pdf.util.FPUtil;
import oracle.xdo.template.pdf.util.XDOTable;

/**
 * PDF2PDF Utils
 */

public class PDF2PDFUtils
{
  private static class WatermarkArguments
  {
    String defaultBaseFontName = "Helvetica";
    int defaultAngleDegree = 55;
    String defaultBGText = null;

    float[] startPos = null;
    String angle = null;
    String bgText = null;
    String baseFontName = null;
    String fontName = null;
    Integer fontKey = null;
    String fontSize = "100";
    float[] rgb = null;
    int pageIndex = -1;

    public String getDefaultBaseFontName(String watermarkText) {
      return getDefaultBaseFontName(watermarkText, null);
    }

    public String getDefaultBaseFontName(String watermarkText, String locale) {

        // Any character above Latin-1 (code > 255) cannot be shown with the standard Type 1
        // encoding, so the "default" font is chosen instead. The locale argument is not consulted.
        for (int i=0; i<watermarkText.length(); i++) {
          if (((int)watermarkText.charAt(i)) > 255)
            return "default";
        }

      return defaultBaseFontName;
    }
  }

  private static class Type1EncodingDefinition
    extends PDFDictionary
  {
    public Type1EncodingDefinition()
    {
      put("/Type", "/Encoding");

      StringBuffer buf =
        new StringBuffer();

      // Differences array: a number sets the code for the glyph name after it, and each following
      // name takes the next code. For example, "24 /breve /caron" puts breve at 24 and caron at
      // 25.
      buf.append("24 /breve /caron /circumflex /dotaccent /hungarumlaut ");
      buf.append("/ogonek /ring\r");
      buf.append("/tilde 39 /quotesingle 96 /grave 128 /bullet /dagger /daggerdbl\r");
      buf.append("/ellipsis /emdash /endash /florin /fraction /guilsinglleft ");
      buf.append("/guilsinglright\r");
      buf.append("/minus /perthousand /quotedblbase /quotedblleft /quotedblright ");
      buf.append("/quoteleft\r");
      buf.append("/quoteright /quotesinglbase /trademark /fi /fl /Lslash /OE ");
      buf.append("/Scaron\r");
      buf.append("/Ydieresis /Zcaron /dotlessi /lslash /oe /scaron /zcaron ");
      buf.append("160 /Euro\r");
      buf.append("164 /currency 166 /brokenbar 168 /dieresis /copyright ");
      buf.append("/ordfeminine\r");
      buf.append("172 /logicalnot /.notdef /registered /macron /degree ");
      buf.append("/plusminus\r");
      buf.append("/twosuperior /threesuperior /acute /mu 183 /periodcentered ");
      buf.append("/cedilla\r");
      buf.append("/onesuperior /ordmasculine 188 /onequarter /onehalf ");
      buf.append("/threequarters\r");
      buf.append("192 /Agrave /Aacute /Acircumflex /Atilde /Adieresis ");
      buf.append("/Aring /AE /Ccedilla\r");
      buf.append("/Egrave /Eacute /Ecircumflex /Edieresis /Igrave /Iacute ");
      buf.append("/Icircumflex\r");
      buf.append("/Idieresis /Eth /Ntilde /Ograve /Oacute /Ocircumflex ");
      buf.append("/Otilde /Odieresis\r");
      buf.append("/multiply /Oslash /Ugrave /Uacute /Ucircumflex /Udieresis ");
      buf.append("/Yacute\r");
      buf.append("/Thorn /germandbls /agrave /aacute /acircumflex /atilde ");
      buf.append("/adieresis\r");
      buf.append("/aring /ae /ccedilla /egrave /eacute /ecircumflex /edieresis ");
      buf.append("/igrave\r");
      buf.append("/iacute /icircumflex /idieresis /eth /ntilde /ograve /oacute ");
      buf.append("/ocircumflex\r");
      buf.append("/otilde /odieresis /divide /oslash /ugrave /uacute ");
      buf.append("/ucircumflex\r");
      buf.append("/udieresis /yacute /thorn /ydieresis");

      PDFArray diffArray =
        new PDFArray();

      diffArray.addObjects(buf.toString());
      put("/Differences", diffArray);
    }
  }

  private static class Type1FontDefinition
    extends PDFDictionary
  {
    public Type1FontDefinition(String fontBaseName,
                               String fontName,
                               PDFRef encObjID)
    {
      put("/Type", "/Font");
      put("/Name", fontName);
      put("/BaseFont", "/"+fontBaseName);
      put("/Subtype", "/Type1");

      // Zapf fonts are symbol fonts with their own built-in encoding, so the Latin Differences
      // encoding is not attached to them.
      if (!fontBaseName.startsWith("Zapf"))
        put("/Encoding", encObjID);
    }
  }

  /**
   * Map Font by configuration information
   *
   * @param  fontCtr  FontController class to control font objects of PDF file
   * @param  allFontNames  HashSet  HashSet of all font names in this PDF file
   */

  public static int mapFontFromConfig(FontController fontCtr,
                                      Properties fontSubProps,
                                      int objNoOffset,
                                      HashSet<String> allFontNames)
  {
    if (fontSubProps == null)
      fontSubProps = getFontSubstituteProperties(fontCtr);

    Enumeration propNames = fontSubProps.propertyNames();
    // The 16 characters of "font-substitute" plus the separating dot. "font-substitute.default"
    // yields base font name "default".
    int startFontNameIdx = "font-substitute".length()+1;

    while (propNames.hasMoreElements())
    {
      String propName =
        (String)propNames.nextElement();

      if (propName.startsWith("font-substitute"))
      {
        String baseFontName =
          propName.substring(startFontNameIdx, propName.length());

        FontValue fontValue =
          FPUtil.getFontValue(fontSubProps.getProperty(propName));

        // Only base fonts that have no TTF key yet are mapped, so an existing mapping is never
        // replaced here.
        if (fontCtr.getTTFKey(baseFontName)==null)
        {
          if ("truetype".equals(fontValue.fontType))
          {
            String newFontAlias =
              getAvailableFontName(allFontNames);

            // The TTF font gets the next object number. Four more are then reserved, five in all,
            // matching the five objects embedSubsetTTF writes per subset font: Type0, CIDType2,
            // FontDescriptor, FontFile2 and ToUnicode.
            Integer newFontKey =
              new Integer(++objNoOffset);

            objNoOffset+=4;

            fontCtr.addTTFNameInfo(baseFontName, newFontAlias, newFontKey);
          }

          fontCtr.mapFont(baseFontName, fontValue);
        }
      }
    }

    return objNoOffset;
  }

  /**
   * Get the font configuration as a Properties object
   *
   * @return font configuration
   */
  public static Properties getFontSubstituteProperties(FontController fontCtr) {

    Properties fontSubProps =
      new Properties();

    // set default TTF
    String defaultTTFPath =
      fontCtr.getDefaultTTFPath();

    if (defaultTTFPath!=null) {

      fontSubProps.put("font-substitute.default", defaultTTFPath);
      Logger.log("Default TTF is set ---> "+defaultTTFPath, Logger.STATEMENT);
    }

    return fontSubProps;
  }

  /**
   * Get a name for a font which is not used in this document
   *
   * @param  allFontNames  HashSet  HashSet of all used font names in this PDF file
   *
   * @return  font name
   */

  public static String getAvailableFontName(HashSet<String> allFontNames)
  {
    return getAvailableName("xdoFont", allFontNames);
  }

  /**
   * Get a name for image which is not used in this document
   *
   * @param  allImageNames  HashSet    HashSet of all used image names in this PDF file
   * @return  image name
   */

  private static String getAvailableImageName(HashSet<String> allImageNames)
  {
    return getAvailableName("xdoImage_", allImageNames);
  }

  /**
   * Returns "/" + baseName + the smallest non-negative integer whose name is not in allNames, and
   * records it there. For example, "/xdoFont0" and "/xdoFont1" taken gives "/xdoFont2". With a
   * null set it always returns index 0 and records nothing, so repeated calls collide.
   */
  private static String getAvailableName(String baseName, HashSet<String> allNames) 
  {
    int nextObjId = 0;

    StringBuffer nameBuf = new StringBuffer();
    nameBuf.append('/');
    nameBuf.append(baseName);
    
    if (allNames==null)
    {
      return nameBuf.append
        (Integer.toString(nextObjId++)).toString();
    }

    String nextID = 
      Integer.toString(nextObjId++);

    while (allNames.contains(nameBuf.toString() + nextID))
    {
      nextID = Integer.toString(nextObjId++);
    }

    String newName = nameBuf.append(nextID).toString();
    allNames.add(newName);

    return newName;
  }

  /**
   * Get subset TTF properties
   *
   * @param  fontFactory  FontController class to control font objects of PDF file
   * @param  writer  PDFWriter class which will write object to PDF file
   */

  public static void embedSubsetTTF(FontController fontFactory,
                                    PDFWriter writer) 
    throws IOException 
  {
    XDOTable newTTFInfo =
      fontFactory.getNewTTFTable();

    Hashtable newTTFSubsetInfo  =
      fontFactory.getNewTTFSubsetTable();

    Vector availableFontNames  =
      newTTFInfo.getKeys ();

    // Assumes the key vector and the object table share indexes, so element iii of each belongs to
    // the same font.
    for (int iii=0; iii < availableFontNames.size(); iii++)
    {
      String availableFontName =
        (String)availableFontNames.elementAt(iii);

      FontAlias fontAlias =
        (FontAlias)newTTFInfo.getObject(iii);

      int fontKey =
        fontAlias.fontKey.intValue ();

      PDFTTFSubset ttfSubset =
        (PDFTTFSubset)newTTFSubsetInfo.get(availableFontName);

      if (ttfSubset != null)
      {
        // Writes the five objects of one subset font in a fixed order. Each writer emits one
        // complete PDF object as text, which is parsed back into a PDFObject so the writer can add
        // it.
        for (int jjj=0; jjj < 5; jjj++) 
        {
          ByteArrayOutputStream baos =
            new ByteArrayOutputStream();

          switch (jjj)
          {
          case 0:
            {
              ttfSubset.writeType0 (baos);

              break;
            }
          case 1:
            {
              ttfSubset.writeCIDType2(baos);

              break;
            }
          case 2:
            {
              ttfSubset.writeFontDesc(baos);

              break;
            }
          case 3:
            {
              ttfSubset.writeFontFile2(baos);

              break;
            }
          case 4:
            {
              ttfSubset.writeToUnicode(baos);

              break;
            }
          }

          PDFParser parser =
            new PDFParser(baos.toByteArray(), null);

          PDFObject obj = parser.nextObject();
          writer.addObject(obj);
        }
      }
    }
  }

  /**
   * Watermark function
   *
   * @param  backgroundInfo   Hashtable   PDFDocument's background inforamtion
   * @param  page   PDFDictionary    page object
   * @param  pageIdx   int    page's index
   * @param  resources   PDFDictionary   resources dictionary object
   * @param  allFontNames   HashSet    HashSet of all used font names in this PDF file
   * @param  fontCtr   FontController    FontController class to control font objects of PDF file
   * @param  allImageNames   HashSet    HashSet of all used image names in this PDF file
   * @param  usedFontStorage   HashMap    HashMap of all used font's objectID in this PDF file
   * @param  writer   PDFWriter   PDFWriter class which will write object to PDF file
   * @param  objNoOffset   int   PDF file's object number offset
   * @return  new object number offset
   *
   */

  public static int setWaterMark(Hashtable backgroundInfo,
                                 PDFDictionary page,
                                 int pageIdx,
                                 PDFDictionary resources,
                                 HashSet<String> allFontNames,
                                 FontController fontCtr,
                                 HashSet<String> allImageNames,
                                 HashMap<String, PDFRef> usedFontStorage,
                                 PDFWriter writer,
                                 int objNoOffset) throws IOException
  {
    WatermarkArguments bgArgs =
      new WatermarkArguments();

    // .. check if this background information is an image or not

    float[] imageCoords =
      (float[])backgroundInfo.get("bg.image.coords");

    InputStream imageStream =
      (InputStream)backgroundInfo.get("bg.Image.Value");

    Integer pageIndexValue =
        (Integer)backgroundInfo.get("bg.where");

    if (pageIndexValue != null) {
        bgArgs.pageIndex = pageIndexValue.intValue();
    }

    if (imageStream != null && imageCoords != null)
    {
      // Zero width or height on the upper-right corner means nothing is drawn. The check happens
      // before any object is written, so the offset is returned unchanged.
      if (imageCoords[2] == 0 || imageCoords[3] == 0)
        return objNoOffset;

      // check wheher the current page should be watermarked or not

      if ((bgArgs.pageIndex == -1 || bgArgs.pageIndex == pageIdx))
      {
        PDFStream imageObj =
          (PDFStream)backgroundInfo.get("bg.image.Object");

        // The image stream and its name are cached in backgroundInfo. The same image object is
        // written once and shared across all pages that carry the watermark.
        if (imageObj==null)
        {
          imageObj =
            createImageObject(imageStream);

          // Object numbers are handed out by pre-incrementing objNoOffset, and the updated offset
          // is returned. Callers must pass the returned value to the next call so numbers are not
          // reused.
          imageObj.setObjectNo(++objNoOffset);
          imageObj.setGenerationNo(0);

          writer.addObject(imageObj);

          backgroundInfo.put("bg.image.Object", imageObj);
        }

        String imageName =
          (String)backgroundInfo.get("bg.image.Name");

        if (imageName==null)
        {
          imageName =
            getAvailableImageName(allImageNames);

          backgroundInfo.put("bg.image.Name", imageName);
        }

        objNoOffset =
          addImageToPage(page,
                         resources,
                         imageCoords,
                         imageObj,
                         imageName,
                         writer,
                         objNoOffset);        
      }

      return objNoOffset;
    }

    bgArgs.defaultBGText =
      (String)backgroundInfo.get("bg.text.default.value");

    // ..follow some default values for new watermark
    // function's parameters if there are holes
    if (bgArgs.defaultBGText!=null)
    {
      bgArgs.angle = Integer.toString(bgArgs.defaultAngleDegree);

      // Helvetica, or the "default" font when the text has characters beyond Latin-1
      bgArgs.baseFontName =
         bgArgs.getDefaultBaseFontName(bgArgs.defaultBGText, fontCtr.getLocale());

      HashMap<String, Object> fontTable = new HashMap(5);
      objNoOffset =
        getFontTable(fontCtr, allFontNames, bgArgs.baseFontName, writer, objNoOffset, fontTable);
      bgArgs.fontName = (String)fontTable.get("FontName");
      bgArgs.fontKey = (Integer)fontTable.get("FontKey");

      bgArgs.startPos = null;
      bgArgs.bgText = bgArgs.defaultBGText;

      fontTable = null;
    }
    else
    {
      // watermark text should not be null or empty
      bgArgs.bgText =
        (String)backgroundInfo.get("bg.text.value");

      bgArgs.angle =
        (String)backgroundInfo.get("bg.text.angle");

      if (bgArgs.angle == null)
        bgArgs.angle = "0";

      bgArgs.baseFontName =
        (String)backgroundInfo.get("BaseFontName");
      HashMap<String, Object> fontTable = new HashMap<String, Object>(5);
      objNoOffset = 
        getFontTable(fontCtr, allFontNames, bgArgs.baseFontName, writer, objNoOffset, fontTable);

        // Always true, since fontTable was just created. A missing font shows up as absent
        // "FontName" and "FontKey" entries, which the next check catches.
        if (fontTable!=null) {
        bgArgs.fontName = (String)fontTable.get("FontName");
        bgArgs.fontKey = (Integer)fontTable.get("FontKey");
        fontTable = null;
      }

      // no usable font for the requested base font, fall back to a default one
      if (bgArgs.baseFontName==null || bgArgs.fontName==null)
      {
        String defaultFont = bgArgs.getDefaultBaseFontName(bgArgs.bgText, fontCtr.getLocale());
        // an Adobe Type 1 base font is kept unless the text needs the "default" font

        if ((bgArgs.baseFontName != null && (fontCtr.isAdobeType1Font(bgArgs.baseFontName)))) {
          if ("default".equalsIgnoreCase(defaultFont))
            bgArgs.baseFontName = defaultFont;


        } else {
          bgArgs.baseFontName = defaultFont;
        }
        HashMap<String, Object> fontTable2 = new HashMap<String, Object>(5);
        objNoOffset =
          getFontTable(fontCtr, allFontNames, bgArgs.baseFontName, writer, objNoOffset, fontTable2);

        // If no font is found for the fallback base font either, there is nothing to draw with.
        if (fontTable2.get("FontKey")==null)
        {
          // just return without doing anything
          Logger.log("Can't find a proper font to display this watermark text :::"
                           + " "+bgArgs.bgText, Logger.EXCEPTION);
          return objNoOffset;
        }

        bgArgs.fontName = (String)fontTable2.get("FontName");
        bgArgs.fontKey = (Integer)fontTable2.get("FontKey");
        fontTable2 = null;
      }

       Integer tempFontSize = (Integer)backgroundInfo.get("FontSize");
       if (tempFontSize == null) {
         bgArgs.fontSize = "100";
       } else {
       bgArgs.fontSize = tempFontSize.toString();
       }

      bgArgs.rgb =
        (float[])backgroundInfo.get("bg.text.color");

      bgArgs.startPos =
        (float[])backgroundInfo.get("bg.text.start.pos");
    }


    // Blank text draws nothing, but fonts already resolved above may have written objects, and
    // their numbers stay consumed in the returned offset.
    if (bgArgs.bgText==null || "".equals(bgArgs.bgText.trim())) {
      return objNoOffset;
    }

      if (Bidi.isBidiString(bgArgs.bgText)) {
          Bidi bidi = new Bidi();
          String locale = fontCtr.getLocale();
          if (locale != null ) {
              bidi.setLocale(locale);
              // For locales other than Arabic and Hebrew, bidi processing is switched to mode 0.
              if (! (locale.startsWith("ar") || locale.startsWith("iw"))) {
                  bidi.setMode(0);
              }
          }
        bgArgs.bgText = bidi.process(bgArgs.bgText);
      }

    // The font is registered before the page check below, so it is recorded in usedFontStorage
    // even for pages that are skipped.
    usedFontStorage.put(bgArgs.fontName, new PDFRef(bgArgs.fontKey.intValue(), 0));

    float pageDiagonal = 0.0F;
    String widthScale = "100";
    PDFArray pageSize = new PDFArray();
    // US Letter in points is the fallback page size when the page has no direct /MediaBox. An
    // inherited MediaBox is not looked up here.
    pageSize.addObjects(new String[] {"0", "0", "612", "792"});

    // check wheher the current page should be watermarked or not
    if (!(bgArgs.pageIndex == -1 || bgArgs.pageIndex == pageIdx)) {
      return objNoOffset;
    }

    // need to add the used font information to the Resources of this page
    addFontInfoToResources(usedFontStorage, page, resources);

    if (bgArgs.startPos==null)
    {
      // Calculate where to draw watermark text
      // ..you can get right width info, best position from font controller

      bgArgs.startPos = new float[2];

      PDFArray mediaBox = (PDFArray)page.get("/MediaBox", false);

      if (mediaBox != null)
        pageSize = mediaBox;

      // ..get default position of watermark text

      PDFNumber pageWidth =
        (PDFNumber)pageSize.elemetAt(2, false);

      PDFNumber pageHeight =
        (PDFNumber)pageSize.elemetAt(3, false);

      pageDiagonal =
        (float)FPUtil.getDiagonal(new Double(pageWidth.getValue ()).floatValue(),
                                  new Double(pageHeight.getValue ()).floatValue());

      float textWidth =
        fontCtr.getTextWidth(bgArgs.baseFontName,
                             bgArgs.bgText,
                             Float.parseFloat(bgArgs.fontSize));

      // If the width is unknown or zero, the text falls back to a fixed start of 100,100.
      if (textWidth <= 0)
      {
          bgArgs.startPos[0] = 100f;
          bgArgs.startPos[1] = 100f;
      }
      else
      {

        // Half the text width, projected at 55 degrees. For example, a width of 400 gives
        // 200·cos55 ≈ 114.7 horizontally and 200·sin55 ≈ 163.8 vertically, subtracted from the
        // page centre so that the text's midpoint sits near the centre. The projection always uses
        // the default 55 degrees, even when a different angle was configured.
        float diagonal =
          textWidth / 2;

        float bottomLength =
          (float) (diagonal * Math.sin(Math.toRadians(90 - bgArgs.defaultAngleDegree)) /
                   Math.sin(Math.toRadians(90)));

        float verticalLength =
          (float) (diagonal * Math.sin(Math.toRadians(bgArgs.defaultAngleDegree)) /
                   Math.sin(Math.toRadians(90)));

        bgArgs.startPos[0] =
          Float.parseFloat(pageSize.elemetAt(2, false).toString())/2 - bottomLength;

        bgArgs.startPos[1] =
          Float.parseFloat(pageSize.elemetAt(3, false).toString())/2 - verticalLength;

        // ..the computed start position is displaced to the left,
        // ..so move it right to make a good text position
        bgArgs.startPos[0] += 30f;
        // ..and to bottom
        bgArgs.startPos[1] -= 20f;
      }  
    }

    Contents newContents =
       new Contents();

    newContents.addContent("q");
    newContents.beginText();

    // write font name and tab
    newContents.addContent(bgArgs.fontName + " " + bgArgs.fontSize + " Tf");

    // rotate , move matrix
    newContents.addContent
        (FPUtil.generateTm
         (FPUtil.productMatrix
          (FPUtil.getRotateNumbers(Integer.parseInt(bgArgs.angle)),
           FPUtil.getTransNumbers(bgArgs.startPos[0], bgArgs.startPos[1]))));

    if (bgArgs.rgb != null)
    {
      StringBuffer rgbBuf =
        new StringBuffer ();

      rgbBuf.append(bgArgs.rgb[0]);
      rgbBuf.append(" ");

      rgbBuf.append(bgArgs.rgb[1]);
      rgbBuf.append(" ");

      rgbBuf.append(bgArgs.rgb[2]);
      rgbBuf.append(" rg");

      newContents.addContent(rgbBuf.toString());
      rgbBuf = null;
    }
    else
    {
      // With no colour given, the text is drawn as a light grey fill (0.9 gray).
      newContents.addContent("0.9 g");
    }

    // set stretch value of Text
    newContents.addContent(widthScale + " Tz");

    // write a text
    // need to consider 'is this a TTF subset font'
    if (fontCtr.isTTFUsed (bgArgs.baseFontName)) {
      StringBuffer buf =
        new StringBuffer();

      Object val = fontCtr.getGlyfID(bgArgs.baseFontName, bgArgs.bgText);
      if (val instanceof String) {
        buf.append("<");
        buf.append(val);
        buf.append("> Tj\r");
      } else if (val.getClass().isArray()) {
         Object[] vals = (Object[])val;
         buf.append("[");
         for (Object elem : vals) {
           if (elem instanceof String) {
             buf.append("<");
             buf.append(elem);
             buf.append(">");
           } else if (elem instanceof Integer[]) {
             // calcurate here directly
             float fontSize = Float.valueOf(bgArgs.fontSize);
             buf.append("] TJ\r");
             buf.append(((Integer[])elem)[0].intValue()/1000f*fontSize + " ");
             buf.append(-((Integer[])elem)[1].intValue()/1000f*fontSize + " ");
             buf.append("Td\r");
             buf.append("[");
           } else {
             buf.append(elem);
           }
         }
         buf.append("] TJ\r");
      }
      newContents.addContent(buf.toString());
    } else {
      // The text is written literally, with no escaping of parentheses or backslashes.
      newContents.addContent("(" + bgArgs.bgText + ") Tj");
    }

    newContents.endText();
    newContents.addContent("Q");

    PDFStream newContentStream =
      newContents.getStream();

    newContentStream.setObjectNo(++objNoOffset);
    newContentStream.setGenerationNo(0);

    writer.addObject(newContentStream);

    // add a new content
    PDFObject contentsObj =
      page.get("/Contents", false);

    // The watermark is inserted first, so the page's original content paints over it.
    if (contentsObj instanceof PDFArray)
    {
      ((PDFArray)contentsObj).addObject(0, newContentStream.createReference());
    }
    else 
    {
      PDFArray contentArray =
        new PDFArray();

      contentArray.addObject(newContentStream.createReference());
      contentArray.addObject(contentsObj);

      page.put("/Contents", (PDFObject)contentArray);
    }
    return objNoOffset;
  }

  /**
   * Add new font to resources
   *
   * @param  fontInfoUsed    HashMap   HashMap of available fonts info
   * @param  pageObj   PDFDictionary    page object
   * @param  rsrcObject   PDFDictionary   resources dictionary object
   *
   */

  public static void addFontInfoToResources(HashMap<String, PDFRef> fontInfoUsed,
                                      PDFDictionary pageObj,
                                      PDFDictionary rsrcObject)
    throws IOException
  {
    PDFDictionary fontObj =
      (PDFDictionary)rsrcObject.get("/Font", false);

    if (fontObj == null)
    {
      fontObj = new PDFDictionary();
      rsrcObject.put("/Font", fontObj);
    }

    ArrayList<String> orderedFontNames =
      getFontNames(fontInfoUsed);

    if (orderedFontNames==null) {
      return;
    }

    int size =
      orderedFontNames.size();

    for (int i = 0; i < size; i++)
    {
      String fontName =
        orderedFontNames.get(i);

      // Fonts already named in the page's /Font resources are left as they are and are not
      // replaced.
      if (fontObj.get(fontName, false) == null)
        fontObj.put(fontName, fontInfoUsed.get(fontName));
    }
  }

  private static ArrayList<String> getFontNames(HashMap<String, PDFRef> fontInfoUsed)
  {
    ArrayList<String> fontList = null;

    if (fontInfoUsed==null || fontInfoUsed.size()==0)
      return null;

    fontList = new ArrayList();

    Set<String> fontNames =
      fontInfoUsed.keySet();

    int size = 0;

    // Insertion sort over the key set gives a lexically ordered list. Each name goes before the
    // first stored name that compares greater, or at the end if none does.
    for (String fontName : fontNames) {
      if (size++ != 0) {
        for (int j=0; j<fontList.size(); j++) {
          String storedFontName = fontList.get(j);
          if (storedFontName.compareTo(fontName) > 0) {
            fontList.add(j, fontName);
            break;
          } else if (j==fontList.size()-1) {
            fontList.add(fontName);
            break;
          }
        }
      } else {
        fontList.add(fontName);
      }
    } // end of for scope

    return fontList;
  }

  /**
   * Create new image object
   *
   * @param  imageStream   InputStream    InputStream of image to be created
   *
   * @return  image PDFStream object
   *
   */

  private static PDFStream createImageObject(InputStream imageStream)
    throws IOException
  {
    ByteArrayOutputStream bos =
      new ByteArrayOutputStream();

    IOUtil.readWrite(imageStream, bos);

    byte[] srcImageData =
      bos.toByteArray();

    ImageReader imageReader =
      new ImageReader();

    imageReader.load(srcImageData);

    int imageWidth =
      imageReader.getWidth();

    int imageHeight =
      imageReader.getHeight();

    int imageType =
      imageReader.getFormat();

    byte[] imageData = null;
    // Format 0 is passed through unchanged as DCT (JPEG) data. Every other format is converted to
    // RGB and deflated.
    if (0 == imageType) {
        imageData = srcImageData;
    } else {
        imageData =
            DeflateFilter.deflate(imageReader.getRGBData());
    }
    
    // create a dictornary for image
    PDFDictionary dict =
      new PDFDictionary();

    dict.put("/Type", "/XObject");
    dict.put("/Subtype", "/Image");
    if (0 == imageType) {
        dict.put("/Filter", "/DCTDecode");
    } else {
        dict.put("/Filter", "/FlateDecode");
    }

    dict.put("/Length", imageData.length+"");
    dict.put("/Width", imageWidth+"");
    dict.put("/Height", imageHeight+"");
    dict.put("/BitsPerComponent", "8");
    dict.put("/ColorSpace", "/DeviceRGB");

    return (new PDFStream(dict, imageData));
  }

  /**
   * Add image to page
   *
   * @param  pageObj   PDFDictionary    PDFDictionary of current page
   * @param  resourceDict   PDFDictionary    PDFDictionary resource of current page
   * @param  coordinates   float[]    new created image coordinates info
   * @param  imageObj   PDFStream    PDFStream object of new created image
   * @param  imageName   String    image name of new created image object
   * @param  writer  PDFWriter    PDFWriter class which will write object to PDF file
   * @param  objNoOffset   int     PDF file's object number offset
   *
   * @return  new object number offset
   *
   */
  private static int addImageToPage(PDFDictionary pageObj,
                                    PDFDictionary resourceDict,
                                    float[] coordinates,
                                    PDFStream imageObj,
                                    String imageName,
                                    PDFWriter writer,
                                    int objNoOffset)
    throws IOException
  {
    addXObjectToResources(resourceDict, imageName, imageObj, pageObj);

    float llx = coordinates[0];
    float lly = coordinates[1];
    float urx = coordinates[2];
    float ury = coordinates[3];

    float[] trans =
      FPUtil.getTransNumbers(llx, lly);

    String cmCommand = null;
    // A -1 corner means natural size, so the image is scaled to its pixel width and height in
    // points.
    if (urx == -1 || ury == -1) {

      float imageWidth =
        (float)((PDFNumber)imageObj.get("/Width", false)).getValue();

      float imageHeight =
        (float)((PDFNumber)imageObj.get("/Height", false)).getValue();

      float[] scales =
        FPUtil.getScaleNumbers(imageWidth, imageHeight);

      cmCommand =
        FPUtil.generateCm
        (FPUtil.productMatrix(scales, trans));
    }
    else if (urx == 0 || ury == 0)
    {
      cmCommand =null;
    }
    else
    {
      // Otherwise the image is stretched to fill the box from (llx,lly) to (urx,ury). For example,
      // coordinates 10,20,110,70 give a 100x50 image at 10,20.
      float[] scales =
        FPUtil.getScaleNumbers(urx - llx,
                               ury - lly);

      cmCommand =
        FPUtil.generateCm
        (FPUtil.productMatrix(scales,
                              trans));
    }

    Contents newContents =
      new Contents();

    StringBuffer contentsBuf =
      new StringBuffer();

    contentsBuf.append("q ");

    if (cmCommand!=null) {
      contentsBuf.append(cmCommand);
    }

    contentsBuf.append(" ");
    contentsBuf.append(imageName);
    contentsBuf.append(" Do");
    contentsBuf.append(" Q");

    newContents.addContent
      (contentsBuf.toString());

    PDFStream contentsStream =
      newContents.getStream();

    contentsStream.setObjectNo(++objNoOffset);
    contentsStream.setGenerationNo(0);

    writer.addObject(contentsStream);

    // add a new content
    PDFObject contentObj =
      pageObj.get("/Contents", false);

    pageObj.put
      ("/Contents",
       addContentToFirst(contentObj,
                         contentsStream.createReference()));

    return objNoOffset; 
  }

  /**
   * Add ImageObject to page's XObject resource
   *
   * @param  resourceDict   PDFDictionary PDFDictionary resource of current page
   * @param  imageName   String     image name of new created image object
   * @param  imageObj   PDFStream     PDFStream object of new created image
   * @param  pageObj   PDFDictionary     PDFDictionary of current page
   */

  private static void addXObjectToResources(PDFDictionary resourceDict,
                                            String imageName,
                                            PDFStream imageObj,
                                            PDFDictionary pageObj)
    throws IOException
  {
    PDFDictionary xobj =
      (PDFDictionary)resourceDict.get("/XObject", false);

    if (xobj==null) {
      xobj = new PDFDictionary();
      resourceDict.put("/XObject", xobj);
    }

    // An existing entry with the same name is overwritten.
    xobj.put(imageName, imageObj.createReference());
  }

  /**
   *  Add a content to first
   *
   *  @param obj    PDFObject    PDFObject may be PDFRef type or PDFArray in which
   *                              PDFRef type object locates first
   *  @param content   PDFObject   PDFObject, normally it's PDFRef type
   *
   */

  private static PDFObject addContentToFirst(PDFObject obj, PDFObject content)
    throws IOException
  {
    PDFArray array =
      new PDFArray();

    array.addObject(content);

    if (obj instanceof PDFArray) {
      for (int i=0; i<((PDFArray)obj).size(); i++) {
        array.addObject
          (((PDFArray)obj).elemetAt(i, false));
      }
    } else {
      array.addObject(obj);
    }

    return array;
  }

  // ..get a table which includes fontName, fontKey
  public static int getFontTable(FontController fontCtr,
                                 HashSet<String> allFontNames,
                                 String baseFontName,
                                 PDFWriter writer,
                                 int objNoOffset,
                                 HashMap<String, Object> fontTable)
    throws IOException {

      // Since fontName should be changed,
      // the original one must be  translated to Adobe Type 1 equivalent


      if (baseFontName == null) {
        return objNoOffset;
      }

      // For a standard Type 1 font, a fresh encoding object and font object are written on every
      // call. Two object numbers are used, and a new resource name is taken from allFontNames.
      if (fontCtr.isAdobeType1Font(baseFontName)) {
            String fontName = getAvailableFontName(allFontNames);

            int encKey = ++objNoOffset;

            PDFObject encObj =
              new Type1EncodingDefinition();

            encObj.setObjectNo(encKey);
            encObj.setGenerationNo(0);

            writer.addObject(encObj);

            int fontKey = ++objNoOffset;

            PDFObject fontObj =
              new Type1FontDefinition(baseFontName,
                                      fontName,
                                      encObj.createReference());

            fontObj.setObjectNo(fontKey);
            fontObj.setGenerationNo(0);

            writer.addObject(fontObj);

            fontTable.put("BaseFontName", baseFontName);
            fontTable.put("FontName", fontName);
            fontTable.put("FontKey", Integer.valueOf(fontKey));

          return objNoOffset;
      }

      // ..if not Adobe Type1 equivalent TTF alias name handling
      else {
        // ..Try to find already exists font for the 'baseFont'
        // ..So find from FontFactory not from Watermark context
        // ..When direct mapping tried on watermark, it should be added to FontController

        if (fontCtr.getNewFontInfo(baseFontName) != null) {

          FontAlias fontAlias =
            fontCtr.getNewFontInfo(baseFontName);

          fontTable.put("BaseFontName", baseFontName);
          fontTable.put("FontName", fontAlias.fontAliasName);
          fontTable.put("FontKey", fontAlias.fontKey);
        }
        
        return objNoOffset;
      }
    }

  // ..method to get a font reference String according to PDF specification
  // ..it expects a Hashtable with Font properties as an argument
  // ..uses getFontRef( String, String ) with parameters it extracts from hashtable

  public static String getFontRef(Hashtable eachFieldTable) {
    return getFontRef( (String) eachFieldTable.get("FontName"),
                      eachFieldTable.get("FontSize").toString());
  }

  public static String getFontRef(String fontName, String fontSize) {
    StringBuffer fontRef =
      new StringBuffer();

    try
    {
      fontRef.append(fontName);
      fontRef.append(" ");
      fontRef.append(fontSize);
      fontRef.append(" Tf\r");
    } catch (Exception exc) {
      Logger.log(exc);
      return null;
    }

    return new String(fontRef);
  }

  /**
   * ..get float values for a page's PDFDictionary object
   *
   * @param pageObj   PDFDictionary    PDFDictionary of current page
   * @return  float value of page's bound
   */

  public static float[] getPageBounds(PDFDictionary pageObj)
  throws IOException
  {
    float[] pageBounds =
      new float[4];

    PDFObject box = null;

    // get CropBox first and if not exists, get MediaBox
    if ((box = pageObj.get("/CropBox", true)) == null) {
        box = pageObj.get("/MediaBox", true);
    }

    if (box!=null && box instanceof PDFArray)
    {

      PDFArray boxArray =
        (PDFArray)box;

      pageBounds[0] =
        new Float(((PDFNumber)boxArray.elemetAt(0, true)).getValue()).floatValue();

      pageBounds[1] =
        new Float(((PDFNumber)boxArray.elemetAt(1, true)).getValue()).floatValue();

      pageBounds[2] =
        new Float(((PDFNumber)boxArray.elemetAt(2, true)).getValue()).floatValue();

      pageBounds[3] =
        new Float(((PDFNumber)boxArray.elemetAt(3, true)).getValue()).floatValue();

      return pageBounds;
    }

    return null;
  }

  /**
   * ..get the PDFDictionary objects' Rect values as arrays of double
   *
   * @param objs   PDFArray    PDFArray which contains PDFDictionaries
   * @return  double values of objects array's rect value
   */

  public static double[][] getRectBounds(PDFArray objs)
    throws IOException
    {
      double[][] rects
        = new double[objs.size()][];

      for (int i = 0; i < objs.size(); i++) 
      {
        rects[i] = getRectBound(objs.elemetAt(i, true));
      }

      return rects;
    }

  public static double[] getRectBound(PDFObject obj)
  throws IOException
  {

    if (!(obj instanceof PDFDictionary))
      return null;

    PDFDictionary dict =
      (PDFDictionary)obj;

    PDFArray rectObj = (PDFArray)dict.get("/Rect", true);

    if (rectObj == null) return null;

    double[] rect =
      new double[4];

    rect[0] =
      ((PDFNumber)rectObj.elemetAt(0, true)).getValue();

    rect[1] =
      ((PDFNumber)rectObj.elemetAt(1, true)).getValue();

    rect[2] =
      ((PDFNumber)rectObj.elemetAt(2, true)).getValue();

    rect[3] =
      ((PDFNumber)rectObj.elemetAt(3, true)).getValue();

    return rect;
  }

  /*
   * get referenced PDFObjects
   */

  public static ArrayList<PDFObject> getReferencedObjects(PDFObject obj) throws IOException {
    HashSet<PDFObject> processedObjs = new HashSet<PDFObject>();
    ArrayList<PDFObject> list = new ArrayList<PDFObject>();
    getReferencedObjects(obj, list, processedObjs);
    return list;
  }

  /**
   * Depth-first walk. A referenced object is appended only after its own references, so children
   * come before the objects that point at them. processedObjs stops cycles and duplicate
   * references, so each reference is followed once.
   */
  private static void getReferencedObjects(PDFObject obj, ArrayList<PDFObject> list, HashSet<PDFObject> processedObjs) throws IOException {
    if (obj instanceof PDFRef) {
      if(!processedObjs.contains((PDFRef)obj)) {
        processedObjs.add((PDFRef)obj);
        PDFObject child = ((PDFRef)obj).getObject();
        if (child != null && !(child instanceof PDFNull)) {
          getReferencedObjects(child, list, processedObjs);
        }
        // The resolved target is added even when it is null or PDFNull, so callers may get such
        // entries in the list.
        list.add(child);
      }
    } else if (obj instanceof PDFArray) {
      PDFArray array = (PDFArray)obj;
      for (int i=0; i<array.size(); i++) {
        PDFObject elem = array.elemetAt(i, false);
        if (elem instanceof PDFRef || elem instanceof PDFArray || elem instanceof PDFDictionary) {
          getReferencedObjects(elem, list, processedObjs);
        }
      }
    } else if (obj instanceof PDFDictionary) {
      PDFDictionary dict = (PDFDictionary)obj;
      Enumeration<String> keys = dict.keys();
      while (keys.hasMoreElements()) {
        String name = keys.nextElement();
        PDFObject val = dict.get(name, false);
        if (val instanceof PDFRef || val instanceof PDFArray || val instanceof PDFDictionary) {
          getReferencedObjects(val, list, processedObjs);
        }
      }
    }
    return;
  }

  /**
   * Renumbers each collected object after the current offset and rewrites its references to
   * already-renumbered objects. Only references to objects earlier in the list are rewritten, so a
   * list built by getReferencedObjects (children before parents) gets its references mapped. A
   * reference to an object later in the list keeps its old number.
   */
  public static int writeObjects(ArrayList<PDFObject> objs, PDFWriter writer, int objNoOffset) throws IOException {
    HashMap<PDFRef, PDFRef> refMap = new HashMap<PDFRef, PDFRef>();
    for (PDFObject obj : objs) {
      PDFRef orig = obj.createReference();
      obj.setObjectNo(++objNoOffset);
      obj.setGenerationNo(0);
      PDFRef replaced = obj.createReference();
      replaceReferences(obj, refMap);
      writer.addObject(obj);
      // The mapping is recorded only after this object is written, so a reference from an object
      // to itself is not rewritten.
      refMap.put(orig, replaced);
    }
    return objNoOffset;
  }

  private static void replaceReferences(PDFObject obj, HashMap<PDFRef, PDFRef> refMap) throws IOException {
    if (obj instanceof PDFDictionary) {
      PDFDictionary dict = (PDFDictionary)obj;
      Enumeration<String> keys = dict.keys();
      while (keys.hasMoreElements()) {
        String name = keys.nextElement();
        PDFObject val = dict.get(name, false);
        if (val instanceof PDFRef) {
          if (refMap.containsKey((PDFRef)val)) {
            dict.put(name, refMap.get((PDFRef)val));
          }
        } else {
          replaceReferences(val, refMap);
          // Nested dictionaries and arrays are rewritten in place, then put back under the same
          // key.
          dict.put(name, val);
        }
      }
    } else if (obj instanceof PDFArray) {
      PDFArray array = (PDFArray)obj;
      for (int i=0; i<array.size(); i++) {
        PDFObject elem = array.elemetAt(i, false);
        if (elem instanceof PDFRef) {
          if (refMap.containsKey((PDFRef)elem)) {
            // Remove-then-insert at the same index swaps the element in place, keeping the array
            // length and the loop index valid.
            array.remove(i);
            array.addObject(i, refMap.get((PDFRef)elem));
          }
        } else {
          replaceReferences(elem, refMap);
          array.remove(i);
          array.addObject(i, elem);
        }
      }
    }
  }

  public static String getPseudoID() {
    return PDFUtil.getPseudoID();
  }

  /**
   * With append true the stream is drawn after the existing content (on top of it), otherwise
   * before it (underneath).
   */
  public static void addContentToPage(PDFDictionary page, PDFStream newContentStream, boolean append) throws IOException {
    PDFObject contentsObj = page.get("/Contents", false);
    if (contentsObj instanceof PDFArray) {
      if (append) {
        ((PDFArray)contentsObj).addObject(newContentStream.createReference());
      } else {
        ((PDFArray)contentsObj).addObject(0, newContentStream.createReference());
      }
    } else {
      PDFArray contentArray = new PDFArray();
      if (append) {
        contentArray.addObject(contentsObj);
        contentArray.addObject(newContentStream.createReference());
      } else {
        contentArray.addObject(newContentStream.createReference());
        contentArray.addObject(contentsObj);
      }
      contentsObj = (PDFObject)contentArray;
    }
    page.put("/Contents", contentsObj);
  }

  public static int addAnnotationsToPage(PDFDictionary page, PDFArray annotations, float[] transformationMatrix, PDFWriter writer, int objNoOffset) throws IOException {
    PDFArray annots = (PDFArray)page.get("/Annots", false);
    if (annots == null) {
      annots = new PDFArray();
    }
    StringBuffer extractText = new StringBuffer();
    for (int i=0; i<annotations.size(); i++) {
      PDFDictionary annot = (PDFDictionary)annotations.elemetAt(i, false);
      // Each annotation must have a /Rect, because a null result here throws. Both corners are
      // transformed and re-normalised, then rounded to two digits.
      double[] rectBounds = getRectBound( (PDFObject) annot);

      float[] p1 = new float[2];
      float[] p2 = new float[2];
      p1[0] = (float)rectBounds[0];
      p1[1] = (float)rectBounds[1];
      p2[0] = (float)rectBounds[2];
      p2[1] = (float)rectBounds[3];
      p1 = PDFUtil.transformPoint(p1, transformationMatrix);
      p2 = PDFUtil.transformPoint(p2, transformationMatrix);
      rectBounds = PDFUtil.getRectBoundsForCorners(p1, p2);
      PDFArray rectArray = new PDFArray();
      for (int j=0; j<4; j++) {
        rectArray.addObject(PDFUtil.roundValueToTwoDigits((float)rectBounds[j]));
      }
      annot.put("/Rect", rectArray);
      // /P is rewritten to this page only when the annotation already had one.
      if (annot.get("/P", false) != null) {
        annot.put("/P", page.createReference());
      }
      // Every annotation is renumbered and written as a new object, with a reference appended to
      // the page's /Annots, which is created if it does not exist.
      annot.setObjectNo(++objNoOffset);
      annot.setGenerationNo(0);
      writer.addObject(annot);
      annots.addObject(annot.createReference());
    }
    page.put("/Annots", annots);
    return objNoOffset;
  }

}
