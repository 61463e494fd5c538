/*
 * Delivers a document to an FTP server and later checks that it arrived. Each public method calls
 * connect(), which builds a fresh FTPClient into mClient from the host, credentials and proxy
 * properties, and each one ends by calling disconnect(), so the client lasts only for that call.
 * submitRequest refuses non-ASCII names when the server lacks UTF-8, streams CONTENT through a
 * data connection under a temporary or ".part" name, renames the upload to the final name and
 * records status and message on the request. updateRequestStatus reconnects and asks for the
 * file's size, using the name that submitRequest saved in mRemoteFile. testConnection only logs in
 * and out.
 */
package oracle.xdo.delivery.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import oracle.xdo.common.lang.StringUtil;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

public class FTPDeliveryRequestHandler implements DeliveryRequestHandler, FTPPropertyDefinitions {

    /**
     * A single field shared by every method, so overlapping calls on one handler would replace
     * each other's client.
     */
    private FTPClient mClient;
    // The remote name as formatted on submit, which the status check looks for.
    private String mRemoteFile;

    /**
     * Constructor
     */
    public FTPDeliveryRequestHandler() {
        mClient = null;
    }


    /**
     * Sends the document via FTP.
     * @throws DeliveryException
     */
    @Override
    public void submitRequest(DeliveryRequest pRequest) throws DeliveryException {

        DeliveryUtil.log(this, "submitRequest(): Called", 1, pRequest.getProperties());
        // The cast means only FTPDeliveryRequest instances are accepted; any other type fails with
        // ClassCastException.
        FTPDeliveryRequest request = (FTPDeliveryRequest) pRequest;
        OutputStream out = null;
        InputStream in = null;
        int len = 0;
        try {
            String dir = request.getStringProperty("FTP_REMOTE_DIRECTORY:String");
            String file = request.getStringProperty("FTP_REMOTE_FILENAME:String");
            // The filename property is a pattern resolved against the current time, so it is saved
            // in mRemoteFile to let a later status check look for exactly the name written here.
            file = StringUtil.format(file, new Date());
            mRemoteFile = file;
            // Binary mode defaults to true when the property is unset, and passive mode (below)
            // defaults to false.
            Boolean prop = request.getBooleanProperty("FTP_BINARY_MODE:String", true);
            boolean binaryMode = prop.booleanValue();
            prop = request.getBooleanProperty("FTP_PASSIVE_MODE:String", false);
            boolean passiveMode = prop.booleanValue();
            DeliveryUtil.log(this, "submitRequest(): Opening connection : [" + dir + "][" + file + "][" + binaryMode + "]", 1, request.getProperties());
            // On failure connect() has already set a status message, so the else branch changes
            // only the status code.
            if (connect(pRequest) && mClient != null) {
                // UTF-8 support
                // If server side doesn't support UTF-8 and the directory or file 
                // includes non-ASCII letters, then return error
                if (!mClient.isUTF8Supported()) {
                    // The directory is checked first, so if both names are non-ASCII only the
                    // directory is reported.
                    if (!DeliveryUtil.isAscii(dir)) {
                        request.setStatus(16);
                        request.setStatusMessage("Directory name [" + dir + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
                        return;
                    } else if (!DeliveryUtil.isAscii(file)) {
                        request.setStatus(16);
                        request.setStatusMessage("File name [" + file + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
                        return;
                    }
                }
                DeliveryUtil.log(this, "submitRequest(): Sending file : [REMOTE_DIRECTORY]=[" + dir + "], [REMOTE_FILENAME]=[" + file + "]", 1, request.getProperties());

                // Example: FTP_REMOTE_FILENAME "out.pdf", no TEMPORARY_FILENAME and
                // ADD_PARTEXT_IN_TRANSFER true give xferFile "out.pdf.part". The upload goes there
                // and is then renamed to "out.pdf".
                String xferFile = request.getStringProperty("TEMPORARY_FILENAME:String");
                if (xferFile == null || xferFile.length() <= 0) {
                    xferFile = file;
                }
                prop = request.getBooleanProperty("ADD_PARTEXT_IN_TRANSFER:String", false);
                boolean isAddPartExt = prop.booleanValue();
                if (isAddPartExt) {
                    xferFile = xferFile + ".part";
                }
                out = mClient.openOutputDataConnection(dir, xferFile, binaryMode, passiveMode);
                in = (InputStream) request.getProperty("CONTENT:InputStream");
                // readWrite returns the number of bytes copied, which is used in the log and in
                // the success message.
                len = DeliveryUtil.readWrite(in, out);
                DeliveryUtil.log(this, "submitRequest(): " + len + " bytes have sent to the server.", 1, request.getProperties());
                // The data connection is closed before the rename because an FTP server completes
                // the stored file only when that connection ends.
                mClient.closeDataConnection();
                // A rename happens only when the transfer used a different name, so the final name
                // appears only after the upload is complete.
                if (!xferFile.equals(file)) {
                    mClient.renameFile(null, xferFile, file);
                }
                // disconnect runs here and again in the finally block; the second call does
                // nothing because mClient is already null.
                disconnect();
                request.setStatus(0);
                request.setStatusMessage("Sent successfully (" + len + " bytes)");
                DeliveryUtil.log(this, "submitRequest(): Exiting submitRequest()", 1, request.getProperties());
            } else {
                request.setStatus(16);
            }
        } catch (IOException e) {
            request.setStatus(11);
            request.setStatusMessage(e.getLocalizedMessage());
            DeliveryUtil.log(this, e, 4, pRequest.getProperties());
        } finally {
            // Errors while closing are swallowed, so they cannot replace the status already
            // recorded.
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
            try {
                disconnect();
                out = null;
                in = null;
            } catch (Exception e) {
            }
        }
    }


    /**
     * Tests the connection of the request to ftp
     * @param pRequest delivery request of ftp
     * @return the result of test connection
     * @throws DeliveryException
     */
    public boolean testConnection(DeliveryRequest pRequest)
      throws DeliveryException {
        // A null request returns false without logging or setting any status.
        if (pRequest == null) return false;
        DeliveryUtil.log(this, "testConnection(): Called", 1, pRequest.getProperties());
        boolean status = false;
        try {
            // The assignment keeps the login result, and status 0 is set only on success; on
            // failure connect() has already set the status and message.
            if (status = connect(pRequest)) {
                ((FTPDeliveryRequest) pRequest).setStatus(0);
            }
        } finally {
            try {
                // The connection is always dropped because the test only checks that login works.
                disconnect();
            } catch (Exception e) {
            }
        }
        return status;
    }


    /**
     * Tries to connect to server and log in
     * @param pRequest delivery request of ftp
     * @throws DeliveryException
     */
    private boolean connect(DeliveryRequest pRequest)
      throws DeliveryException {

        DeliveryUtil.log(this, "connect(): Called", 1, pRequest.getProperties());
        FTPDeliveryRequest request = (FTPDeliveryRequest) pRequest;
        OutputStream out = null;
        InputStream in = null;
        int len = 0;
        try {
            // Status 15 stays in place after a successful connect until the calling method sets
            // the final status.
            request.setStatus(15);
            // The port defaults to 21 when PORT is unset.
            Integer p = request.getIntegerProperty("PORT:Integer", 21);
            int port = p.intValue();
            String host = request.getStringProperty("HOST:String");
            String un = request.getStringProperty("USERNAME:String");
            String pw = request.getStringProperty("PASSWORD:String");
            String proxyHost = request.getStringProperty("PROXY_HOST:String");
            int proxyPort = request.getIntegerProperty("PROXY_PORT:Integer");
            // The system proxy is consulted only when no PROXY_HOST is given and
            // USE_SYSTEM_PROXY_SETTINGS is true. A reply such as "pxy:3128" splits into proxyHost
            // "pxy" and proxyPort 3128.
            if (proxyHost == null &&
                request.getBooleanProperty("USE_SYSTEM_PROXY_SETTINGS:Boolean"))
            {
              String proxy = DeliveryUtil.getSystemProxySettings("ftp://" + host + ":" + port);
              if (proxy != null && proxy.length() > 0)
              {
                String[] l = proxy.split(":");
                proxyHost = l[0];
                proxyPort = Integer.parseInt(l[1]);
              }
            }

            String proxyAuthType = request.getStringProperty("PROXY_AUTHTYPE:String");
            String proxyUserName = request.getStringProperty("PROXY_USERNAME:String");
            String proxyPassword = request.getStringProperty("PROXY_PASSWORD:String");

            // The password is logged as asterisks so it never reaches the log.
            DeliveryUtil.log(this, "connect(): Opening connection : [" + host + "][" + port + "][" + un + "][****]", 1, request.getProperties());
            mClient = new FTPClient(host, port, un, pw, proxyHost, proxyPort, proxyAuthType, proxyUserName, proxyPassword);
            // connect() reports whether login succeeded; false maps to status 16 with a
            // login-failure message.
            if (mClient.connect()) {
                return true;
            } else {
              request.setStatus(16);
              request.setStatusMessage("Login failed. Username or password was incorrect.");
              return false;
            }
        } catch (Exception e) {
          request.setStatus(11);
          request.setStatusMessage(e.getLocalizedMessage());
          DeliveryUtil.log(this, e, 4, pRequest.getProperties());
          return false;
        }
    }


    /**
     * Disconnects from server
     * @throws DeliveryException
     */
    private void disconnect()
      throws DeliveryException {

        // Properties are passed as null because disconnect has no request to hand.
        DeliveryUtil.log(this, "disconnect(): Called", 1, null);
        try {
            if (mClient != null) mClient.close();
        } finally {
            // mClient is cleared even if close throws, so the next connect starts from a clean
            // state.
            mClient = null;
        }
    }


    /**
     * Checks if the delivered document exists on the server.  Sets SUCCESS if exists.
     * @param pRequest delivery request of ftp
     * @throws DeliveryException
     */
    @Override
    public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException {

        DeliveryUtil.log(this, "updateRequestStatus(): Called", 1, pRequest.getProperties());
        // -1 marks "not found". Any exception leaves it at -1, so the status 12 set below replaces
        // the status 11 set in the catch block.
        int size = -1;
        FTPDeliveryRequest request = (FTPDeliveryRequest) pRequest;
        try {
            if (connect(pRequest) && mClient != null) {
                // UTF-8 support
                // If server side doesn't support UTF-8 and the directory or file 
                // includes non-ASCII letters, then return error
                if (!mClient.isUTF8Supported()) {
                    // The raw directory and filename properties are checked here, not the
                    // formatted name that is looked up below.
                    if (!DeliveryUtil.isAscii(pRequest.getStringProperty("FTP_REMOTE_DIRECTORY:String"))) {
                        request.setStatus(16);
                        request.setStatusMessage("Directory name [" + pRequest.getStringProperty("FTP_REMOTE_DIRECTORY:String") + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
                        return;
                    } else if (!DeliveryUtil.isAscii(pRequest.getStringProperty("FTP_REMOTE_FILENAME:String"))) {
                        request.setStatus(16);
                        request.setStatusMessage("File name [" + pRequest.getStringProperty("FTP_REMOTE_FILENAME:String") + "] includes non-ASCII letters but the server doesn't support UTF-8. ");
                        return;
                    }
                }
                // If no submit ran on this handler, the pattern is formatted again with the
                // current time. That name can differ from the one written earlier if the pattern
                // depends on the time.
                size = mClient.checkFile(pRequest.getStringProperty("FTP_REMOTE_DIRECTORY:String"),
                                         mRemoteFile != null ? mRemoteFile : StringUtil.format(pRequest.getStringProperty("FTP_REMOTE_FILENAME:String"), new Date()));
                mClient.close();
            } else {
                request.setStatus(16);
                // The finally block still runs disconnect after this early return.
                return;
            }
        } catch (Exception e) {
            request.setStatus(11);
            request.setStatusMessage(e.getLocalizedMessage());
            DeliveryUtil.log(this, e, 4, pRequest.getProperties());
        } finally {
            try {
                disconnect();
            } catch (Exception e) { }
        }
        if (size == -1) {
            // sent request failed
            request.setStatus(12);
            request.setStatusMessage("No such file found on the server. The delivery request seems failed.");
        } else {
            // sent request success
            request.setStatus(0);
            request.setStatusMessage("Sent successfully. (" + size + " bytes)");
            // The log shows the unformatted filename property, not the name that was checked.
            DeliveryUtil.log(this, "updateRequestStatus(): Delivered file found on the server. (" + pRequest.getStringProperty("FTP_REMOTE_FILENAME:String") + ": " + size + " bytes)", 1, pRequest.getProperties());
        }
        DeliveryUtil.log(this, "updateRequestStatus(): Exiting updateRequestStatus()", 1, pRequest.getProperties());
    }

}
