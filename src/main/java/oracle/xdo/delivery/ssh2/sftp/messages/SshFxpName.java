/*
 * Models the SFTP name-list reply (type 104) that the server sends after a directory read, with
 * request id, entry count, and each entry's short name, long name and attributes. The reply can be
 * decoded in three ways: the reader constructor, constructMessage and decryptMessage. Each reads
 * request id, then count, then count triples in that order. Decoding fills two name-keyed maps and
 * an ordered attribute array. constructByteArray rebuilds the wire form from the maps and count,
 * pairing each short name with the long name that shares the same attributes object.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * This is actually a response sent from the server to the
 * sftp client for SshFxpReaddir
 *
 */
public class SshFxpName extends SSHMessage
{
  /**
   * Message type code: passed to the superclass and written as the first value of the encoded
   * message.
   */
  private static final int SSH_FXP_NAME = 104;
  private UnsignedInteger32 mRequestID;
  private UnsignedInteger32 mCount;

  /**
   * Keyed by name with the entry's attributes as value; a repeated name overwrites the earlier
   * entry, so a map can hold fewer entries than the count.
   */
  private Map mSmallFilenameMap;
  private Map mLongFilenameMap;

  /**
   * Keeps every decoded entry in wire order, including null slots for attributes that failed to
   * parse.
   */
  private FileAttributes [] mAttributes;

  public SshFxpName()
  {
    super(SSH_FXP_NAME);
  }
  
  /**
   * Builds a reply for encoding; the maps are stored by reference and cnt alone sets how many
   * entries constructByteArray writes.
   */
  public SshFxpName(UnsignedInteger32 reqID, UnsignedInteger32 cnt, Map smallFileName, Map longFileName)
  {
    super(SSH_FXP_NAME);

    mRequestID = reqID;
    mCount =cnt;
    mSmallFilenameMap = smallFileName;
    mLongFilenameMap = longFileName;
  }

  /**
   * Decodes from the reader's current position; an IOException from the id, count or name reads
   * becomes an SSHMessageException.
   */
  public SshFxpName(ByteArrayReader bar) throws SSHMessageException
  {
		super(SSH_FXP_NAME);

		DeliveryUtil.log(this, "Creating SshFxpName by decryption", 1,null);
		
		try
		{
	    mRequestID = bar.readUINT32();
      DeliveryUtil.log(this, "Req ID recd is "+mRequestID.intValue(), 1,null);
	    mCount = bar.readUINT32();
      int numFiles = mCount.intValue();
      DeliveryUtil.log(this, "Num of files is "+numFiles, 1,null);
	    mSmallFilenameMap = new HashMap();
	    mLongFilenameMap = new HashMap();
	    
	    String fileName = null,longName = null;

	    List attributes = new ArrayList();
	    // The bound comes from the received count, so a count larger than the data present makes a
	    // read fail partway through.
	    for(int i=0;i<mCount.intValue();i++)
	    {
	      FileAttributes attrs = null;
	      fileName=bar.readString();
	      DeliveryUtil.log(this, "\nFile Name : "+i+": "+fileName, 1,null);
	      longName=bar.readString();
	      DeliveryUtil.log(this, "Long Name : "+longName, 1,null);
	      // An attribute parse failure is only logged, so that entry keeps null attributes in the
	      // array and in both maps, and decoding goes on to the next entry.
	      try{
	      attrs = new FileAttributes(bar);}
	      catch(IOException ex)
		{
			  DeliveryUtil.log(this, "Error in decrypting mAttributes", 1,null);
    			ex.printStackTrace();
		}

	      attributes.add(attrs);
	      mSmallFilenameMap.put(fileName, attrs);
	      mLongFilenameMap.put(longName, attrs);
	    }
	    mAttributes = (FileAttributes[]) attributes.toArray(new FileAttributes[attributes.size()]);
	} catch(IOException e) {
		throw new SSHMessageException("Error in decrypting message");
	}
  }

  /**
   * Same decoding as the reader constructor, except that IOExceptions from the id, count and name
   * reads propagate unwrapped.
   */
  public void constructMessage(ByteArrayReader bar) throws Exception
  {
    mRequestID = bar.readUINT32();
    DeliveryUtil.log(this, "Req ID recd is "+mRequestID.intValue(), 1,null);

    mCount = bar.readUINT32();
    
    int numFiles = mCount.intValue();
    DeliveryUtil.log(this, "Num of files is "+numFiles, 1,null);
    mSmallFilenameMap = new HashMap();
    mLongFilenameMap = new HashMap();
    
    String fileName = null,longName = null;
    
    List attributes = new ArrayList();
    for(int i=0;i<mCount.intValue();i++)
    {
      FileAttributes attrs = null;
      fileName=bar.readString();
      DeliveryUtil.log(this, "\nFile Name : "+i+": "+fileName, 1,null);
      longName=bar.readString();
      DeliveryUtil.log(this, "Long Name : "+longName, 1,null);
      try{
      attrs = new FileAttributes(bar);}
      catch(IOException ex)
      {
         DeliveryUtil.log(this, "Error in decrypting mAttributes", 1,null);
         ex.printStackTrace();
      }
      
      attributes.add(attrs);
      mSmallFilenameMap.put(fileName, attrs);
      mLongFilenameMap.put(longName, attrs);
    }
    mAttributes = (FileAttributes[]) attributes.toArray(new FileAttributes[attributes.size()]);
  }

