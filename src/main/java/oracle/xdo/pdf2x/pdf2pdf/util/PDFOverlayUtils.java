package oracle.xdo.pdf2x.pdf2pdf.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.xdo.common.pdf.filter.DeflateFilter;
import oracle.xdo.common.pdf.util.PDFUtil;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;

/**
 * Series of utility functions used for PDF overlay operations. 
 */
public class PDFOverlayUtils {

  /**
   * Gets the bounds of the specified PDF page.
   * 
   * @param pageObj The page dictionary.
   * @return A float array specifying the bounds of the page.
   * @throws IOException
   */
  public static float[] getPageBounds(PDFDictionary pageObj) throws IOException
  {
    float[] pageBounds = new float[4];
    String pageBoundsTag = PDFOverlayUtils.getPageBoundsTag(pageObj);
    // When the box entry is missing, the result stays as four zeros.
    PDFArray mediaBoxObj = (PDFArray)pageObj.get(pageBoundsTag, false);
    if (mediaBoxObj != null) {
      pageBounds[0] = (float)((PDFNumber)mediaBoxObj.elemetAt(0, false)).getValue();
      pageBounds[1] = (float)((PDFNumber)mediaBoxObj.elemetAt(1, false)).getValue();
      pageBounds[2] = (float)((PDFNumber)mediaBoxObj.elemetAt(2, false)).getValue();
      pageBounds[3] = (float)((PDFNumber)mediaBoxObj.elemetAt(3, false)).getValue();
    }
    return pageBounds;
  }

  /**
   * Gets the page bounds tag.
   * 
   * @param pageObj The page dictionary.
   * @return The page bounds tag.
   * @throws IOException
   */
  public static String getPageBoundsTag(PDFDictionary pageObj) throws IOException
  {
    // CropBox is preferred because it is the visible area; MediaBox is the fallback.
    if (pageObj.get("/CropBox", false) != null) {
      return "/CropBox";
    }
    return "/MediaBox";
  }

  /**
   * Gets the rotation for the specified page
   * 
   * @param page The page dictionary.
   * @return The page rotation.
   * @throws IOException
   */
  public static int getPageRotation(PDFDictionary page) throws IOException
  {
    // Inheritable lookup (true), since /Rotate may come from a parent Pages node.
    PDFObject rotateObj = page.get("/Rotate", true);
    if (rotateObj != null) {
      return ((PDFNumber)rotateObj).getIntValue();
    }
    return 0;
  }

  /**
   * Filter the page numbering annotations from the existing page annotations.
   * 
   * @param annots The array of existing page annotations.
   * @return The filtered annotations array.
   * @throws IOException
   */
  public static PDFArray filterPageNumberingAnnotations(PDFArray annots) throws IOException
  {
    // The result is a new array; the input is left unchanged.
    PDFArray annotationKeys = new PDFArray();
    for (int i = 0; i < annots.size(); i++) {
      PDFObject annotationObj = annots.elemetAt(i, true);
      PDFObject formNameObj = annotationObj.get("/T", true);
      if (formNameObj != null && formNameObj instanceof PDFString) {
        PDFString formName = (PDFString)formNameObj;
        // Fields named @pagenum@ or @pagetotal@ are dropped; everything else, including entries
        // with no /T, is kept.
        if (!(formName.getValue().equals("@pagenum@") || formName.getValue().equals("@pagetotal@"))) {
          annotationKeys.addObject(annotationObj);
        }
      } else {
        annotationKeys.addObject(annotationObj);
      }
    }
    return annotationKeys;
  }

  /**
   * Removes the link annotations from the existing page annotations.
   * 
   * @param annots The array of existing page annotations.
   * @return The removed link annotations.
   * @throws IOException
   */
  public static PDFArray filterOutLinkAnnotations(PDFArray annots) throws IOException
  {
    PDFArray linkAnnotations = new PDFArray();
    // Iterates backwards so remove(i) does not shift the indices still to be visited; the returned
    // links are therefore in reverse order.
    int initial = annots.size() - 1;
    for (int i = initial; i >= 0; i--) {
      PDFDictionary annotationObj = (PDFDictionary)annots.elemetAt(i, true);
      PDFObject subtype = annotationObj.get("/Subtype", true);
      if (subtype != null) {
        if (subtype.toString().equals("/Link")) {
          linkAnnotations.addObject(annotationObj);
          annots.remove(i);
        }
      }
    }
    return linkAnnotations;
  }

