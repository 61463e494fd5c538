/*
 * Turns a delivery request into a MIME message and sends it over one SMTP connection.
 * submitRequest builds the session from the request settings, can mirror the protocol dialog to a
 * stream, and assembles the message. That assembly builds the body part, may embed HTML images,
 * adds any attachments and applies S/MIME; the handler then connects and sends. Caught failures
 * are mapped to a status and message on the request instead of being thrown, and finally closes
 * the transport and a file-based log. createSession and getTransport are protected, so a subclass
 * can supply its own session or transport.
 */
package oracle.xdo.delivery.smtp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import oracle.xdo.common.log.Logger;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryRequestHandler;
import oracle.xdo.delivery.DeliveryUtil;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Sends the document as an e-mail through an SMTP server. The document is the
 * body of the mail; an Attachment under SMTP_ATTACHMENT adds further parts.
 * Status: 0 sent, 10 a recipient was refused or none given, 17 login refused,
 * 11 the server could not be reached, 12 any other server error.
 */
public class SMTPDeliveryRequestHandler implements DeliveryRequestHandler, SMTPPropertyDefinitions
{
  public SMTPDeliveryRequestHandler()
  {
  }

  public void submitRequest(DeliveryRequest pRequest) throws DeliveryException
  {
    SMTPDeliveryRequest request = (SMTPDeliveryRequest) pRequest;
    DeliveryUtil.log(this, "submitRequest(): Called", 1, request.getProperties());
    // Each outcome below replaces status 15. It remains only if an exception that is not caught
    // here leaves the method, such as a DeliveryException from createMessage.
    request.setStatus(15);
    OutputStream log = null;
    Transport transport = null;
    try
    {
      Session session = createSession(request);
      log = openSessionLog(request, session);
      MimeMessage msg = createMessage(request, session);
      // getAllRecipients is null when no To, Cc or Bcc header was set, because setRecipients skips
      // blank lists. The return still runs finally but skips the exit log line.
      if (msg.getAllRecipients() == null)
      {
        request.setStatus(10);
        request.setStatusMessage("No recipient addresses.");
        return;
      }
      transport = getTransport(session);
      transport.connect();
      // saveChanges fills derived headers such as Message-ID; sendMessage does not do this itself.
      msg.saveChanges();
      // The recipient list is the union of To, Cc and Bcc, and JavaMail does not write the Bcc
      // header into the sent message.
      transport.sendMessage(msg, msg.getAllRecipients());
      request.setStatus(0);
      request.setStatusMessage("Sent successfully.");
    }
    catch (SendFailedException e)
    {
      // refused recipients; other refusals (sender, data) are server errors
      Address[] invalid = e.getInvalidAddresses();
      // This must stay ahead of the MessagingException catch, its superclass, or Java rejects it
      // as unreachable.
      setError(request, invalid != null && invalid.length > 0 ? 10 : 12, e);
    }
    catch (AuthenticationFailedException e)
    {
      // AuthenticationFailedException is also a MessagingException, so it too has to be caught
      // before the general case.
      setError(request, 17, e);
    }
    catch (MessagingException e)
    {
      // A wrapped IOException, such as a refused or timed-out connect, means the server was not
      // reached (11); any other cause is 12.
      setError(request, e.getNextException() instanceof IOException ? 11 : 12, e);
    }
    catch (IOException e)
    {
      // Thrown directly when the session log file or a certificate or key file cannot be opened,
      // or when the content cannot be read.
      setError(request, 11, e);
    }
    finally
    {
      if (transport != null)
      {
        try { transport.close(); } catch (MessagingException e) { }
      }
      // The log is closed only when SMTP_SESSION_LOG_FILE is set; a stream given only under
      // SMTP_SESSION_LOG_OUTPUTSTREAM is left open for its caller.
      if (log != null && request.getProperty(SMTP_SESSION_LOG_FILE) != null)
      {
        try { log.close(); } catch (IOException e) { }
      }
    }
    DeliveryUtil.log(this, "submitRequest(): Exiting, status=" + request.getStatus(), 1, request.getProperties());
  }

