/*
 * Stand-in for the status code type of the outside document export library that
 * oracle.xdo.common.pdf.util.PDFExporter loads by reflection. Only the members PDFExporter reads.
 */
package com.outsideinsdk;

public class ExportStatusCode
{
  public static final ExportStatusCode SCCERR_OK = new ExportStatusCode(0, "conversion succeeded");
  public static final ExportStatusCode SCCERR_FAILED = new ExportStatusCode(1, "conversion failed");
  public static final ExportStatusCode SCCERR_TIMEOUT = new ExportStatusCode(2, "conversion timed out");

  private final int mCode;
  private final String mText;

  ExportStatusCode(int code, String text)
  {
    mCode = code;
    mText = text;
  }

  public Integer getCode()
  {
    return Integer.valueOf(mCode);
  }

  public String toString()
  {
    return mCode + ": " + mText;
  }
}
