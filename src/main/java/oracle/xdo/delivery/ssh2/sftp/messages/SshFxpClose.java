/*
 * Builds the SFTP close request that tells the server to release a file handle. Only the outgoing
 * path writes anything: constructMessage and decryptMessage read nothing. The reader constructor
 * parses a request id followed by a handle.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpClose extends SSHMessage{
   private static final int SSH_FXP_CLOSE = 4;
    private UnsignedInteger32 mRequestID;
    private byte[] mFileHandle;
    private byte[] mFileHandleBytes;

    public SshFxpClose() {
        super(SSH_FXP_CLOSE);
    }

    public SshFxpClose(UnsignedInteger32 pReqID,byte[] pHandle) {
        super(SSH_FXP_CLOSE);
        mRequestID=pReqID;
        mFileHandle=pHandle;
   }

    /**
     * Reads the request id and then the length-prefixed handle, turning any IOException into
     * SSHMessageException.
     */
    public SshFxpClose(ByteArrayReader pBar) throws SSHMessageException{
        super(SSH_FXP_CLOSE);
        try{
            mRequestID=pBar.readUINT32();
            mFileHandle=pBar.readBinaryString();
        }catch(IOException pIoe){
            throw new SSHMessageException("Error in decrypting message");
        }
    }

    public void constructMessage(ByteArrayReader pBar)throws Exception{
    //do nothing
    }



    public SSHMessage decryptMessage(ByteArrayReader pBar) {
     //do nothing
     return null;
    }


    /**
     * Wire layout is the type byte, a uint32 request id, then the handle as a length-prefixed
     * binary string.
     */
    public ByteArrayWriter constructByteArray() throws Exception {
        ByteArrayWriter baw=new ByteArrayWriter();
        baw.write(SSH_FXP_CLOSE);
        baw.writeUINT32(mRequestID);
        baw.writeBinaryString(mFileHandle);
        return baw;
        }
    }
