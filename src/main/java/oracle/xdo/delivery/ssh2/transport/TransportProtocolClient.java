/*
 * Runs the client side of an SSH-2 transport connection over a direct or HTTP-proxied socket, then
 * opens an SFTP session on it. The socket's buffered streams are shared with a MessageProcessor,
 * which frames, encrypts and reads packets. This class builds each protocol message and decides
 * what to do with the replies. Calls must follow the order startTransportProtocol uses: version
 * exchange, KEXINIT, the Diffie-Hellman secret, NEWKEYS, then a service request. startSFTPClient
 * then opens a channel through a ConnectionClient and reads its replies from the same input
 * stream. close sends a disconnect, and stopTransportProtocol releases the streams and the socket.
 */
package oracle.xdo.delivery.ssh2.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketTimeoutException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPClient;
import oracle.xdo.delivery.ssh2.SSHConstants;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelOpenConfirmation;
import oracle.xdo.delivery.ssh2.connection.messages.SshMsgChannelWindowAdjust;
import oracle.xdo.delivery.ssh2.sftp.SftpClient;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgDebug;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgDisconnect;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgIgnore;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgKexDhGexInit;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgKexDhInit;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgKexInit;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgNewKeys;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgServiceAccept;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgUnimplemented;
import oracle.xdo.delivery.ssh2.transport.messages.SshServiceRequest;
import oracle.xdo.delivery.ssh2.userauth.AuthenticationClient;
import oracle.xdo.delivery.ssh2.userauth.SSHAuthenticationException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Transport Protocol. To start using the methods in this, the following
 * order is to be followed. <br>
 *
 * <li>Start with negotiateVersion </li>
 * <li>Call startKeyExchange() </li>
 * <li>Call sendSecret() </li>
 * <li>Call sendNewKeys() </li>
 * <li>Call requestService()</li>
 */

public class TransportProtocolClient implements Runnable, SSHConstants {

    /**
     * Channel number taken from the server's open confirmation in startSFTPClient; it stays 0
     * until then and close resets it to 0.
     */
    private int mChannelID = 0;
    private Socket mTransportSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private MessageProcessor mMessageProcessor;
    /**
     * Server identification line without its line ending, as read by negotiateVersion.
     */
    private String mServerSSHVersion;
    /**
     * Line-ending bytes the server used, stored as decimal digits because byte values concatenate
     * as numbers: CR LF becomes "1310" and a bare LF becomes "10". It is only logged here.
     */
    private String mServerNewlineChar;
    /**
     * Read timeout in milliseconds (5 minutes). A read that waits longer throws
     * SocketTimeoutException, which negotiateVersion reports with this limit.
     */
    private final int SOCKET_TIMEOUT = 300000;

    /**
     * Opens a plain TCP connection and wraps both directions in buffers. The MessageProcessor is
     * given these same stream objects, so it and this class read and write one shared byte
     * sequence.
     */
    public TransportProtocolClient(String pHost, int pPort) throws Exception {
        mTransportSocket = new Socket(pHost, pPort);
        mInputStream = new BufferedInputStream(mTransportSocket.getInputStream());
        mOutputStream = new BufferedOutputStream(mTransportSocket.getOutputStream());
        mMessageProcessor = new MessageProcessor(mInputStream, mOutputStream);
        // Set after the streams exist; it governs every later blocking read on the socket,
        // including reads made inside the MessageProcessor.
        mTransportSocket.setSoTimeout(SOCKET_TIMEOUT);
    }

    public TransportProtocolClient(String pHost, int pPort, String pProxyHost, int pProxyPort,
                                       String pProxyUserName, String pProxyPassword, String pProxyAuthType)
                             throws Exception {

        // Same setup as the direct constructor, except that HTTPClient.makeProxyConnection
        // supplies the socket, connecting through the given proxy with its host, port, credentials
        // and authentication type.
        mTransportSocket = HTTPClient.makeProxyConnection(pHost, pPort,
                                                    pProxyHost, pProxyPort, pProxyAuthType,
                                                    pProxyUserName, pProxyPassword);
        mInputStream = new BufferedInputStream(mTransportSocket.getInputStream());
        mOutputStream = new BufferedOutputStream(mTransportSocket.getOutputStream());
        mMessageProcessor = new MessageProcessor(mInputStream, mOutputStream);
        mTransportSocket.setSoTimeout(SOCKET_TIMEOUT);

    }

