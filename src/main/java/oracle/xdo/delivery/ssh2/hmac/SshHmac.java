/*
 * A keyed SSH packet MAC: init with a key, then generate or verify tags for each sequence number.
 */
package oracle.xdo.delivery.ssh2.hmac;

public interface SshHmac
{
    int getMacLength();

    public byte[] generate(long pSequenceNumber, byte[] pData, int pOffset, int pLength);

    void init(byte[] pKey) throws Exception;

    public boolean verify(long pSequenceNumber, byte[] pMac) throws Exception;
}