  /**
   * Shared by the catch blocks: stores the status and the exception's message, then logs the
   * exception at level 4.
   */
  private void setError(SMTPDeliveryRequest pRequest, int pStatus, Exception e)
  {
    pRequest.setStatus(pStatus);
    pRequest.setStatusMessage(e.getMessage());
    DeliveryUtil.log(this, e, 4, pRequest.getProperties());
  }

  /**
   * Does nothing, because submitRequest has already set the final status.
   */
  public void updateRequestStatus(DeliveryRequest pRequest) throws DeliveryException
  {
  }

  /**
   * Creates the mail session from the host, port, login, secure connection and
   * proxy settings of the request.
   */
  protected Session createSession(DeliveryRequest pRequest)
  {
    Properties props = new Properties();
    String secure = pRequest.getStringProperty(SMTP_SECURE_CONNECTION);
    boolean ssl = SMTP_SECURE_CONNECTION_SSL.equalsIgnoreCase(secure);
    props.put("mail.smtp.host", pRequest.getStringProperty(SMTP_HOST));
    // The port defaults to 465 for implicit SSL and to 25 otherwise, STARTTLS included; an
    // explicit SMTP_PORT overrides either.
    props.put("mail.smtp.port", String.valueOf(pRequest.getIntegerProperty(SMTP_PORT, ssl ? 465 : 25)));
    // Any other value of SMTP_SECURE_CONNECTION, or none, leaves the connection unencrypted.
    if (ssl)
    {
      // SSL wraps the socket from the first byte; checkserveridentity makes JavaMail match the
      // server certificate's name against the host.
      props.put("mail.smtp.ssl.enable", "true");
      props.put("mail.smtp.ssl.checkserveridentity", "true");
    }
    else if (SMTP_SECURE_CONNECTION_STARTTLS.equalsIgnoreCase(secure)
             || SMTP_SECURE_CONNECTION_TLS.equalsIgnoreCase(secure))
    {
      // STARTTLS is used when the server offers it; without starttls.required the session
      // continues in plain text if the server does not.
      props.put("mail.smtp.starttls.enable", "true");
      props.put("mail.smtp.ssl.checkserveridentity", "true");
    }
    else if (SMTP_SECURE_CONNECTION_STARTTLS_REQUIRED.equalsIgnoreCase(secure)
             || SMTP_SECURE_CONNECTION_TLS_REQUIRED.equalsIgnoreCase(secure))
    {
      // With starttls.required the send fails if the server cannot switch to TLS.
      props.put("mail.smtp.starttls.enable", "true");
      props.put("mail.smtp.starttls.required", "true");
      props.put("mail.smtp.ssl.checkserveridentity", "true");
    }
    if (pRequest.getBooleanProperty(SMTP_DELIVERY_STATUS_NOTIFICATION))
    {
      // Asks for delivery status reports on success, failure and delay, with only the original
      // message's headers returned.
      props.put("mail.smtp.dsn.notify", "SUCCESS,FAILURE,DELAY");
      props.put("mail.smtp.dsn.ret", "HDRS");
    }
    String proxyHost = pRequest.getStringProperty(SMTP_PROXY_HOST);
    if (proxyHost != null && proxyHost.length() > 0)
    {
      ProxySocketFactory factory = new ProxySocketFactory();
      // The proxy port defaults to 80. In SSL mode the factory goes under the SSL socket factory
      // key, the one JavaMail reads when SSL is enabled.
      factory.setHttpProxy(proxyHost, pRequest.getIntegerProperty(SMTP_PROXY_PORT, 80).intValue());
      props.put(ssl ? "mail.smtp.ssl.socketFactory" : "mail.smtp.socketFactory", factory);
    }
    if (Logger.isDebugMode())
    {
      // In debug mode JavaMail prints the whole protocol exchange.
      props.put("mail.debug", "true");
    }
    PasswordAuthenticator auth = null;
    String user = pRequest.getStringProperty(SMTP_USERNAME);
    if (user != null && user.length() > 0)
    {
      // Login is attempted only when a user name is given; an empty name sends without
      // authentication and leaves the password unused.
      props.put("mail.smtp.auth", "true");
      props.put("mail.smtp.user", user);
      auth = new PasswordAuthenticator(user, pRequest.getStringProperty(SMTP_PASSWORD));
    }
    // getInstance creates a new session each time, so one request's properties do not carry over
    // to the next.
    return Session.getInstance(props, auth);
  }