  /**
   * Gets the N appearance stream for each of the annotations.
   * 
   * @param annots The array of annotations.
   * @return An array of appearance streams.
   * @throws IOException
   */
  public static PDFStream[] getAppearanceStreams(PDFArray annots) throws IOException
  {
    // Has the same length as annots, so index i lines up with annotation i; null marks one with no
    // usable /N stream.
    PDFStream[] appearanceStreams = new PDFStream[annots.size()];
    for (int i = 0; i < annots.size(); i++) {
      PDFObject annotationObj = annots.elemetAt(i, true);
      PDFObject apObj = annotationObj.get("/AP", true);
      if (apObj != null && apObj instanceof PDFDictionary) {
        PDFDictionary annotationContents = (PDFDictionary)apObj;
        PDFObject apStream = annotationContents.get("/N", true);
        if (apStream != null && apStream instanceof PDFStream) {
          appearanceStreams[i] = (PDFStream)apStream;
        } else {
          appearanceStreams[i] = null;
        }
      } else {
        appearanceStreams[i] = null;
      }
    }
    return appearanceStreams;
  }

  /**
   * Creates a top level XObject from a root XObject stream.
   * 
   * @param childXObject The target XObject.
   * @param xObjBounds The bounds of the underlying XObject.
   * @param resources The associated dictionary for the source resources.
   * @return The final processed XObject.
   * @throws IOException
   */
  public static PDFStream createTopLevelXObject(PDFObject childXObject, float[] xObjBounds, PDFDictionary resources) throws IOException
  {
    ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();

    byte[] compressedStream = null;

    if (childXObject instanceof PDFArray) {
      PDFArray childXObjects = (PDFArray)childXObject;
      for (int i = 0; i < childXObjects.size(); i++) {
        // Each array element must be a stream, or the cast fails.
        PDFStream childXObj = (PDFStream)childXObjects.elemetAt(i, true);
        streamBuffer.write(childXObj.getDecodedData());
      }
    } else if (childXObject instanceof PDFStream) {
      streamBuffer.write(((PDFStream)childXObject).getDecodedData());
    }

    // The child data is decoded and then deflated again as a whole, so it does not matter which
    // filters each child used.
    compressedStream = DeflateFilter.deflate(streamBuffer.toByteArray());

    PDFDictionary xObj = new PDFDictionary();
    xObj.put("/Type", "/XObject");
    xObj.put("/Subtype", "/Form");
    xObj.put("/FormType", "1");
    xObj.put("/Matrix", "[1.0 0.0 0.0 1.0 0.0 0.0]");

    PDFArray bbox = new PDFArray();
    for (int i = 0; i < xObjBounds.length; i++) {
      bbox.addObject(PDFUtil.roundValueToTwoDigits(xObjBounds[i]));
    }

    xObj.put("/BBox", bbox);

    // /Length is the compressed byte count, which is what /FlateDecode expects.
    xObj.put("/Length", compressedStream.length + "");
    xObj.put("/Filter", "/FlateDecode");
    xObj.put("/Resources", resources.createReference());

    return new PDFStream(xObj, compressedStream);

  }

  /**
   * Adds the external graphics state reference to the resources dictionary.
   * 
   * @param resources The resources dictionary.
   * @param extGStateRef The reference to the external graphics state.
   * @return The name of the external graphics state object.
   * @throws IOException
   */
  public static String addExtGState(PDFDictionary resources, PDFRef extGStateRef) throws IOException
  {
    PDFObject extGStateObj = resources.get("/ExtGState", false);
    PDFDictionary extGState = null;

    if (extGStateObj == null) {
      extGState = new PDFDictionary();
    } else {
      if (extGStateObj instanceof PDFRef) {
        // An indirect reference is resolved so the new name goes into the actual dictionary.
        extGState = (PDFDictionary)resources.get("/ExtGState", true);
      } else {
        extGState = (PDFDictionary)extGStateObj;
      }
    }
    // A pseudo ID gives a fresh name, so no existing graphics state entry is overwritten.
    String newExtGStateName = "/GS" + PDFUtil.getPseudoID();
    extGState.put(newExtGStateName, extGStateRef);
    // Put back in place as a direct dictionary, replacing any earlier reference.
    resources.put("/ExtGState", extGState);
    return newExtGStateName;
  }

