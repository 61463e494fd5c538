package oracle.xdo.pdf2x.pdf.reader;

import java.io.IOException;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/**
 *  Receives the indirect objects of a document from a PDFReader.
 */
public interface PDFObjectHandler
{
  /**
   *  obj is an indirect object; parent is the object holding the first reference found to it
   *  (null for the catalog) and parentKey the dictionary key of that reference (null in arrays).
   */
  public void object(PDFObject obj, PDFObject parent, String parentKey) throws IOException;
}
