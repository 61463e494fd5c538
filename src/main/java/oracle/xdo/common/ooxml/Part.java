package oracle.xdo.common.ooxml;

import java.io.IOException;
import java.io.InputStream;

import java.util.zip.ZipEntry;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.xdo.common.log.Logger;

/**
 * A part of an OOXML package: its name, the relationship type it was reached by, and its own
 * relationships. The contents are read from the package's zip on demand.
 */
public class Part {
  private OOXML          mOwner;
  private String         mPartName;       // "/xl/workbook.xml"
  private String         mRelType;        // type of the relationship that points to this part
  private String         mRelsEntryName;  // "xl/_rels/workbook.xml.rels"
  private Rels           mRels;
  /**
   * At most one stream and one reader are open per part at a time. Each open closes the previous
   * ones.
   */
  private InputStream    mIn;
  private XMLStreamReader mReader;

  public Part(OOXML owner, String partName, String relType, String relsEntryName) {
    mOwner = owner;
    mPartName = partName;
    mRelType = relType;
    mRelsEntryName = relsEntryName;
  }

  public void setRels(Rels rels) {
    mRels = rels;
  }

  public String getPartName() {
    return mPartName;
  }

  /**
   * Resolves a relationship id of this part to the part it targets.
   * @return the target part, or null if the id or the part is unknown
   */
  public Part getTarget(String rId) {
    // A part whose Rels was never set has no targets.
    if (mRels == null || rId == null)
      return null;
    Rel rel = mRels.getRel(rId);
    if (rel == null)
      return null;
    // The target is resolved against this part's own name.
    return mOwner.getPart(OOXmlUtil.getTargetPartName(mPartName, rel.mTarget));
  }

  /**
   * Opens the part's contents. close() closes the stream.
   */
  public InputStream getInputStream() throws IOException {
    // Any stream or reader handed out earlier by this part is closed here.
    close();
    // zip entry names have no leading '/'
    ZipEntry entry = mOwner.getZipIn().getEntry(mPartName.substring(1));
    if (entry == null)
      throw new IOException("Part not found in the package: " + mPartName);
    mIn = mOwner.getZipIn().getInputStream(entry);
    return mIn;
  }

  /**
   * Opens the part's contents as StAX reader. close() closes the reader and the stream.
   */
  public XMLStreamReader getXMLStreamReader() throws IOException, XMLStreamException {
    InputStream in = getInputStream();
    // If creating the reader fails, mIn stays open until close().
    mReader = createXMLStreamReader(in);
    return mReader;
  }

  /**
   * closes the reader and the stream opened by this part
   */
  public void close() {
    // The reader is closed before the stream under it. Failures are only logged and the fields are
    // cleared, so calling close twice does nothing.
    if (mReader != null) {
      try {
        mReader.close();
      } catch (XMLStreamException e) {
        Logger.log(e);
      }
      mReader = null;
    }
    if (mIn != null) {
      try {
        mIn.close();
      } catch (IOException e) {
        Logger.log(e);
      }
      mIn = null;
    }
  }

  /**
   * A StAX reader with DTDs and external entities turned off.
   */
  static XMLStreamReader createXMLStreamReader(InputStream in) throws XMLStreamException {
    // A new factory is made for each call. With DTD support off, a DOCTYPE is not processed.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    return factory.createXMLStreamReader(in);
  }
}