  /**
   * Generates a transformation matrix, which is to be applied to the target page prior to scaling to template size.
   * 
   * @param pageBounds The bounds of the target page.
   * @param rotation The rotation of the target page.
   * @param targetBounds The bounds of the template.
   * @param targetRotate The rotation of the template.
   * @param extraRotation Any extra rotation that the requester wishes to add.
   * @return The six values of the transformation matrix.
   * @throws IOException
   */
  public static float[] getTransformationMatrix(float[] pageBounds, int rotation, float[] targetBounds, int targetRotate,
                                                int extraRotation) throws IOException
  {
    float[] transformationMatrix = new float[6];


    // Box sizes are upper minus lower coordinates, e.g. [0 0 612 792] gives 612x792.
    float pageWidth     = (pageBounds[2] - pageBounds[0]);
    float pageHeight     = (pageBounds[3] - pageBounds[1]);
    float targetWidth     = (targetBounds[2] - targetBounds[0]);
    float targetHeight   = (targetBounds[3] - targetBounds[1]);
    
    transformationMatrix[0] = 1.0F;
    transformationMatrix[1] = 0.0F;
    transformationMatrix[2] = 0.0F;
    transformationMatrix[3] = 1.0F;
    // Centres the page in the target and removes its origin offset: a 500-wide page in a 600
    // target with llx 0 moves right by 50.
    transformationMatrix[4] = ((targetWidth - pageWidth) / 2F) - pageBounds[0];
    transformationMatrix[5] = ((targetHeight - pageHeight) / 2F) - pageBounds[1];

    // The net rotation is page minus target plus extra, brought into 0..359. Values such as 45
    // match no branch and leave the unrotated matrix.
    rotation = rotation - targetRotate;
    rotation += extraRotation;
    rotation = ((rotation % 360) + 360) % 360;
    
    if (rotation == 0) {
    }
    else if (rotation == 90) {
      // With a 90 turn the page width and height swap roles, so the page height is centred along
      // the target width.
      transformationMatrix[0] = 0.0F;
      transformationMatrix[1] = -1.0F;
      transformationMatrix[2] = 1.0F;
      transformationMatrix[3] = 0.0F;
      transformationMatrix[4] = ((targetWidth - pageHeight) / 2F) - pageBounds[1];
      // Adding pageWidth moves the rotated content, which now lies below the origin, back into
      // view.
      transformationMatrix[5] = pageWidth + (((targetHeight - pageWidth)) / 2F) - pageBounds[0];      
    }
    else if (rotation == 180) {
      transformationMatrix[0] = -1.0F;
      transformationMatrix[1] = 0.0F;
      transformationMatrix[2] = 0.0F;
      transformationMatrix[3] = -1.0F;
      // 180 flips both axes, so the full page width and height are added back before centring.
      transformationMatrix[4] = pageWidth + (((targetWidth - pageWidth)) / 2F) - pageBounds[0];
      transformationMatrix[5] = pageHeight + (((targetHeight - pageHeight)) / 2F) - pageBounds[1];      
    }
    else if (rotation == 270) {
      transformationMatrix[0] = 0.0F;
      transformationMatrix[1] = 1.0F;
      transformationMatrix[2] = -1.0F;
      transformationMatrix[3] = 0.0F;
      transformationMatrix[4] = pageHeight + (((targetWidth - pageHeight)) / 2F) - pageBounds[1];
      transformationMatrix[5] = ((targetHeight - pageWidth) / 2F) - pageBounds[0];
    }

    return transformationMatrix;
  }

