/*
 * Models the SFTP attributes reply, which is a request id followed by file attributes. An instance
 * can be built from values for sending. It can also be filled from a ByteArrayReader by the reader
 * constructor, constructMessage or decryptMessage. Each of these reads the uint32 request id first
 * and then lets FileAttributes consume the remaining bytes.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpAttributes extends SSHMessage{
   /**
    * The SSH_FXP_ATTRS message type number from the SFTP protocol.
    */
   private static final int SSH_FXP_ATTRS = 105;
    private UnsignedInteger32 mRequestID ;
    private FileAttributes mAttributes;

    public SshFxpAttributes(UnsignedInteger32 pReqID,FileAttributes pAttrs) {
        super(SSH_FXP_ATTRS);
        mRequestID=pReqID;
        mAttributes = pAttrs;
    }

    public SshFxpAttributes() {
        super(SSH_FXP_ATTRS);
    }

    /**
     * Turns a read failure into SSHMessageException instead of returning a partial object.
     */
    public SshFxpAttributes(ByteArrayReader pBar) throws SSHMessageException{
        super(SSH_FXP_ATTRS);
        try{
            mRequestID=pBar.readUINT32();
            DeliveryUtil.log(this,"Creating Attribute",1,null);
            mAttributes= new FileAttributes(pBar);
        }catch(IOException pIoe){
            throw new SSHMessageException("Error in decrypting message");
        }
    }

    public void constructMessage(ByteArrayReader pBar)throws Exception{
        DeliveryUtil.log(this,"In constructMessage",1,null);
        mRequestID=pBar.readUINT32();
        DeliveryUtil.log(this,"Req ID recd is "+mRequestID,1,null);
        mAttributes = new FileAttributes(pBar);
        DeliveryUtil.log(this,"Attributes are "+mAttributes,1,null);
    }



    /**
     * Fills this same instance and returns it, or returns null on a read error instead of
     * throwing.
     */
    public SSHMessage decryptMessage(ByteArrayReader pBar) {
        DeliveryUtil.log(this,"Creating Attributes by decryption",1,null);
        try{
            mRequestID=pBar.readUINT32();
            mAttributes= new FileAttributes(pBar);
            return this;
        }
        catch (IOException pIoe){
            DeliveryUtil.log(this,"Error in decrypting",1,null);
            return null;
        }
    }


    /**
     * Writes the type byte, the request id, and then the attributes as a length-prefixed binary
     * string. mAttributes must be set, so an instance made with the no-argument constructor must
     * be filled first.
     */
    public ByteArrayWriter constructByteArray() throws Exception {
        ByteArrayWriter baw=new ByteArrayWriter();
        baw.write(SSH_FXP_ATTRS);
        baw.writeUINT32(mRequestID);
        baw.writeBinaryString(mAttributes.toByteArray());
        return baw;
    }

    public FileAttributes  getAttributes() {
        return mAttributes;
    }
}
