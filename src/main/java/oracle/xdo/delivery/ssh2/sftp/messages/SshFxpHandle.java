/*
 * Represents the SFTP handle reply, which pairs a request id with an opaque handle the server
 * issued for an opened file or directory. Incoming replies are parsed by the reader constructor,
 * because decryptMessage returns null. The handle from getHandle is what later requests such as
 * close send back.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpHandle extends SSHMessage{


   private static final int SSH_FXP_HANDLE = 102;
    private UnsignedInteger32 mRequestID ;
     private byte[] mHandle;

    public SshFxpHandle() {
        super(SSH_FXP_HANDLE);
    }

    public SshFxpHandle(UnsignedInteger32 pReqID,byte[] pFileHandle) {
        super(SSH_FXP_HANDLE);
        mRequestID=pReqID;
        mHandle=pFileHandle;

   }

    /**
     * Reads the uint32 request id and then the length-prefixed handle bytes; read failures become
     * SSHMessageException.
     */
    public SshFxpHandle(ByteArrayReader pBar) throws SSHMessageException{
        super(SSH_FXP_HANDLE);
        try{
            mRequestID=pBar.readUINT32();
            mHandle=pBar.readBinaryString();
        }catch(IOException pIoe){
            throw new SSHMessageException("Error in decrypting message");
        }

        DeliveryUtil.log(this,"Req ID recd is "+mRequestID,1,null);
        DeliveryUtil.log(this,"mHandle is "+mHandle,1,null);

    }


    /**
     * Always returns null, so the reader constructor is the only parsing path for this message.
     */
    public SSHMessage decryptMessage(ByteArrayReader pBar) {
     //do nothing
     return null;
    }


    /**
     * Writes the type byte, the request id and the handle, mirroring the field order the reader
     * constructor expects.
     */
    public ByteArrayWriter constructByteArray() throws Exception {
        ByteArrayWriter baw=new ByteArrayWriter();
        baw.write(SSH_FXP_HANDLE);
        baw.writeUINT32(mRequestID);
        baw.writeBinaryString(mHandle);
        return baw;
        }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getHandle() {
        return mHandle;
    }
  }