    /**
     * Closes all the streams and sockets related to transport protocol.
     */
    public void stopTransportProtocol() {
        // Each close has its own try, so a failure on one stream still lets the other stream and
        // the socket close; errors are only logged.
        DeliveryUtil.log(this, "Stopping Transport Protocol", 1, null);
        try {
            if (mInputStream!=null) {
                mInputStream.close();
            }
        }
        catch (Exception e) {
            DeliveryUtil.log(this, e, 4, null);
        }
        try {
            if (mOutputStream !=null) {
                mOutputStream.close();
            }
        }
        catch (Exception e) {
            DeliveryUtil.log(this, e, 4, null);
        }
        try {
            if (mTransportSocket!=null) {
                mTransportSocket.close();
            }
        }
        catch (Exception e) {
            DeliveryUtil.log(this, e, 4, null);
        }
        // Nulling the fields makes a repeated call skip every close. Any other method that uses
        // the streams after this will find them null.
        mInputStream = null;
        mOutputStream = null;
        mTransportSocket = null;
    }

    /**
     * This is the start of the transport algorithm. Reads the server's
     * identification string and sends the client's one.
     * @return the server version string
     */
    public String negotiateVersion()
        throws SshException {
            DeliveryUtil.log(
                this, "negotiateVersion() called", 1, null);
            // The identification line is read into a fixed 255-byte buffer.
            byte[] data = new byte[255];
            int c;
            int len = 0;
            // Polls every 10 ms for up to 60 seconds for the server to send anything before
            // blocking on read.
            if (!waitResponse(mInputStream, 60000, 10)) {
                throw new SshException(
                 "SFTP Server not running at " + mTransportSocket.getInetAddress().getHostName() +":"+mTransportSocket.getPort()+", response has not been received from server in 60 seconds.");

            }
            try{
                // Reads one byte at a time so nothing past the line ending is taken from the
                // buffered stream. Stops at LF, at end of stream or at 255 bytes.
                while ((c = mInputStream.read()) != -1) {
                    data[len++] = (byte) c;
                    if (c == '\n' || len >= 255) {
                        break;
                    }
                }

            }

            catch(SocketTimeoutException e){
                throw new SshException("Socket connection timeout exceeded the limit : 5 minutes."+e.getMessage());
            }
            catch(IOException e) {
                throw new SshException("SFTP Server not running at " + mTransportSocket.getInetAddress().getHostName()+":"+mTransportSocket.getPort()+e.getMessage());
            }
            // Zero bytes means the stream ended before the server sent anything.
            if (len == 0)
                    throw new SshException("SFTP Server not running at " + mTransportSocket.getInetAddress().getHostName()+":"+mTransportSocket.getPort());
        try{
            // Trims the line ending. For "SSH-2.0-X\r\n" (len 11), data[9] is CR, so the version
            // is the first 9 bytes; with a bare LF only the last byte is dropped.
            if (data[len - 2] != '\r') {
                mServerNewlineChar = data[len - 1] + "";
                mServerSSHVersion = new String(data, 0, len - 1,"ISO-8859-1");

            }
            else {
                mServerNewlineChar = data[len - 2] + "" + data[len - 1];
                mServerSSHVersion = new String(data, 0, len - 2,"ISO-8859-1");
            }

        }
        catch (IOException ioe) {
            throw new SshException(ioe);
        }

            DeliveryUtil.log(this, "Version is  :" +
                                           mServerSSHVersion + ":", 1, null);
            // Both identification strings go to the processor without line endings. The SSH
            // exchange hash covers them, so they must match the bytes actually exchanged.
            mMessageProcessor.setServerId(mServerSSHVersion);
            mMessageProcessor.setClientId("SSH-2.0-OracleCorp XML Publisher [CLIENT]");
            DeliveryUtil.log(this, "CR/LF char is :" +
                                           mServerNewlineChar + ":", 1, null);
            try {
            // The client line ends in CR LF and is flushed at once; otherwise the buffered stream
            // would hold it back before key exchange.
            mOutputStream.write("SSH-2.0-OracleCorp XML Publisher [CLIENT]\r\n".getBytes("ISO-8859-1"));
            mOutputStream.flush();
        }
        catch (IOException e1) {
            throw new SshException("Exception in sending response to SFTP Server at " + mTransportSocket.getInetAddress().getHostName()+":"+mTransportSocket.getPort());
        }

            return mServerSSHVersion;
    }
    /**
     * This method creates a SSH_MSG_KEXINIT message, converts it to a byte
     * array and sends to the server.
     * @throws SshException
     */
    public void startKeyExchange() throws SshException {
        // The exact bytes sent are kept because the SSH exchange hash covers the client's KEXINIT
        // payload.
        SshMsgKexInit kexInitMsg = new SshMsgKexInit();
        ByteArrayWriter baw = kexInitMsg.constructByteArray();
        //keep a copy of what we sent
        byte [] clientKexInit = baw.toByteArray();
        mMessageProcessor.setClientKexInit(clientKexInit);
        //We will send the constructed KEXINIT here.
        mMessageProcessor.sendMessage(baw, SSH_MSG_KEXINIT);
    }

