/*
 * Sends an input stream to an SFTP server and tests connectivity, keeping one transport,
 * connection and SFTP client in fields that are shared by a private connect() and disconnect().
 * Both submitRequest and testConnection call connect() first. connect() opens the transport,
 * directly or through a proxy, authenticates with the chosen method, opens the SFTP channel and
 * stores the server's host key fingerprint on the request. submitRequest optionally writes to a
 * temporary path, renames it into place and then sets permissions and times. disconnect() always
 * runs afterwards and clears all three fields, so calls on one handler must not interleave.
 */
package oracle.xdo.delivery.ssh2;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.sftp.SftpClient;
import oracle.xdo.delivery.ssh2.transport.TransportProtocolClient;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKeyFile;
import oracle.xdo.delivery.ssh2.userauth.HostbasedAuthenticationClient;
import oracle.xdo.delivery.ssh2.userauth.PasswordAuthenticationClient;
import oracle.xdo.delivery.ssh2.userauth.PublicKeyAuthenticationClient;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/*
  SSH client implementation for delivering files over SFTP.
*/
public class SFTPDeliveryRequestHandler implements DeliveryRequestHandler,
  SFTPPropertyDefinitions
{

  /**
   * Set by connect() and reset to null by disconnect(), so these three clients are only usable
   * between those two calls.
   */
  private TransportProtocolClient mClient = null;
  private ConnectionClient mConnectionClient = null;
  private SftpClient mSftpClient = null;

  public double getRequestStatus()
  {
    // getProgess is static, so this reads the progress of the latest transfer even before
    // connect() and after disconnect().
    return mSftpClient.getProgess();
  }

  private void connect(DeliveryRequest pRequest) throws DeliveryException
  {
    DeliveryUtil.log(this, "connect(): called", 1, pRequest.getProperties());
    //Make the status as initialized
    ((AbstractDeliveryRequest)pRequest).setStatus(15);
    
    // The port falls back to 22 when SFTP_PORT is not set.
    String serverHost = pRequest.getStringProperty(SFTP_HOST);
    int serverPort = pRequest.getIntegerProperty(SFTP_PORT, 22);
    
    String proxyHost = pRequest.getStringProperty(SFTP_PROXY_HOST);
    int proxyPort = pRequest.getIntegerProperty(SFTP_PROXY_PORT);
    
    // System proxy settings are consulted only when no explicit proxy host is given and
    // USE_SYSTEM_PROXY_SETTINGS is true.
    if (proxyHost == null && pRequest.getBooleanProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean"))
    {
      //There may be system level proxy parameters set
      String proxy = DeliveryUtil.getSystemProxySettings("ftp://" + serverHost + ":" + serverPort);
      if (proxy!=null && proxy.length()>0)
      {
        // Expects the "host:port" form, for example "gate:8080" gives host "gate" and port 8080;
        // this parsing runs outside the try, so a parse error is not wrapped in DeliveryException.
        String[] l = proxy.split(":");
        proxyHost = l[0];
        proxyPort = Integer.parseInt(l[1]);
      }
    }

    try
    {
      // A proxy is used only when it has both a host and a positive port; otherwise the connection
      // goes straight to the server.
      if (proxyHost != null && proxyPort > 0)
      {
        String proxyUserName = pRequest.getStringProperty(SFTP_PROXY_USERNAME);
        String proxyPassword = pRequest.getStringProperty(SFTP_PROXY_PASSWORD);
        String proxyAuthType = pRequest.getStringProperty(SFTP_PROXY_AUTHTYPE);
        mClient = new TransportProtocolClient(serverHost, serverPort, proxyHost, proxyPort,
                                              proxyUserName,proxyPassword,proxyAuthType);
      }
      else
        mClient = new TransportProtocolClient(serverHost, serverPort);

      // Passes the fingerprint stored on the request, which may have been written back by an
      // earlier connect() with the same request, to the transport before the handshake starts.
      mClient.setHostKeyFingerprint(pRequest.getStringProperty(SFTP_HOSTKEY_FINGERPRINT));
      mClient.startTransportProtocol();
    }
    catch (Exception se)
    {
      throw new DeliveryException(se);
    }

    // Defaults to 2 (password); any value other than 2 or 3, including 1, takes the public-key
    // branch.
    int authType = pRequest.getIntegerProperty(SFTP_AUTH_TYPE,2);

    try
    {
      boolean res = false;
      if (authType == 3) //hostbased
      {
        HostbasedAuthenticationClient hbAuthClient = new HostbasedAuthenticationClient(mClient.getMessageProcessor());
        hbAuthClient.setUserName(pRequest.getStringProperty(SFTP_USERNAME));
        hbAuthClient.setService("ssh-connection");

        String filename = pRequest.getStringProperty(SFTP_PRIVATE_KEY_FILE);
        String passphrase = pRequest.getStringProperty(SFTP_PRIVATE_KEY_PASSWORD);
        // Without SSH_PRIVATEKEY_FILE, host-based authentication reads this fixed key path.
        if (filename == null)
          filename = "c:/keys/id_rsa.prv";

        SshPrivateKeyFile file = SshPrivateKeyFile.parse(new File(filename));
        SshPrivateKey key = file.toPrivateKey(passphrase);

        hbAuthClient.setKey(key);
        res = mClient.authenticate(hbAuthClient);

      }
      else if (authType == 2)
      {
        //Password authentication; public key authentication is added
        //as well if a private key file is given

        PasswordAuthenticationClient passwdAuthClient = new PasswordAuthenticationClient(mClient.getMessageProcessor());
        passwdAuthClient.setUserName(pRequest.getStringProperty(SFTP_USERNAME));
        passwdAuthClient.setPassword(pRequest.getStringProperty(SFTP_PASSWORD));

        passwdAuthClient.setService("ssh-connection");

        String filename = pRequest.getStringProperty(SFTP_PRIVATE_KEY_FILE);
        String passphrase = pRequest.getStringProperty(SFTP_PRIVATE_KEY_PASSWORD);
        // A key file is optional here; when one is given, public-key authentication is chained
        // onto the password client.
        if (filename != null)
        {
          PublicKeyAuthenticationClient publicKeyAuthClient = new PublicKeyAuthenticationClient(mClient.getMessageProcessor());
          SshPrivateKeyFile file = SshPrivateKeyFile.parse(new File(filename));
          SshPrivateKey key = file.toPrivateKey(passphrase);
          publicKeyAuthClient.setKey(key);
          publicKeyAuthClient.setService("ssh-connection");
          passwdAuthClient.addAuthenticationClient(publicKeyAuthClient);
        }
        res = mClient.authenticate(passwdAuthClient);
      }
      else
      {
        //Use the Public Key method
        PublicKeyAuthenticationClient publicKeyAuthClient = new PublicKeyAuthenticationClient(mClient.getMessageProcessor());

        publicKeyAuthClient.setUserName(pRequest.getStringProperty(SFTP_USERNAME));
        publicKeyAuthClient.setService("ssh-connection");

        String filename = pRequest.getStringProperty(SFTP_PRIVATE_KEY_FILE);
        String passphrase = pRequest.getStringProperty(SFTP_PRIVATE_KEY_PASSWORD);
        if (filename == null)
          filename = "c:/keys/id_rsa.prv";

        SshPrivateKeyFile file = SshPrivateKeyFile.parse(new File(filename));
        SshPrivateKey key = file.toPrivateKey(passphrase);

        publicKeyAuthClient.setKey(key);

        String password = pRequest.getStringProperty(SFTP_PASSWORD);
        // When a password is also set, password authentication is chained onto the public-key
        // client.
        if (password != null)
        {
          PasswordAuthenticationClient passwdAuthClient = new PasswordAuthenticationClient(mClient.getMessageProcessor());
          passwdAuthClient.setUserName(pRequest.getStringProperty(SFTP_USERNAME));
          passwdAuthClient.setPassword(password);
          passwdAuthClient.setService("ssh-connection");
          publicKeyAuthClient.addAuthenticationClient(passwdAuthClient);
        }

        res = mClient.authenticate(publicKeyAuthClient);
      }
      // A false result is turned into an exception so that the catch below sets status 17, records
      // the stack trace and stops the transport.
      if (!res)
        throw new SshException("Exception in authenticating");

    }
    catch (Exception a)
    {
      ((AbstractDeliveryRequest)pRequest).setStatus(17);
      ((AbstractDeliveryRequest)pRequest).setStatusMessage(DeliveryUtil.getStackTrace(a));
      mClient.stopTransportProtocol();
      throw new DeliveryException(a);
    }

    // Authentication has to succeed before this point, because the channel and the SFTP subsystem
    // run over the authenticated transport.
    mConnectionClient = new ConnectionClient(mClient.getMessageProcessor());

    try
    {
      mSftpClient = mClient.startSFTPClient(mConnectionClient);
      if (mSftpClient == null)
      {
        ((AbstractDeliveryRequest)pRequest).setStatus(19);
        ((AbstractDeliveryRequest)pRequest).setStatusMessage("SFTP Client cannot be opened");
        mClient.stopTransportProtocol();
        // This exception is caught by the block below, so the final status is 12 with a
        // stack-trace message, and the transport is stopped a second time.
        throw new DeliveryException("SFTP Client cannot be opened");
      }
    }
    catch (Exception se)
    {
      ((AbstractDeliveryRequest)pRequest).setStatus(12);
      ((AbstractDeliveryRequest)pRequest).setStatusMessage(DeliveryUtil.getStackTrace(se));
      mClient.stopTransportProtocol();
      throw new DeliveryException(se);
    }

    String fingerprint = mClient.getHostKeyFingerprint();
    // Stores the fingerprint the server actually presented back on the request, so the next
    // connect() with this request sends it to the transport.
    pRequest.addProperty(SFTP_HOSTKEY_FINGERPRINT, fingerprint);
  }


  public void submitRequest(DeliveryRequest pRequest) throws DeliveryException
  {
    DeliveryUtil.log(this, "submitRequest(): called", 1, pRequest.getProperties());
    // connect() failures propagate before the try, so its own status codes stay on the request and
    // this method's finally does not run.
    connect(pRequest);

    try
    {
      String remoteDirectory = pRequest.getStringProperty(SFTP_REMOTE_DIRECTORY);
      // The same request id, 10, is reused for every SFTP call in this transfer.
      UnsignedInteger32 requestId = new UnsignedInteger32(10L);
      SSHMessage msg = mSftpClient.stat(requestId,remoteDirectory,new UnsignedInteger32(0L));
      //105 is the attributes reply; anything else means the directory is missing
      if (msg.getMessageType() != 105)
      {
        throw new DeliveryException("Remote directory " + remoteDirectory + " does not exist on the server.");
      }
      // Ensures exactly one separator, so for example "/out" and "/out/" both become "/out/"
      // before a file name is appended.
      if (!remoteDirectory.endsWith("/"))
        remoteDirectory += '/';
      String remoteFileName = pRequest.getStringProperty(SFTP_REMOTE_FILENAME);

      String temporaryFileName = pRequest.getStringProperty(SFTP_TEMPORARY_FILENAME);
      String transferFilePath = remoteDirectory;
      
      // A non-empty temporary name is used as the upload target; otherwise the final file name is.
      if (temporaryFileName!=null && temporaryFileName.length()>0)
        transferFilePath += temporaryFileName;
      else
        transferFilePath += remoteFileName;
        
      String remoteFilePath = remoteDirectory + remoteFileName;
      DeliveryUtil.log(this, "Remote filename is " + remoteFilePath, 1, null);

      // remoteFilePath already holds at least the directory plus "/", so the file name itself is
      // checked here.
      if (remoteFileName == null || remoteFileName.length() == 0)
      {
        ((AbstractDeliveryRequest)pRequest).setStatus(16);
        ((AbstractDeliveryRequest)pRequest).setStatusMessage("Remote FileName/Remote Dirname not specified.");
        // The DeliveryException thrown here is caught below, which sets status 12 in place of 16,
        // and the finally calls disconnect().
        mClient.stopTransportProtocol();
        throw new DeliveryException("Remote FileName/Remote Dirname not specified");
      }
      String method = pRequest.getStringProperty(SFTP_METHOD);
      if (method == null)
        method = "PUT";
      if (pRequest.getBooleanProperty(SFTP_ADD_PARTEXT_IN_TRANSFER,false))
      {
        // Example: directory "/out", no temporary name, file "r.pdf" and the flag true give
        // transfer path "/out/r.pdf.part" and final path "/out/r.pdf".
        transferFilePath = transferFilePath + ".part";
      }

      // The paths differ only when a temporary name or the ".part" suffix was applied; only then
      // is a rename needed.
      if (!transferFilePath.equals(remoteFilePath))
      {
        DeliveryUtil.log(this, "Temporary filename is " + transferFilePath, 1, null);
      }
      InputStream bIn = (InputStream)pRequest.getProperty("CONTENT:InputStream");
      
      // The content is uploaded to transferFilePath, which equals the final path unless a
      // temporary target was set up above.
      mSftpClient.put(requestId,transferFilePath, bIn);
      if (!transferFilePath.equals(remoteFilePath))
      {
        //If the file already exists on the remote side, remove it
        msg = mSftpClient.stat(requestId,remoteFilePath,new UnsignedInteger32(0L));
        // An existing target is removed before the rename; a failed removal is only logged and the
        // rename is still attempted.
        if (msg.getMessageType() == 105)
        {
          DeliveryUtil.log(this, "Removing existing file " + remoteFilePath, 1, null);
          if (!mSftpClient.rm(requestId,remoteFilePath))
            DeliveryUtil.log(this, "Failed to remove existing file", 1, null);
        }
        //Rename the file to the original remoteFilePath
        mSftpClient.rename(requestId,transferFilePath,remoteFilePath,new UnsignedInteger32(5L));
      }
      // Set the file permissions using setStat method
      FileAttributes attrs = new FileAttributes();
      Object permission = pRequest.getProperty(SFTP_FILE_PERMISSION);
      if (permission!=null)
      {
        // An Integer is taken as is, while a String is read as octal, so "644" becomes 420 and
        // gives rw-r--r--.
        if (permission instanceof Integer)
          attrs.setPermissions(new UnsignedInteger32(((Integer)permission).longValue()));
        else if (permission instanceof String)
          attrs.setPermissions(new UnsignedInteger32(Long.parseLong((String)permission,8)));
      }
      //Set access and modification time to the current time
      attrs.setTimes(new UnsignedInteger32(new Date().getTime()/1000),new UnsignedInteger32(new Date().getTime()/1000));

      // The attributes are applied to the final path after any rename, and the times are in
      // seconds since the epoch.
      mSftpClient.setStat(requestId,remoteFilePath,attrs);

    }
    catch (Exception se)
    {
      ((AbstractDeliveryRequest)pRequest).setStatus(12);
      ((AbstractDeliveryRequest)pRequest).setStatusMessage(DeliveryUtil.getStackTrace(se));
      throw new DeliveryException(se);
    }
    finally
    {
      // The connection is closed on success and on failure; if disconnect() throws after a
      // successful transfer, status 0 is not set.
      disconnect();
    }
    //Set the status as completed
    ((AbstractDeliveryRequest)pRequest).setStatus(0);
  }


  /**
   * Test the connection to the ftp server specified
   * in this delivery request.
   *
   * @return boolean - true if connection to server specified
   *                   in this delivery request was successful,
   *                   otherwise false.
   */
  public boolean testConnection(DeliveryRequest pRequest) throws DeliveryException
  {
    // A null request is the only case that returns false; a failed connect() throws instead.
    if (pRequest == null) return false;

    DeliveryUtil.log(this, "testConnection(): Called", 1, pRequest.getProperties());
    boolean status = false;
    try
    {
      // Only the connection and authentication are exercised here; no file is sent.
      connect(pRequest);
      status = true;
      //Set the status as completed
      ((AbstractDeliveryRequest)pRequest).setStatus(0);
    }
    finally
    {
      try
      {
        // Exceptions from disconnect() are swallowed, so they cannot replace the result or an
        // exception thrown by connect().
        disconnect();
      }
      catch (Exception e)
      {
      };
    }

    return status;
  }


  /**
   * Disconnect from the SFTP server.
   */
  private void disconnect() throws DeliveryException
  {
    DeliveryUtil.log(this, "disconnect(): Called", 1, null);
    try
    {
      if (mClient != null)
      {
        // Closes the SFTP channel and connection over the transport.
        mClient.close(mConnectionClient);
      }
    }
    catch (Exception e)
    {
      throw new DeliveryException(e);
    }
    finally
    {
      // The finally always stops the transport and nulls all three clients, even when close()
      // fails, so the handler can connect again.
      if (mClient != null)
        mClient.stopTransportProtocol();
      mSftpClient = null;
      mConnectionClient = null;
      mClient = null;
    }
  }

  public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException
  {
  }
}