  /** Returns the transport the message is sent with. */
  protected Transport getTransport(Session pSession) throws NoSuchProviderException
  {
    // A subclass may override this to supply a different transport.
    return pSession.getTransport("smtp");
  }

  // sends the session dialog to SMTP_SESSION_LOG_OUTPUTSTREAM or SMTP_SESSION_LOG_FILE
  private OutputStream openSessionLog(DeliveryRequest pRequest, Session pSession) throws IOException
  {
    OutputStream out = (OutputStream) pRequest.getProperty(SMTP_SESSION_LOG_OUTPUTSTREAM);
    // The caller's stream takes precedence over the file. The file is opened in append mode, so
    // successive requests add to it.
    if (out == null && pRequest.getProperty(SMTP_SESSION_LOG_FILE) != null)
    {
      out = new FileOutputStream(pRequest.getStringProperty(SMTP_SESSION_LOG_FILE), true);
    }
    if (out != null)
    {
      // The PrintStream flushes on every line, so the dialog reaches the stream even if the send
      // fails partway.
      pSession.setDebugOut(new PrintStream(out, true));
      pSession.setDebug(true);
    }
    return out;
  }

  private MimeMessage createMessage(DeliveryRequest pRequest, Session pSession)
    throws MessagingException, IOException, DeliveryException
  {
    String charset = pRequest.getStringProperty(SMTP_CHARSET);
    String encoding = pRequest.getStringProperty(SMTP_ENCODING);
    MimeMessage msg = new MimeMessage(pSession);

    String from = pRequest.getStringProperty(SMTP_FROM);
    // Only the first address is used as sender: a list such as "a@x, b@y" sends from a@x.
    msg.setFrom(encodeAddresses(from, charset)[0]);
    setRecipients(msg, Message.RecipientType.TO, pRequest.getStringProperty(SMTP_TO_RECIPIENTS), charset);
    setRecipients(msg, Message.RecipientType.CC, pRequest.getStringProperty(SMTP_CC_RECIPIENTS), charset);
    setRecipients(msg, Message.RecipientType.BCC, pRequest.getStringProperty(SMTP_BCC_RECIPIENTS), charset);
    String replyTo = pRequest.getStringProperty(SMTP_REPLY_TO);
    if (replyTo != null && replyTo.trim().length() > 0)
    {
      msg.setReplyTo(encodeAddresses(replyTo, charset));
    }
    if (pRequest.getBooleanProperty(SMTP_DISPOSITION_NOTIFICATION))
    {
      // The receipt address is the From address just set, including its encoded personal name.
      msg.setHeader("Disposition-Notification-To", msg.getFrom()[0].toString());
    }
    // encodeText leaves plain ASCII unchanged and otherwise makes encoded words in the given
    // charset and encoding. fold(9, …) wraps a long subject, counting the 9 characters of
    // "Subject: " already on the line.
    msg.setHeader("Subject",
                  MimeUtility.fold(9, MimeUtility.encodeText(pRequest.getStringProperty(SMTP_SUBJECT), charset, encoding)));
    msg.setSentDate(new Date());

    MimeBodyPart content = createBodyPart(pRequest, charset, encoding);
    Attachment attachment = (Attachment) pRequest.getProperty(SMTP_ATTACHMENT);
    // Without attachments the body part is used directly. With them it becomes one part of a
    // multipart/mixed, placed before or after the attachments according to SMTP_ATTACHMENT_FIRST.
    if (attachment != null && attachment.size() > 0)
    {
      MimeMultipart multipart = new MimeMultipart();
      boolean attachmentFirst = pRequest.getBooleanProperty(SMTP_ATTACHMENT_FIRST);
      if (!attachmentFirst)
      {
        multipart.addBodyPart(content);
      }
      for (int i = 0; i < attachment.size(); i++)
      {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(attachment.getDataSource(i)));
        // Attachment names are encoded the same way as the subject, so non-ASCII names survive in
        // the header.
        part.setFileName(MimeUtility.encodeText(attachment.getName(i), charset, encoding));
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        multipart.addBodyPart(part);
      }
      if (attachmentFirst)
      {
        multipart.addBodyPart(content);
      }
      // Wrapping the multipart in a single body part lets secure and the header copy below handle
      // both shapes alike.
      content = wrap(multipart);
    }
    // Signing and encryption cover the whole content, attachments included.
    content = secure(pRequest, content);

