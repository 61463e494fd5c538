package oracle.xdo.delivery.filter;

/**
 * A document pre-processor named by class in the FILTER property. It converts the
 * buffered document file into a new file before the request is delivered.
 */
public interface Filter
{
  /** Returns whether the filter accepts documents of the given MIME type. */
  public boolean isInputFormatSupported(String pMimeType);

  /**
   * The four print settings below and media are passed as given. No range or format check is made
   * in this interface.
   */
  public void setCopies(int pCopies);

  public void setSides(String pSides);

  public void setPageRanges(String pPageRanges);

  /** 3 for portrait, 4 for landscape. */
  public void setOrientations(int pOrientation);

  public void setMedia(String pMedia);

  /** Reads the input file and writes the converted document to the output path. */
  public void generate(String pInputFile, String pOutputFile) throws Exception;
}
