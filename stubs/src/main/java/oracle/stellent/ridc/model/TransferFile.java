/*
 * Stand-in for the outside class oracle.stellent.ridc.model.TransferFile (a
 * file sent with a content server request), written from its uses in the
 * content server channel: (InputStream, name, length).
 */
package oracle.stellent.ridc.model;

import java.io.InputStream;

/**
 * File content to upload under a file name; a length of -1 means unknown.
 */
public class TransferFile
{
  private InputStream mStream;
  private String mFileName;
  private long mLength;
  private String mContentType = "application/octet-stream";

  public TransferFile(InputStream pStream, String pFileName, long pLength)
  {
    mStream = pStream;
    mFileName = pFileName;
    mLength = pLength;
  }

  public InputStream getInputStream()
  {
    return mStream;
  }

  public String getFileName()
  {
    return mFileName;
  }

  public long getContentLength()
  {
    return mLength;
  }

  public String getContentType()
  {
    return mContentType;
  }

  public void setContentType(String pContentType)
  {
    mContentType = pContentType;
  }
}