    // The message takes the content's data handler, but the MIME headers are set on the part. The
    // three headers that describe the content are therefore copied, which carries over the
    // multipart boundary and the S/MIME parameters.
    msg.setDataHandler(content.getDataHandler());
    String[] headers = { "Content-Type", "Content-Disposition", "Content-Transfer-Encoding" };
    for (int i = 0; i < headers.length; i++)
    {
      String value = content.getHeader(headers[i], null);
      if (value != null)
      {
        msg.setHeader(headers[i], value);
      }
    }
    return msg;
  }

  private static MimeBodyPart wrap(MimeMultipart pMultipart) throws MessagingException
  {
    MimeBodyPart part = new MimeBodyPart();
    part.setContent(pMultipart);
    // Set here because createMessage reads this header before any header update would fill it; the
    // value carries the subtype and boundary.
    part.setHeader("Content-Type", pMultipart.getContentType());
    return part;
  }

  /**
   * S/MIME: signs the content with the key and certificate of SMTP_SENDER_PKCS12_FILE, then
   * encrypts it for the certificates (PEM or DER) in SMTP_RECEIVER_CERTIFICATES_FILE. Each step
   * runs only when its property is set.
   */
  private MimeBodyPart secure(DeliveryRequest pRequest, MimeBodyPart pContent) throws MessagingException, IOException
  {
    String pkcs12 = pRequest.getStringProperty(SMTP_SENDER_PKCS12_FILE);
    String receivers = pRequest.getStringProperty(SMTP_RECEIVER_CERTIFICATES_FILE);
    try
    {
      if (pkcs12 != null && pkcs12.length() > 0)
      {
        String pw = pRequest.getStringProperty(SMTP_SENDER_PKCS12_PASSWORD);
        // With no password set, the store is loaded with an empty one.
        char[] password = pw == null ? new char[0] : pw.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pkcs12))
        {
          ks.load(in, password);
        }
        String alias = null;
        // Picks the first alias that holds a private key, skipping certificate-only entries; the
        // loop stops as soon as alias is non-null.
        for (Enumeration e = ks.aliases(); e.hasMoreElements() && alias == null; )
        {
          String a = (String) e.nextElement();
          alias = ks.isKeyEntry(a) ? a : null;
        }
        if (alias == null)
        {
          throw new MessagingException("No private key in " + pkcs12);
        }
        PrivateKey key = (PrivateKey) ks.getKey(alias, password);
        Certificate[] chain = ks.getCertificateChain(alias);
        // The first certificate of the chain belongs to the signer, and the whole chain is
        // attached to the signature.
        X509Certificate cert = (X509Certificate) chain[0];
        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        // RSA keys sign with SHA-256 and RSA; keys of any other algorithm sign with SHA-256 and
        // ECDSA.
        gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
          .build("RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA", key, cert));
        gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        // The signed result is a multipart/signed, so it is wrapped back into one part before it
        // is encrypted or sent.
        pContent = wrap(gen.generate(pContent));
      }
      if (receivers != null && receivers.length() > 0)
      {
        Collection certs;
        try (InputStream in = new FileInputStream(receivers))
        {
          // generateCertificates reads every certificate in the file, and each one becomes a
          // recipient who can decrypt the message.
          certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
        }
        SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
        for (Iterator i = certs.iterator(); i.hasNext(); )
        {
          gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator((X509Certificate) i.next()));
        }
        // Encrypted with AES-256 in CBC mode, with the content key wrapped for each recipient
        // certificate. Because signing comes first, the signature sits inside the envelope.
        pContent = gen.generate(pContent, new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
      }
    }
    catch (GeneralSecurityException | OperatorCreationException | CMSException | SMIMEException e)
    {
      // The wrapped cause is never an IOException, so submitRequest records these failures with
      // status 12.
      throw new MessagingException("S/MIME: " + e.getMessage(), e);
    }
    return pContent;
  }

  // the document as the main part; text without a charset gets SMTP_CHARSET
  private MimeBodyPart createBodyPart(DeliveryRequest pRequest, String pCharset, String pEncoding)
    throws MessagingException, IOException, DeliveryException
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    InputStream in = (InputStream) pRequest.getProperty("CONTENT:InputStream");
    if (in != null)
    {
      // A missing content stream gives an empty body rather than an error.
      DeliveryUtil.readWrite(in, data);
    }
    String contentType = pRequest.getStringProperty(SMTP_CONTENT_TYPE);
    // Example: "text/plain" with SMTP_CHARSET UTF-8 becomes "text/plain; charset=UTF-8".
    // "application/pdf", or a text type that already names a charset, is left unchanged.
    if (contentType.toLowerCase().startsWith("text/") && contentType.toLowerCase().indexOf("charset") == -1)
    {
      contentType = contentType + "; charset=" + pCharset;
    }
    if (contentType.toLowerCase().startsWith("text/html"))
    {
      // embedImages returns null when no local image is found, and the HTML then goes out as a
      // plain part below; the related form skips the file name and disposition settings.
      MimeBodyPart related = embedImages(pRequest, data.toByteArray(), contentType);
      if (related != null)
      {
        return related;
      }
    }
    MimeBodyPart part = new MimeBodyPart();
    part.setDataHandler(new DataHandler(new StreamDataSource(data.toByteArray(), contentType)));
    // Set explicitly so the charset parameter ends up in the header that createMessage copies.
    part.setHeader("Content-Type", contentType);
    String fileName = pRequest.getStringProperty(SMTP_CONTENT_FILENAME);
    if (fileName != null && fileName.length() > 0)
    {
      part.setFileName(MimeUtility.encodeText(fileName, pCharset, pEncoding));
    }
    String disposition = pRequest.getStringProperty(SMTP_CONTENT_DISPOSITION);
    if (disposition != null && disposition.length() > 0)
    {
      part.setDisposition(disposition);
    }
    return part;
  }

  /**
   * Group 1 runs through the opening quote, group 2 is the src value and group 3 is the closing
   * quote, so a replacement can swap only the value. Example: <img alt="x" SRC='logo.png'> gives
   * logo.png as group 2. Unquoted src values are not matched.
   */
  private static final Pattern IMG_SRC =
    Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"'])([^\"']+)([\"'])", Pattern.CASE_INSENSITIVE);

  /**
   * Puts the local images an HTML body refers to into the mail: each img src that names a
   * file (through SMTP_DIRECTORY_MAPPINGS, a table of src prefix to local folder, or relative
   * to SMTP_CURRENT_DIRECTORY) becomes a related part and the src its cid: reference.
   * Returns the multipart/related part, or null when no image was found.
   */
  private MimeBodyPart embedImages(DeliveryRequest pRequest, byte[] pHtml, String pContentType)
    throws MessagingException, IOException
  {
    String charset = new ContentType(pContentType).getParameter("charset");
    // The HTML is decoded with the charset from the content type, which createBodyPart adds to
    // text types that lack one.
    String html = new String(pHtml, MimeUtility.javaCharset(charset));
    Hashtable mappings = (Hashtable) pRequest.getProperty(SMTP_DIRECTORY_MAPPINGS);
    String current = pRequest.getStringProperty(SMTP_CURRENT_DIRECTORY);
    MimeMultipart related = new MimeMultipart("related");
    Hashtable ids = new Hashtable();
    StringBuffer out = new StringBuffer();
    Matcher m = IMG_SRC.matcher(html);
    while (m.find())
    {
      String src = m.group(2);
      File file = resolveImage(src, mappings, current);
      String id = null;
      if (file != null)
      {
        // ids maps each file to its content id, so an image referenced twice is attached once and
        // both tags point to the same cid.
        id = (String) ids.get(file);
        if (id == null)
        {
          // Example: the second distinct image gets "img2.<current millis>@delivery". The counter
          // keeps ids distinct within one mail, and the time part varies them from one mail to the
          // next.
          id = "img" + (ids.size() + 1) + "." + System.currentTimeMillis() + "@delivery";
          ids.put(file, id);
          MimeBodyPart img = new MimeBodyPart();
          img.setDataHandler(new DataHandler(new FileDataSource(file)));
          img.setContentID("<" + id + ">");
          img.setDisposition(MimeBodyPart.INLINE);
          img.setFileName(file.getName());
          related.addBodyPart(img);
        }
      }
      // Sources that resolve to no file keep their value; quoteReplacement keeps $ and backslashes
      // in paths from being read as group references.
      m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + (id != null ? "cid:" + id : src) + m.group(3)));
    }
    // When nothing was embedded, the partly built text is discarded and the original HTML stays in
    // use.
    if (ids.isEmpty())
    {
      return null;
    }
    m.appendTail(out);
    MimeBodyPart body = new MimeBodyPart();
    // With the html subtype, setText gives the body a text/html type in the same charset.
    body.setText(out.toString(), charset, "html");
    // The HTML is inserted first, making it the root part that refers to the images.
    related.addBodyPart(body, 0);
    MimeBodyPart part = new MimeBodyPart();
    part.setContent(related);
    part.setHeader("Content-Type", related.getContentType());
    return part;
  }

  // the local file an img src names, or null
  private static File resolveImage(String pSrc, Hashtable pMappings, String pCurrentDir)
  {
    String lower = pSrc.toLowerCase();
    // cid: and data: sources already carry or name their data, so they are left alone.
    if (lower.startsWith("cid:") || lower.startsWith("data:"))
    {
      return null;
    }
    String path = null;
    if (pMappings != null)
    {
      // Prefixes are tried in Hashtable order, which is unspecified, so when two prefixes match
      // either may win. Example: prefix "/images/" mapped to "/srv/web" turns "/images/a.png" into
      // /srv/web/a.png.
      for (Enumeration e = pMappings.keys(); e.hasMoreElements(); )
      {
        String prefix = (String) e.nextElement();
        if (pSrc.startsWith(prefix))
        {
          path = new File((String) pMappings.get(prefix), pSrc.substring(prefix.length())).getPath();
          break;
        }
      }
    }
    if (path == null)
    {
      if (lower.startsWith("file:"))
      {
        // Only the five characters of "file:" are cut, so "file:/tmp/a.png" becomes /tmp/a.png;
        // other sources with a scheme are not fetched.
        path = pSrc.substring(5);
      }
      else if (lower.indexOf("://") != -1)
      {
        return null;
      }
      else
      {
        // A relative path resolves against SMTP_CURRENT_DIRECTORY when it is set, otherwise
        // against the process's working directory.
        path = new File(pSrc).isAbsolute() || pCurrentDir == null ? pSrc : new File(pCurrentDir, pSrc).getPath();
      }
    }
    File f = new File(path);
    // Only existing regular files are embedded; for anything else the src stays as written.
    return f.isFile() ? f : null;
  }

  private static void setRecipients(MimeMessage pMsg, Message.RecipientType pType, String pList,
                                    String pCharset)
    throws MessagingException, IOException
  {
    // A blank or missing list adds no header, which lets submitRequest detect a message with no
    // recipients at all.
    if (pList != null && pList.trim().length() > 0)
    {
      pMsg.setRecipients(pType, encodeAddresses(pList, pCharset));
    }
  }

  // parses a comma separated address list and encodes the personal names
  private static Address[] encodeAddresses(String pList, String pCharset)
    throws MessagingException, IOException
  {
    // Non-strict parsing accepts addresses that do not fully follow the RFC 822 syntax.
    InternetAddress[] addrs = InternetAddress.parse(pList, false);
    for (int i = 0; i < addrs.length; i++)
    {
      if (addrs[i].getPersonal() != null)
      {
        // Rebuilding the address with the charset encodes a non-ASCII personal name; an address
        // without a name is kept as parsed.
        addrs[i] = new InternetAddress(addrs[i].getAddress(),
                                       addrs[i].getPersonal(), pCharset);
      }
    }
    return addrs;
  }
}