  /**
   * Creates the names for the appearance streams.
   * 
   * @param annotXObjects The array of underlying annotation appearance streams.
   * @return A string array containing all of the annotation name references.
   * @throws IOException
   */
  public static String[] createAnnotationNames(PDFStream[] annotXObjects) throws IOException
  {
    String[] names = new String[annotXObjects.length];
    for (int i = 0; i < annotXObjects.length; i++) {
      if (annotXObjects[i] != null) {
        // Names come from the array index, so they are unique within one page; null streams get an
        // empty name, which later steps skip.
        names[i] = "/An" + i;
      } else {
        names[i] = "";
      }
    }
    return names;
  }
  /**
   * Adds the annotation stream references to the resources (XObject) dictionary.
   * 
   * @param annotationStreams An array of all annotation streams.
   * @param annotationNames The names corresponding to the annotation streams.
   * @param resources The resources dictionary used to hold the top level XObject and the subordinate XObjects.
   * @throws IOException
   */
  public static void addAnnXObjsForPage(PDFStream[] annotationStreams, String[] annotationNames,
                                        PDFDictionary resources) throws IOException
  {
    // Assumes /XObject is already present as a direct dictionary in resources; it is not created
    // here.
    PDFDictionary xObject = (PDFDictionary)resources.get("/XObject", false);
    for (int i = 0; i < annotationStreams.length; i++) {
      String annotName = annotationNames[i];
      if (!annotName.equals("")) {
        // annotationNames must line up index for index with annotationStreams, as made by
        // createAnnotationNames.
        xObject.put(annotName, (annotationStreams[i].createReference()));
      }
    }
    resources.put("/XObject", xObject);
  }
  /**
   * Creates the final page content stream.
   * 
   * @param xObjName The name of the final XObject.
   * @param annotationNames The array of annotation names.
   * @param annotationBounds The bounds of each of the annotations.
   * @param transformationMatrix Any transformation which should be applied to the XObject prior to rendering.
   * @param extGStateName The name of the external graphics state reference to apply against the object.
   * @return The generated page content stream.
   * @throws IOException
   */
  public static PDFStream createNewContentStream(String xObjName, String[] annotationNames,
                                                 double[][] annotationBounds, float[] transformationMatrix,
                                                 String extGStateName) throws IOException
  {
    StringBuffer streamBuffer = new StringBuffer();

    // The outer q/Q pair keeps the gs and cm from reaching any later content.
    streamBuffer.append("q\r");

    if (extGStateName != null) {
      streamBuffer.append(extGStateName);
      streamBuffer.append(" gs\r");
    }

    // Everything after this cm, including the annotations, is drawn in transformed coordinates.
    if (transformationMatrix != null) {
      for (int i = 0; i < transformationMatrix.length; i++) {
        streamBuffer.append(PDFUtil.roundValueToTwoDigits(transformationMatrix[i]));
        streamBuffer.append(" ");
      }
      streamBuffer.append("cm\r");
    }

    // The page XObject is drawn first, so the annotation appearances are painted over it.
    streamBuffer.append(xObjName);
    streamBuffer.append(" Do\r");

    for (int i = 0; i < annotationNames.length; i++) {
      String annotName = annotationNames[i];
      if (!annotName.equals("")) {
        double[] annotBounds = annotationBounds[i];
        // Each annotation gets its own q/Q so its translation does not build on the next one.
        streamBuffer.append("q\r");
        streamBuffer.append("1 0 0 1 ");
        streamBuffer.append(annotBounds[0]);
        streamBuffer.append(" ");
        streamBuffer.append(annotBounds[1]);
        streamBuffer.append(" cm\r");
        streamBuffer.append(annotName);
        streamBuffer.append(" Do\r");
        streamBuffer.append("Q\r");
      }
    }

    streamBuffer.append("Q\r");

    byte[] compressedStream = DeflateFilter.deflate(streamBuffer.toString().getBytes("iso-8859-1"));
    PDFDictionary dict = new PDFDictionary();
    dict.put("/Filter", "/FlateDecode");
    dict.put("/Length", compressedStream.length + "");

    return new PDFStream(dict, compressedStream);

  }
  /**
   * Generates an external graphics state reference based on the transparency value.
   * 
   * @param transparency The transparency value to be used.
   * @return The generated external graphics reference.
   */
  public static PDFDictionary createExtGState(double transparency) {
    PDFDictionary dict = new PDFDictionary();
    dict.put("/Type", "/ExtGState");
    // Sets both fill (ca) and stroke (CA) alpha, expected in the range 0 to 1.
    dict.put("/ca", new Double(transparency).toString());
    dict.put("/CA", new Double(transparency).toString());
    return dict;
  }




}
