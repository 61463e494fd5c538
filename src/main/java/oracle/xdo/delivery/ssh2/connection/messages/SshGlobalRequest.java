package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

public class SshGlobalRequest extends SSHMessage{
  /**
   * Protected, so subclasses can reuse the type byte.
   */
  protected static final byte SSH_MSG_GLOBAL_REQUEST = 80;//0x50
  /**
   * These fields stay null/false when the empty constructor is used, until decryptMessage fills
   * them.
   */
  private String mRequestName;
  private boolean mWantReply;

  /**
   * Constructor for an empty instance
   */
  public SshGlobalRequest() {
    super(SSH_MSG_GLOBAL_REQUEST);
  }

  /**
   * Constructor for SSHMessage
   */
  public SshGlobalRequest(String request, boolean reply) {
    super(SSH_MSG_GLOBAL_REQUEST);
    mRequestName  = request;
    mWantReply = reply;
  }

  /**
   * Constructor for SSHMessage, to construct incoming messages
   */
  public SshGlobalRequest(ByteArrayReader bar) throws SSHMessageException {
    // The reader should be past the type byte. Only the request name and flag are read; any
    // request-specific data after them is left unread.
    super(SSH_MSG_GLOBAL_REQUEST);
    try {
      mRequestName = bar.readString();
      // Only a byte equal to 1 means true; any other value, including 2, reads as false.
      if(bar.read() == 1)
        mWantReply = true;
      else
        mWantReply = false;
    }
     catch(IOException e) {
       throw new SSHMessageException("Error in decrypting message");
     }
  }

  /**
   * This should decrypt this message type and return an instance of this class
   */
  public SSHMessage decryptMessage(ByteArrayReader bar) {
      // Same parsing as the reader constructor, but on failure it logs and returns null instead of
      // throwing.
      try{
        mRequestName = bar.readString();
        if(bar.read() == 1)
          mWantReply = true;
        else
          mWantReply = false;

        // Returns this same instance, so callers share the mutated object.
        return this;
      }
      catch(IOException e) {
          DeliveryUtil.log(this, "Error in decrypting message.", 1, null);
          return null;
      }
  }

  /**
   * This should include the type of the message byte also
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    // Wire order: type byte, request name, want-reply flag; no request-specific data is appended.
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_GLOBAL_REQUEST);
    baw.writeString(mRequestName);
    baw.writeBoolean(mWantReply);
    return baw;
  }

}
