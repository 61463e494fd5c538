package oracle.xdo.common.pdf.util;

import oracle.xdo.template.pdf.FieldEditor;
import oracle.xdo.template.pdf.PDFParser;

/**
 * Thin wrapper that pairs a PDFParser with a FieldEditor over the same document.
 */
public class PDFFieldEditor  {
  
  private PDFParser mPDFParser = null;
  private FieldEditor mFieldEditor = null;
  
  /**
   * Constructs a FieldEditor instance with given PDF file
   * 
   * @param inPDF is absolute path for PDF to be edit
   * @exception Exception is thrown if the specified PDF is invalid.
   */
  public PDFFieldEditor (String inPDF)
                             throws Exception {
    mPDFParser = new PDFParser(inPDF);
    mFieldEditor = new FieldEditor(mPDFParser);
  }
  
  /**
   * Gets tooltip
   * 
   * @param fieldName is form field name
   * @return tooltip if it finds given fieldname, otherwise null.
   * @exception Exception if request FieldEditor does not support.
   */
  public String getTooltipText(String fieldName)
                              throws Exception {
    return mFieldEditor.getTooltipText(fieldName);
  }
  
  /**
   * Sets tooltip
   * @param fieldName
   * @param value
   * @exception Exception if fieldName does not exists in the PDF
   */
  public void setTooltipText (String fieldName, 
                              String value)
                                          throws Exception {
    mFieldEditor.setTooltipText(fieldName, value);
  }
  
  /**
   * Clean the memory for close PDF
   */
  public void close () {
    // Only the parser is cleaned; call this after generatePDF, since the editor works through this
    // parser.
    mPDFParser.clean();
  }
  
  /**
   * Generates the PDF
   * 
   * @param outputPDF is absolute output pdf path
   * @return true if success, false in any error
   */
  public boolean generatePDF (String outputPDF) {
    // Failures are reported by the false return, not by an exception.
    return mFieldEditor.generatePDF(outputPDF);
  }
  
}
