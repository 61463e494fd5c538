package oracle.xdo.common.pdf;

/**
 *  The standard structure types of tagged PDF (PDF 1.7, 14.8.4).
 */
public enum PDFStdStructureType
{
  // grouping elements
  Document, Part, Art, Sect, Div, BlockQuote, Caption, TOC, TOCI, Index, NonStruct, Private,
  // block-level elements
  P, H, H1, H2, H3, H4, H5, H6, L, LI, Lbl, LBody, Table, TR, TH, TD, THead, TBody, TFoot,
  // inline-level elements
  Span, Quote, Note, Reference, BibEntry, Code, Link, Annot, Ruby, RB, RT, RP, Warichu, WT, WP,
  // illustration elements
  Figure, Formula, Form;

  /**
   *  Name used for /S in a structure element dictionary.
   */
  public String getName()
  {
    // name() gives the constant exactly as declared, so renaming or changing the case of a
    // constant changes the /S value written.
    return name();
  }
}
