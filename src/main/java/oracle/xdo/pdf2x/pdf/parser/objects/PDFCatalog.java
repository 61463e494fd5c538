package oracle.xdo.pdf2x.pdf.parser.objects;

import oracle.xdo.pdf2x.pdf.parser.PDFFile;

/**
 *  The document catalog (/Type /Catalog), root of a PDFFile.
 */
public class PDFCatalog extends PDFDictionary
{
  public PDFCatalog(PDFFile file)
  {
    super(file);
  }

  /**
   *  Catalog holding the entries and numbers of dict.
   */
  public PDFCatalog(PDFDictionary dict)
  {
    super(dict.getFile());
    // Values are shared with dict, not cloned; every key of dict wins.
    putAll(dict, true);
    // The catalog keeps the numbers of dict.
    setObjectNo(dict.getObjectNo());
    setGenerationNo(dict.getGenerationNo());
  }

  public PDFObject clone()
  {
    PDFCatalog c = new PDFCatalog(mFile);
    copyTo(c);
    return c;
  }
}