  /**
   * Returns this on success; any IOException, including one from an attribute block, yields null
   * and leaves fields partly overwritten.
   */
  public SSHMessage decryptMessage(ByteArrayReader bar)
  {
		try
		{
          mRequestID = bar.readUINT32();
          mCount = bar.readUINT32();
          int numFiles = mCount.intValue();
          DeliveryUtil.log(this, "Num of files is "+numFiles, 1,null);
          mSmallFilenameMap = new HashMap();
          mLongFilenameMap = new HashMap();
         
          String fileName = null,longName = null;
          
          List attributes = new ArrayList();
          for(int i=0;i<mCount.intValue();i++)
          {
          fileName=bar.readString();
          DeliveryUtil.log(this, "File Name : "+fileName, 1,null);
          longName=bar.readString();
          DeliveryUtil.log(this, "Long Name : "+longName, 1,null);
          FileAttributes attrs = new FileAttributes(bar);
          attributes.add(attrs);
          
          mSmallFilenameMap.put(fileName, attrs);
          mLongFilenameMap.put(longName, attrs);
          }
          mAttributes = (FileAttributes[]) attributes.toArray(new FileAttributes[attributes.size()]);
          return this;  
          } catch (IOException e) {
			DeliveryUtil.log(this, "Error in decrypting", 1,null);
			return null;
		}
  }

  /**
   * Writes type, request id and count, then up to count name pairs with their attribute bytes.
   */
  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    
    baw.write(SSH_FXP_NAME);

    baw.writeUINT32(mRequestID);

    baw.writeUINT32(mCount);
    
    // Short names are taken from their map's key iterator and each long name is the one sharing
    // the same attributes, so the written order follows HashMap iteration rather than the order
    // entries were received.
    Iterator smallNamesIter = mSmallFilenameMap.keySet().iterator();
    Iterator longNamesIter = mLongFilenameMap.keySet().iterator();
    
    String smallFilename = null;
    String longFilename = null;

    // Replaces any decoded array, so after encoding it holds the attributes in map-iteration
    // order.
    mAttributes = new FileAttributes[mCount.intValue()];
    
    for(int i=0;i<mCount.intValue();i++)
    {
    // Once the short-name iterator is exhausted, the previous short name is written again for the
    // remaining count.
    if(smallNamesIter.hasNext())
      smallFilename = (String) smallNamesIter.next();
    longFilename = findLongName(smallFilename != null ? mSmallFilenameMap.get(smallFilename) : null,
                                longNamesIter, longFilename);
    
    if(smallFilename != null)
      mAttributes[i] = (FileAttributes) mSmallFilenameMap.get(smallFilename);
    // When a long name is found by identity, this lookup returns the same object as the short-name
    // lookup, so the overwrite changes nothing.
    if(longFilename != null)
      mAttributes[i] = (FileAttributes) mLongFilenameMap.get(longFilename);
    if(smallFilename != null)
      baw.writeString(smallFilename);
    
    if(longFilename != null)
      baw.writeString(longFilename);
    
    // A null attributes value writes no attribute bytes for that entry.
    if(mAttributes[i] != null)
      baw.write(mAttributes[i].toByteArray());
    }

    return baw;
  }

  /**
   * Scans the long-name map for an entry whose value is the same object as attrs (==, not equals).
   * Example: with attrs A1 and the long map {"x"→B1, "y"→A1}, it returns "y". If attrs is null or
   * no entry matches, it takes the fallback iterator's next key, or returns previous when that
   * iterator is exhausted.
   */
  private String findLongName(Object attrs, Iterator fallback, String previous)
  {
    if(attrs != null)
    {
      Iterator it = mLongFilenameMap.entrySet().iterator();
      while(it.hasNext())
      {
        Map.Entry e = (Map.Entry) it.next();
        if(e.getValue() == attrs)
          return (String) e.getKey();
      }
    }
    return fallback.hasNext() ? (String) fallback.next() : previous;
  }

  /**
   * Returns the internal map, so callers' changes affect later encoding.
   */
  public Map getLongFilenameMap()
  {
    return mLongFilenameMap;
  }

  public FileAttributes [] getAttributes()
  {
    return mAttributes;
  }
}