    /**
     * This message sends the SSH Message that will be used for generation
     * of secret key
     * @throws SshException
     */
    public void sendSecret() throws SshException {

        // The public value e is stored in the processor so it is available when the server's reply
        // to this message is handled.
        BigInteger e = mMessageProcessor.generateSecret();
        mMessageProcessor.setE(e);
        SSHMessage dhInitMsg = null;
        ByteArrayWriter baw = null;
        // The negotiated algorithm is known only after the KEXINIT exchange, so startKeyExchange
        // must come first. group1 and group14 use the fixed-group init message; both
        // group-exchange variants use the group-exchange init.
        String kex = mMessageProcessor.getNegotiatedKex();
        if ("diffie-hellman-group1-sha1".equals(kex) || "diffie-hellman-group14-sha1".equals(kex)) {
            dhInitMsg = new SshMsgKexDhInit(e);
        } else if ("diffie-hellman-group-exchange-sha1".equals(kex) || "diffie-hellman-group-exchange-sha256".equals(kex)) {
            dhInitMsg = new SshMsgKexDhGexInit(e);
        }
        try {
            baw = dhInitMsg.constructByteArray();
        } catch (Exception e1) {
            throw new SshException("Exception while creating Key Exchange Secret " +e1.getMessage());
        }
        // Sent with SSH_MSG_KEXINIT, not with the message's own type constant.
        mMessageProcessor.sendMessage(baw, SSH_MSG_KEXINIT);
    }

    /**
     * This method processes the SSH Message and builds the appropriate
     * message object.
     * @param pData
     * @return
     */
    public SSHMessage processMessage(byte[] pData) throws SshException{
        // An empty packet yields null, which requestService treats as failure.
        if (pData.length == 0) {
            DeliveryUtil.log(this, "Returning as no bytes read", 4, null);
            return null;
        }

        // Packet layout as read here: a four-byte packet length, one padding-length byte, one
        // message-type byte, then the body. Each message constructor reads the body from the same
        // reader.
        ByteArrayReader bar = new ByteArrayReader(pData);
        UnsignedInteger32 payloadLength;
        try {
            payloadLength = bar.readUINT32();
        } catch (IOException e) {
            throw new SshException("Exception in reading payload length");
        }
        // The two length values are only logged; the body is not bounded by them here.
        byte paddingLength = (byte)bar.read();
        DeliveryUtil.log(this, "TP: Payload Length is " + payloadLength, 1, null);

        DeliveryUtil.log(this, "TP: Padding Length is " + paddingLength, 1, null);

        int messageType = new Integer(bar.read());
        DeliveryUtil.log(this, "TP: Type is " + messageType, 1, null);

        // Only transport-level types are recognised. Any other type, including channel messages,
        // is logged and gives null.
        if (messageType == SSH_MSG_SERVICE_ACCEPT){
            DeliveryUtil.log(this,"SSH Service Accept msg encountered", 1, null);
            return new SshMsgServiceAccept(bar);
        }else if (messageType==SSH_MSG_IGNORE)
        {
            SshMsgIgnore msg = new SshMsgIgnore(bar);
            DeliveryUtil.log(this,"SSH Ignore msg encountered: data="+msg.getData(), 1, null);
            return msg;
        }else if (messageType==SSH_MSG_DISCONNECT)
        {
            SshMsgDisconnect msg = new SshMsgDisconnect(bar);
            DeliveryUtil.log(this,"SSH Disconnect msg encountered: reason code="+msg.getReasonCode()+", description="+msg.getDescription()+", language="+msg.getLanguage(), 1, null);
            return msg;
        }else if (messageType==SSH_MSG_UNIMPLEMENTED)
        {
            SshMsgUnimplemented msg = new SshMsgUnimplemented(bar);
            DeliveryUtil.log(this,"SSH Unimplemented msg encountered: rejectedMsgNumber="+msg.getRejectedMsgNumber(), 1, null);
            return msg;
        } else if (messageType==SSH_MSG_DEBUG)
        {
            SshMsgDebug msg = new SshMsgDebug(bar);
            DeliveryUtil.log(this,"SSH Debug msg encountered: message="+msg.getMessage()+", language="+msg.getLanguage()+", alwaysDisplay="+msg.isAlwaysDisplay(), 1, null);
            return msg;
        } else
            DeliveryUtil.log(this,"Unknown message type="+messageType,5,null);
        return null;
    }


