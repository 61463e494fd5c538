package oracle.xdo.excel.ole;

import java.io.File;
import java.io.IOException;

import oracle.xdo.common.ooxml.cfb.CFBWriter;
import oracle.xdo.common.ooxml.cfb.Entry;

/**
 * Writes an OLE2 compound file whose directory entries are added in directory order, each with
 * the tree links, CLSID and times of an entry read by OleReader; the stream comes from the
 * reader or from a new file.
 */
public class OleWriter
{
  private CFBWriter mWriter;

  public OleWriter()
  {
  }

  public void open(String path) throws IOException
  {
    mWriter = new CFBWriter(new File(path));
  }

  /** Copies element e and its stream from reader. */
  public void addElement(Element e, OleReader reader) throws IOException
  {
    Entry entry = newEntry(e);
    if (e.getType() == Element.TYPE_STREAM)
    {
      byte[] data = reader.getStream(e);
      // An empty stream gets no sectors; -1 makes setStream store end of chain.
      setStream(entry, data.length == 0 ? -1 : mWriter.addStream(data), data.length);
    }
    mWriter.addEntry(entry);
  }

  /** Adds element e with the content of file as its stream. */
  public void addElement(Element e, File file) throws IOException
  {
    Entry entry = newEntry(e);
    long size = file.length();
    // The file becomes the stream whatever the element's type.
    setStream(entry, size == 0 ? -1 : mWriter.addStream(file), size);
    mWriter.addEntry(entry);
  }

  public void close() throws IOException
  {
    mWriter.close();
  }

  /**
   * A start below 0 means no sector chain and is stored as -2, the end-of-chain number.
   */
  private static void setStream(Entry entry, int start, long size)
  {
    // an empty stream has no sector chain
    entry.mStartingSector = start < 0 ? -2 : start;
    entry.mStreamSize = size;
  }

  /**
   * Sibling and child IDs are copied unchanged, so the tree holds only while entries are added in
   * the order they were read.
   */
  private static Entry newEntry(Element e)
  {
    if (e.getType() == 0)
      return new Entry(); // unused directory slot
    Entry entry = new Entry(e.getName());
    entry.mObjectType = e.getType();
    entry.mColorFlag = e.getColorFlag();
    entry.mLeftSiblingID = e.getLeftSiblingID();
    entry.mRightSiblingID = e.getRightSiblingID();
    entry.mChildID = e.getChildID();
    entry.mCLSID = e.getCLSID();
    entry.mStateBits = e.getStateBits();
    // 0x64 and 0x6C are where a directory entry holds its creation and modified times.
    entry.mCreationTime = e.getTime(0x64);
    entry.mMidifiedTime = e.getTime(0x6C);
    return entry;
  }
}
