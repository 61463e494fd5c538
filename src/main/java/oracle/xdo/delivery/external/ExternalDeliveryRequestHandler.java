/*
 * Delivers a document by writing its content stream to a temporary file and running an external
 * command on that file. The handler replaces the file placeholder in the configured command with
 * the temp file's path and runs the command. It collects the command's stderr while a background
 * thread discards its stdout. The exit value then decides the request's status and message. I/O or
 * interrupt failures instead store the stack trace as the status message.
 */
package oracle.xdo.delivery.external;

import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

/**
 * <p>Executes an external command that takes the document as an argument.  The
 * document is written to a temporary file created by the handler.</p>
 */
public class ExternalDeliveryRequestHandler implements DeliveryRequestHandler, ExternalDeliveryPropertyDefinitions {

    /**
     * Token in the command property that is replaced by the temp file's absolute path before the
     * command runs.
     */
    private static final String FILE_PLACEHOLDER = "{file}";


    /**
     * Runs synchronously: the request's status and message are final once this returns, and
     * failures are reported through the status rather than thrown.
     */
    public void submitRequest(DeliveryRequest pRequest) throws DeliveryException {

        ExternalDeliveryRequest request = (ExternalDeliveryRequest)pRequest;
        DeliveryUtil.log(this, "submitRequest(): Called.", 1, request.getProperties());

        int exitValue = -1;
        java.lang.Runtime rt = null;
        java.lang.Process proc = null;
        java.io.File file = null;
        java.io.OutputStream out = null;
        java.io.InputStream in = null;

        try {
            // Without a configured temp directory, the JVM default from java.io.tmpdir is used.
            String tmpdir = request.getStringProperty("TEMP_DIR:String");
            if(tmpdir == null) {
                tmpdir = System.getProperty("java.io.tmpdir");
            }

            file = TmpFile.createTmpFile(request.getStringProperty("TEMP_FILE_PREFIX:String"),
                                         request.getStringProperty("TEMP_FILE_SUFFIX:String"),
                                         tmpdir);
            DeliveryUtil.log(this, "submitRequest(): Temp file created to store the document : " + file.getAbsolutePath(), 1, request.getProperties());

            // Copy the content into the temporary file
            out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(file));
            in = (java.io.InputStream)request.getProperty("CONTENT:InputStream");
            // Copies in 8192-byte chunks until read returns -1, so empty content produces an empty
            // file.
            byte[] buf = new byte[8192];
            int len = 0;
            while((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The file is flushed and closed before the command starts, so the command sees every
            // byte of the document.
            out.flush();
            out.close();
            out = null;

            // Execute the command

            out = new java.io.ByteArrayOutputStream();
            String command = request.getStringProperty(EXTERNAL_DELIVERY_COMMAND);
            DeliveryUtil.log(this, "submitRequest(): Original command : " + command, 1, request.getProperties());
            // Only the first placeholder is replaced; for example "lp {file} -n 2" with path
            // /tmp/a.pdf becomes "lp /tmp/a.pdf -n 2".
            command = command.substring(0, command.indexOf(FILE_PLACEHOLDER)) +
                      file.getAbsolutePath() +
                      command.substring(command.indexOf(FILE_PLACEHOLDER) +
                                        FILE_PLACEHOLDER.length());

            DeliveryUtil.log(this, "submitRequest(): Running the native command : " + command, 1, request.getProperties());
            rt = java.lang.Runtime.getRuntime();
            // Runtime.exec(String) splits the command string on whitespace into the program and
            // its arguments.
            proc = rt.exec(command);
            // Drain the command's stdout so that it never blocks on a full pipe
            final java.io.InputStream stdout = proc.getInputStream();
            // Daemon thread, so a command that keeps stdout open cannot keep the JVM alive.
            Thread drain = new Thread(() -> {
                try {
                    stdout.transferTo(java.io.OutputStream.nullOutputStream());
                } catch (java.io.IOException e) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            in = new java.io.BufferedInputStream(proc.getErrorStream());
            // Stderr is read on this thread until end of stream, and only after that does waitFor
            // collect the exit value.
            int i = 0;
            while ((i = in.read()) != -1) {
                out.write(i);
            }
            out.flush();
            exitValue = proc.waitFor();
            // ISO-8859-1 maps each byte to exactly one character, so any stderr bytes decode
            // without error.
            String stderr = ((java.io.ByteArrayOutputStream)out).toString("ISO-8859-1");

            DeliveryUtil.log(this, "submitRequest(): Done running native command. [Exit signal]=[" + exitValue + "]", 1, request.getProperties());
            DeliveryUtil.log(this, "submitRequest(): STDERR message of the native command : " + stderr, 1, request.getProperties());

            // Exit value 0 maps to status 0, and any other exit value maps to 12.
            if(exitValue == 0) {
                request.setStatus(0);
            } else {
                request.setStatus(12);
            }
            request.setStatusMessage("Exit signal : " + exitValue + "\nMessage to stderr : " + stderr);

            DeliveryUtil.log(this, "submitRequest(): Exiting...", 1, request.getProperties());

        } catch(java.io.IOException e) {
            // Reached when creating the temp file, copying the content or starting the command
            // fails.
            request.setStatus(11);
            String stack = DeliveryUtil.getStackTrace(e);
            request.setStatusMessage(stack);
            DeliveryUtil.log(this, stack, 4, request.getProperties());
        } catch(InterruptedException e) {
            request.setStatus(11);
            String stack = DeliveryUtil.getStackTrace(e);
            request.setStatusMessage(stack);
            DeliveryUtil.log(this, stack, 4, request.getProperties());
        } finally {
            // If the copy failed midway, out is still the file stream and is closed here; errors
            // from close are ignored.
            try {
                if(out != null) {
                    out.close();
                }
            } catch(Exception e) {
            } finally {
                out = null;
                in = null;
                rt = null;
                proc = null;
            }
        }
        return;
    }

    /**
     * Does nothing, because submitRequest already sets the final status.
     */
    public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException {
        return;
    }
}