    /**
     * Builds a SSH_NEW_KEYS message and sends it to the server. This
     * message will be used for all the future data transfer
     * @throws SshException
     */
    public void sendNewKeys() throws SshException {
        SshMsgNewKeys newKeys = new SshMsgNewKeys();
        ByteArrayWriter baw;
        try {
            baw = newKeys.constructByteArray();
        } catch (Exception e) {
            throw new SshException("Exception in creating a SSH_NEW_KEYS message");
        }
        mMessageProcessor.sendMessage(baw, SSH_MSG_NEWKEYS);
    }

    /**
     * Makes a service request (for either user authentication or
     * connection layer). This request should be sent only after
     * keeping in sync with sending/receiving of SSH_NEW_KEYS.
     * @param pServiceName - Service name that needs to be requested.
     */
    public boolean requestService(String pServiceName) throws SshException{
        // The request is sent encrypted, so NEWKEYS must already have been exchanged.
        // sendEncryptedMessage also returns the first reply packet.
        SSHMessage resultMsg = null;
        SshServiceRequest req = new SshServiceRequest(pServiceName);
        ByteArrayWriter baw = null;
        try {
            baw = req.constructByteArray();
        }
        catch (Exception e) {
            throw new SshException( "Exception in creating a SSH Service Request message "+e.getMessage());
        }
        byte[] result = mMessageProcessor.sendEncryptedMessage(baw);
        try {
            DeliveryUtil.log(this, "Request Service result is " + new String(result,"ISO-8859-1"), 1, null);
        }
        catch (IOException ioe) {
            throw new SshException(ioe);
        }
        // Loops over replies. DEBUG, IGNORE and UNIMPLEMENTED are skipped by reading the next
        // packet, and an accept decides the result. Any other message, or one that cannot be
        // recognised, ends with false.
        while (result != null) {
            resultMsg = processMessage(result);
            if (resultMsg == null) {
                return false;
            }
            int messageType = resultMsg.getMessageType();
            // An accept naming a different service from the one requested counts as failure.
            if (messageType == SSH_MSG_SERVICE_ACCEPT) {
                //Here we should specifically match based on the
                // service name
                if (((SshMsgServiceAccept)resultMsg).getServiceName().equals(pServiceName))
                    return true;
                else
                    return false;
            }
            if (messageType==SSH_MSG_DEBUG||messageType==SSH_MSG_IGNORE||messageType==SSH_MSG_UNIMPLEMENTED)
            {
                //if Debug, Ignore or Unimplemented messages are returned, continue waiting for
                //the SERVICE_ACCEPT message
                result = mMessageProcessor.readEncryptedMessage(mInputStream);
            }
            else return false;
        }
        return false;
    }

    /**
     * user initiated disconnection request
     * @param pReasonCode
     * @param pDesc
     * @param pLang
     */
    public void disconnect(int pReasonCode,String pDesc,String pLang) throws Exception {
        // Packs the reason code, description and language tag into a DISCONNECT message; close
        // uses this method with the application reason and "en".
        SshMsgDisconnect disconnect = new SshMsgDisconnect(pReasonCode,pDesc,pLang);
        ByteArrayWriter baw = disconnect.constructByteArray();
        // A disconnect gets no answer, so it goes through sendEncryptedMessageWithoutReply rather
        // than sendEncryptedMessage, which would wait to read one.
        mMessageProcessor.sendEncryptedMessageWithoutReply(baw);
    }


