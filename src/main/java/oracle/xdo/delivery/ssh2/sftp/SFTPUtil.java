/*
 * Opens an SSH session, authenticates, and runs SFTP file operations over it, with a command-line
 * GET/PUT driver in main. All connect overloads fill in defaults and funnel into the
 * twelve-argument connect. That method builds the transport (direct or through a proxy), starts
 * it, runs one of three login methods, and on success creates the connection client and the SFTP
 * client on the transport's message processor. Each file operation takes the next request id from
 * a per-instance counter and delegates to the SFTP client. When no SFTP client exists, these
 * operations do nothing and return false or null. close ends the session and stops the transport.
 */
package oracle.xdo.delivery.ssh2.sftp;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import oracle.xdo.common.log.Logger;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.connection.ConnectionClient;
import oracle.xdo.delivery.ssh2.transport.TransportProtocolClient;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKey;
import oracle.xdo.delivery.ssh2.transport.publickey.SshPrivateKeyFile;
import oracle.xdo.delivery.ssh2.userauth.HostbasedAuthenticationClient;
import oracle.xdo.delivery.ssh2.userauth.PasswordAuthenticationClient;
import oracle.xdo.delivery.ssh2.userauth.PublicKeyAuthenticationClient;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SFTPUtil {
    /**
     * Set only after authentication succeeds and the SFTP client starts, so null here means every
     * file operation below is a no-op.
     */
    private SftpClient mSftpClient;
    private TransportProtocolClient mClient;
    private ConnectionClient mConnClient;
    /**
     * Static holder used only by main.
     */
    private static SFTPUtil mInstance=null;
    /**
     * Request-id counter, post-incremented by each operation, so the first call on a new instance
     * sends id 10 and the next sends 11.
     */
    private long mReqID=10;
    /**
     * Prints the argument order that main parses.
     */
    public static void usage(){
        DeliveryUtil.log(null,"Usage:: " +
                           "\njava oracle.xdo.delivery.sftp.SFTPClient <hostname> <portnum(default=22)> <username> <password> <GET|PUT> <remote file> <local file>",1,null);
    }

    public  SFTPUtil(){
        Logger.init();
    }

    public boolean connect(String serverHost,int serverPort,
                           String userName,
                           String password)  {
        // Password login without a proxy: a null proxy host and port 0 make the full overload pick
        // a direct transport.
        return connect(serverHost,serverPort,userName,password,null,0,null,null,"none");
    }
    public boolean connect(String serverHost,int serverPort,
                           String userName,
                           String password,
                           String proxyHost,int proxyPort,
                           String proxyUserName,
                           String proxyPassword,
                           String proxyAuthType )  {
        // auth type 2: password authentication
        return  connect(serverHost,serverPort,2,userName,password,null,null,
                        proxyHost,proxyPort,proxyUserName,proxyPassword,proxyAuthType);
    }

    public boolean connect(String serverHost,int serverPort,int authType,
                           String userName,  String privateKeyFile,
                           String passphrase) {
            // Key-based login without a proxy; the "none" proxy auth type is ignored because no
            // proxy host is given.
            return connect(serverHost,serverPort,authType,userName,privateKeyFile,
                           passphrase,null,0,null,null,"none");


    }
    public boolean connect(String serverHost,int serverPort,int authType,
                           String userName,  String privateKeyFile,
                           String passphrase,
                           String proxyHost,int proxyPort,
                           String proxyUserName,
                           String proxyPassword,
                           String proxyAuthType) {
            // A null password means authPublicKey adds no password client to the chain.
            return  connect(serverHost,serverPort,authType,userName,null,privateKeyFile,
                            passphrase,proxyHost,proxyPort,proxyUserName,proxyPassword,proxyAuthType);
    }

    /**
     * Returns true only if authentication succeeds and the SFTP client starts without an
     * exception. Any exception, including an unknown authType, is logged rather than thrown. In
     * that case the transport is stopped and false is returned.
     */
    public boolean connect(String serverHost,int serverPort,int authType,
                           String userName, String password , String privateKeyFile,
                           String passphrase,
                           String proxyHost,int proxyPort,
                           String proxyUserName,
                           String proxyPassword,
                           String proxyAuthType)  {
        boolean res = false;
         try {
             // The proxy is used only when the host is non-empty and the port is positive. For
             // example, proxyHost "" or proxyPort 0 gives a direct connection, and the proxy
             // credentials are then ignored.
             if (proxyHost !=null && proxyHost.length() > 0 && proxyPort > 0) {
                 mClient = new TransportProtocolClient(serverHost,serverPort,
                                                       proxyHost,proxyPort,proxyUserName,
                                                       proxyPassword,proxyAuthType);

            } else {
                 mClient = new TransportProtocolClient(serverHost,serverPort);
            }

            // The transport must be running before any authentication client is built, since each
            // one is given its message processor.
            mClient.startTransportProtocol();
            // 1: public key, 2: password, 3: private key (host based)
            switch(authType) {
            case 1:
                res = authPublicKey(userName,privateKeyFile,passphrase,password);
                 break;
            case 2:
                res = authPassword(userName,password);
                break;
            case 3:
                res = authHostbased(userName,privateKeyFile,passphrase);
                break;
            default:
                // The exception is caught below, so callers passing for example authType 4 just
                // see false.
                throw new Exception("Incorrect auth type");
            }

            // The connection client and the SFTP client share the transport's message processor
            // and are created only after a successful login.
            if (res) {
                mConnClient = new ConnectionClient(mClient.getMessageProcessor());
                mSftpClient = mClient.startSFTPClient(mConnClient);

            }
         } catch (Exception e) {
             Logger.log(e, Logger.EXCEPTION);
         // mClient is still null here when the TransportProtocolClient constructor itself threw.
         if (mClient != null) {
             mClient.stopTransportProtocol();
         }
         // Forces false even when authentication succeeded but starting the SFTP client failed.
         res = false;
         }
         return res;
    }

    /**
     * Performs host-based authentication with the key read from privateKeyFile.
     */
    private  boolean authHostbased(String userName,String privateKeyFile,String passphrase) throws Exception {
        HostbasedAuthenticationClient hbAuthClient = new HostbasedAuthenticationClient( mClient.getMessageProcessor());
        hbAuthClient.setUserName(userName);
        hbAuthClient.setService("ssh-connection");
        // Falls back to a fixed default key path when no key file is given.
        if (privateKeyFile==null) {
            privateKeyFile="c:/keys/id_rsa.prv";
        }
        File file = new File(privateKeyFile);
        // Parsing the file and decrypting with the passphrase can throw; connect catches this and
        // reports false.
        SshPrivateKeyFile pkeyFile =  SshPrivateKeyFile.parse(file);
        SshPrivateKey key = pkeyFile.toPrivateKey(passphrase);
        hbAuthClient.setKey(key);
        return mClient.authenticate(hbAuthClient);

    }


    /**
     * Public-key login. When a password is given, a password client is chained onto the public-key
     * client, so one authenticate call carries both.
     */
    private boolean authPublicKey(String userName, String privateKeyFile,
                                  String passphrase,
                                  String password) throws Exception{
        PublicKeyAuthenticationClient publicKeyAuthClient =
                 new PublicKeyAuthenticationClient(mClient.getMessageProcessor());
        publicKeyAuthClient.setUserName(userName);
        publicKeyAuthClient.setService("ssh-connection");

         if (privateKeyFile==null) {
             privateKeyFile="c:/keys/id_rsa.prv";
         }

        File file = new File(privateKeyFile);

        SshPrivateKeyFile pkeyFile =  SshPrivateKeyFile.parse(file);
        SshPrivateKey key = pkeyFile.toPrivateKey(passphrase);
        publicKeyAuthClient.setKey(key);
        // A null password skips the chained password client; an empty string would still add one.
        if  (password!=null) {
             PasswordAuthenticationClient passwdAuthClient =
                     new PasswordAuthenticationClient(mClient.getMessageProcessor());
             passwdAuthClient.setUserName(userName);
             passwdAuthClient.setPassword(password);
             passwdAuthClient.setService("ssh-connection");
             publicKeyAuthClient.addAuthenticationClient(passwdAuthClient);
        }

        return mClient.authenticate(publicKeyAuthClient);
    }

    /**
     * Plain password login; the boolean from authenticate is returned unchanged.
     */
    private boolean authPassword(String userName, String password) throws Exception{
         PasswordAuthenticationClient passwdAuthClient =
                 new PasswordAuthenticationClient(mClient.getMessageProcessor());
         passwdAuthClient.setUserName(userName);
         passwdAuthClient.setPassword(password);
         passwdAuthClient.setService("ssh-connection");
        return mClient.authenticate(passwdAuthClient);
    }

    /**
     * Returns false without contacting the server when not connected; otherwise returns the SFTP
     * client's result.
     */
    public boolean ln(String lnPath,String realPath) throws Exception{
       boolean res =false;
       if (mSftpClient!=null) {
           UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
           res = mSftpClient.ln(requestId,lnPath,realPath);

       }
        return res;
     }

     /**
      * Returns null, not an empty list, when not connected.
      */
     public List ls(String absolutePath) throws Exception{
         List list = null;
         if (mSftpClient!=null) {
             UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
             list = mSftpClient.ls(requestId,absolutePath);

         }
         return list;
      }


    /**
     * Does nothing and throws nothing when not connected.
     */
    public void mkdir(String path,FileAttributes attrs) throws Exception {
        if (mSftpClient!=null ) {
            UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
            mSftpClient.mkdir(requestId,path,attrs);
        }
    }

    public void rmdir(String path)  throws Exception{
        if (mSftpClient!=null) {
            UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
            mSftpClient.rmdir(requestId,path);
        }


    }

    /**
     * Uploads from a local file path; the stream overload below sends the bytes read from the
     * caller's stream instead.
     */
    public void put(String remoteFile,String localFile) throws Exception {
        if (mSftpClient!=null) {
            UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
            mSftpClient.put(requestId,remoteFile,localFile);
        }
        }

        public void put(String remoteFile, InputStream in) throws Exception {
            if (mSftpClient!=null) {
                UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
                mSftpClient.put(requestId,remoteFile,in);
            }
            }


    /**
     * Downloads into a local file path; the overload below writes into the caller's stream.
     */
    public void get(String remoteFile,String localFile) throws Exception {
         if (mSftpClient!=null) {
             UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
             mSftpClient.get(requestId,remoteFile,localFile);
         }

    }
    
    public void get(String remoteFile,OutputStream out) throws Exception {
         if (mSftpClient!=null) {
           UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
           mSftpClient.get(requestId,remoteFile,out);
    }

   }

    /**
     * The flags are passed through to the SFTP client unchanged.
     */
    public void rename(String oldPath,String newPath,UnsignedInteger32 flags)  throws Exception {
    if (mSftpClient!=null) {
        UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
        mSftpClient.rename(requestId,oldPath,newPath,flags);
    }
    }


    /**
     * Returns the server-side result from the SFTP client, or false when not connected.
     */
    public boolean rm(String name) throws Exception {
        boolean res =false;
        if (mSftpClient!=null) {
            UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
            boolean  bres = mSftpClient.rm(requestId,name);
          res = bres;
        }
        return res;
    }


    public void setStat(String fileName,FileAttributes attrs) throws Exception {
    if (mSftpClient!=null) {
        UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
        mSftpClient.setStat(requestId,fileName,attrs);
    }
    }

    /**
     * Returns the raw reply message, which callers must inspect, or null when not connected.
     */
    public SSHMessage stat(String path,UnsignedInteger32 statFlags) throws Exception {
    SSHMessage msg = null;
    if (mSftpClient!=null) {
        UnsignedInteger32 requestId=new UnsignedInteger32(mReqID++);
        msg= mSftpClient.stat(requestId,path,statFlags);
    }
    return msg;

    }

    /**
     * Needs a prior connect call, because mClient is used without a null check. The transport is
     * stopped in finally, so it stops even when closing the connection client throws.
     */
    public void close() {
        try {
            mClient.close(mConnClient);
        } catch (Exception e) {
            Logger.log(e,Logger.EXCEPTION);
        } finally {
        mClient.stopTransportProtocol();
        }

    }

    /**
     * Reads a static progress value from SftpClient, shared by all instances, and returns 0 when
     * this instance has no SFTP client.
     */
    public double getProgress() {
        double result = 0;
        if (mSftpClient != null) {
            result = SftpClient.getProgess();
        }
        return result;
    }
    
    /**
     * Arguments are host, optional port, user, password, GET or PUT, remote file, local file. For
     * example, "h u p GET r l" uses port 22, while "h 2222 u p GET r l" uses 2222.
     */
    public static void main(String[] args) throws Exception{
        Date start = new Date();

        if (args.length < 6) {
        Logger.log(null,"Invalid number of arguements",Logger.ERROR);
        usage();
        return;
        }

        int currentIndex=0;

        String serverHost=args[currentIndex++];
        Integer serverPort = new Integer(22);
        // The port is read only when there are exactly seven arguments; with six it stays 22.
        if (args.length==7) {
            serverPort = new Integer(args[currentIndex++]);
        }
        String userName=args[currentIndex++];
        String password=args[currentIndex++];
        String method=args[currentIndex++];
        String remoteFile=args[currentIndex++];
        String localFile=args[currentIndex++];

        // The method name is trimmed and compared case-insensitively, so " put " is accepted.
        if (!method.trim().equalsIgnoreCase("GET") &&
                  !method.trim().equalsIgnoreCase("PUT")) {
            DeliveryUtil.log(null,"Either SFTP Get/Put method must be specified",5,null);
            usage();
            return;
        }

        try {
              mInstance = new SFTPUtil();
              mInstance.connect(serverHost,serverPort.intValue(),
                                       userName,password);
              if (method.trim().equalsIgnoreCase("GET")) {
                          mInstance.get(remoteFile,localFile);
              } else  if (method.trim().equalsIgnoreCase("PUT")) {
                           mInstance.put(remoteFile,localFile);
              }



        } finally {
            if (mInstance!=null) {
            mInstance.close();
            }
        }

        // The start and end times are logged only when the transfer did not throw.
        Date end = new Date();

        Logger.log(null,"Start date is "+start,Logger.STATEMENT);
        Logger.log(null,"End date is "+end,Logger.STATEMENT);
    }

    /**
     * Returns true only when the file parses to a non-null key file. No passphrase is needed
     * because the key is not decrypted here; parse errors are logged and reported as false.
     */
    public static boolean validatePrivateKeyFile(File file) {
        try {
            SshPrivateKeyFile ppkFile =  SshPrivateKeyFile.parse(file);
            if(ppkFile == null) {
                return false;
            }
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
        return true;
    }
}