    /**
     * This is just a way to authenticate the client. The result of client
     * authentication (true or false) is returned to the calling method.
     * @return true if the authentication was successful false otherwise.
     */
    public boolean authenticate(AuthenticationClient pAuthClient) throws SSHAuthenticationException {
        // The result comes entirely from the AuthenticationClient; this class adds no state or
        // checks.
        return pAuthClient.authenticateClient();
    }

    /**
     * Lets the handshake run on its own thread. An SshException is printed, not rethrown, so a
     * caller cannot learn of a failure from run.
     */
    public void run() {
        try {
            startTransportProtocol();
        }
        catch (SshException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed handshake order; each step relies on state the processor kept from the previous one.
     * If the server does not accept ssh-userauth, the method returns without an exception and the
     * success line is not logged.
     */
    public void startTransportProtocol() throws SshException{
        DeliveryUtil.log(this,"Server version after negotiation is " +
                                           negotiateVersion(), 1, null);
        DeliveryUtil.log(this, "Starting Key Exchange", 1, null);
        startKeyExchange();
        DeliveryUtil.log(this, "Sending Secret", 1, null);
        sendSecret();
        DeliveryUtil.log(this, "Sending new keys", 1, null);
        sendNewKeys();
        DeliveryUtil.log(this, "Requesting user-auth service", 1, null);
        if(!requestService("ssh-userauth"))
            return;
        DeliveryUtil.log(this, "UserAuth service successfully requested", 1, null);
    }

    /**
     * The channel is closed before the disconnect ends the session. The disconnect needs the
     * streams, so this must run before stopTransportProtocol, which this method does not call.
     */
    public void close(ConnectionClient pConnectionClient) throws Exception{
        if(pConnectionClient != null){
            pConnectionClient.closeChannel(mChannelID);
        }
        DeliveryUtil.log(this, "Closing ssh connection: channel id =" + mChannelID, 1, null);
        mChannelID = 0;
        disconnect(SSH_DISCONNECT_BY_APPLICATION,"Normal Termination","en");

    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    /**
     * Replaces only this class's field. The MessageProcessor keeps the stream it was built with,
     * while negotiateVersion and the reads passed mInputStream use the new one.
     */
    public void setInputStream(BufferedInputStream pInputStream) {
        mInputStream = pInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Replaces only the field that negotiateVersion writes to; messages sent through the
     * MessageProcessor still go to its original stream.
     */
    public void setOutputStream(BufferedOutputStream pOutputStream) {
        mOutputStream = pOutputStream;
    }

    /**
     * Opens a session channel, requests the sftp subsystem on it and hands the channel to a new
     * SftpClient, returning null at any refusal. localWindowSize starts at 131070 and drops by the
     * size of each received packet; windowSize tracks how much the server lets the client send.
     */
    public SftpClient startSFTPClient(ConnectionClient pConnectionClient) throws Exception {
        SSHMessage msg = null;
        byte[] res = null;
        long windowSize = 0;
        int localWindowSize = 131070;

        // Asks for a session channel with a 131070-byte window and a 65535-byte maximum packet;
        // the first reply packet is returned.
        res = pConnectionClient.openChannel("session", 0, localWindowSize, 65535);
        DeliveryUtil.log(this, "Open Channel Result is " + new String(res), 1, null);
        localWindowSize = localWindowSize - res.length;
        while (true) {
            // Skips DEBUG, IGNORE, UNIMPLEMENTED and type 80 replies until a confirmation arrives.
            // Anything else, or a reply that cannot be recognised, ends with null.
            msg = pConnectionClient.processMessage(res);
            if (msg == null)
                return null;
            int messageType = msg.getMessageType();
            if (messageType == SSH_MSG_CHANNEL_OPEN_CONFIRMATION) {
                SshMsgChannelOpenConfirmation cocfm = (SshMsgChannelOpenConfirmation)msg;
                DeliveryUtil.log(this, "Channel opened: sender channel=" + cocfm.getSenderChannel()+", recipient channel="+cocfm.getRecipientChannel()+ ", initial window size="+cocfm.getInitialWindowSize()+", max packet size ="+ cocfm.getMaxPacketSize(), 1, null);
                // The sender channel number is used in every later channel message and by close.
                this.mChannelID = cocfm.getSenderChannel().intValue();

                if (mChannelID < 0) {
                    DeliveryUtil.log(this, "startSFTPClient: failed to open sftp channel", 4, null);
                    return null;
                }
                windowSize = cocfm.getInitialWindowSize().longValue();

                // From here on, outgoing packets are limited to the server's maximum packet size.
                mMessageProcessor.getMessageSender().setRemotePacketSize(cocfm.getMaxPacketSize().intValue());
                ByteArrayWriter bar = new ByteArrayWriter();
                bar.writeBinaryString("sftp".getBytes());
                // Requests the sftp subsystem with want-reply true, passing the name as an SSH
                // binary string.
                res = pConnectionClient.sendChannelRequest(mChannelID, "subsystem", true, bar.toByteArray());
                // Waits for the subsystem answer. SUCCESS or an empty or null read ends the wait,
                // FAILURE returns null, and WINDOW_ADJUST enlarges the send window; for example,
                // an initial window of 2097152 plus an adjust of 32768 gives 2129920.
                while (true) {
                    if (res == null || res.length == 0)
                        break;
                    localWindowSize = localWindowSize - res.length;
                    msg = pConnectionClient.processMessage(res);
                    if (msg != null && msg.getMessageType() == SSH_MSG_CHANNEL_SUCCESS) {
                        DeliveryUtil.log(this,"Sftp subsystem request completed successfully.", 1, null);
                        break;
                    } else if (msg != null && msg.getMessageType() == SSH_MSG_CHANNEL_FAILURE) {
                        DeliveryUtil.log(this,"Sftp subsystem request failed.", 1, null);
                        return null;
                    } else if(msg!=null && msg.getMessageType()==SSH_MSG_CHANNEL_WINDOW_ADJUST){

                        int bytesToAdd=((SshMsgChannelWindowAdjust)msg).getBytesToAdd().intValue();
                        DeliveryUtil.log(this,"Window adjust message received. bytes to add="+bytesToAdd, 1, null);
                        windowSize+=bytesToAdd;
                    }
                    res = mMessageProcessor.readEncryptedMessage(mInputStream);

                }
                // The send window handed to the sender is 27 bytes below the tracked size; for
                // example, 2129920 becomes 2129893.
                mMessageProcessor.getMessageSender().setWindowSpace(windowSize - 27);
                // The SftpClient continues with the remaining receive window. For example, 131070
                // minus a 40-byte confirmation and a 20-byte success leaves 131010. Its
                // startFileTransfer result decides whether the client is returned.
                SftpClient sftpClient = new SftpClient(mMessageProcessor, pConnectionClient,
                                                           mChannelID, localWindowSize);
                DeliveryUtil.log(this, "*** Sending FXP_INIT Message", 1, null);
                if(sftpClient.startFileTransfer())
                    return sftpClient;
                else
                    return null;
            } else if (messageType == SSH_MSG_DEBUG || messageType == SSH_MSG_IGNORE ||
                           messageType == SSH_MSG_UNIMPLEMENTED || messageType == 80) {
                res = mMessageProcessor.readEncryptedMessage(mInputStream);
                localWindowSize = localWindowSize - res.length;
            } else {
                DeliveryUtil.log(this, "Channel Open failed", 4, null);
                return null;
            }
        }

    }

    /**
     * @return Returns the mMessageProcessor.
     */
    public MessageProcessor getMessageProcessor() {
        // Exposes the shared processor so other clients can send and read on the same encrypted
        // transport.
        return mMessageProcessor;
    }

    /**
     * @param fingerprint The host key fingerprint to set.
     */
    public void setHostKeyFingerprint(String fingerprint) {
        // The fingerprint is stored in the MessageProcessor; this class only passes it through.
        mMessageProcessor.setHostKeyFingerprint(fingerprint);
    }


    /**
     * @return Returns the host key fingerprint.
     */
    public String getHostKeyFingerprint(){
        return mMessageProcessor.getHostKeyFingerprint();
    }

    /**
     * Polls available() until it reports unread bytes or timeout milliseconds pass, sleeping
     * interval ms between polls. Any exception, such as an interrupted sleep, gives false. With
     * 60000 and 10 it checks up to about 6000 times.
     */
    private static boolean waitResponse(InputStream in, int timeout, int interval) {
        long start= System.currentTimeMillis();
        int av=0;
        try {
            while (timeout>=(int)(System.currentTimeMillis()-start)) {
                av=in.available();
                if(av>0)
                    return true;
                if(interval>0) Thread.sleep(interval);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
