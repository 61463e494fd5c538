/*
 * Tests the AS2 channel and AS2Client against an in-process HttpServer on 127.0.0.1. Its handler,
 * receive, undoes each layer the sender applied and records what it found in instance fields, and
 * the tests assert on those fields. RSA keys and self-signed certificates for a sender, a receiver
 * and an unrelated party are made once per class. The sender key is stored in a PKCS#12 file and
 * the certificates in PEM files, because the request properties take file paths. Each test gets a
 * fresh server on a free port. The receipt goes back in the HTTP response, or is kept in fields
 * when it is to arrive later by mail.
 */
package oracle.xdo.delivery.as2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import oracle.xdo.delivery.AbstractDeliveryRequest;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;
import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AS2 deliveries to a receiver on 127.0.0.1 that unpacks the message (decrypts, checks the
 * sender's signature, expands) and answers with a receipt signed by the receiver key, its MIC
 * computed as RFC 4130 section 7.3.1 says.
 */
public class AS2DeliveryTest
{
  /**
   * Shared by the whole class: it holds the key and certificate files, and it is the TEMP_DIR of
   * every request, which plainMessageWithSignedReceipt inspects for leftover .msg files.
   */
  @ClassRule
  public static TemporaryFolder sFolder = new TemporaryFolder();

  /**
   * Key material made once in makeKeys; receive uses the receiver key to decrypt and sign
   * receipts, and the sender certificate to verify signatures.
   */
  private static KeyPair sSenderKey;
  private static X509Certificate sSenderCert;
  private static KeyPair sReceiverKey;
  private static X509Certificate sReceiverCert;
  private static File sSenderP12;
  private static File sReceiverPem;
  private static File sOtherPem;

  /**
   * Written by receive on the server's thread and read by the test after submit or the client call
   * has returned with the response.
   */
  private HttpServer mServer;
  private byte[] mReceived;
  private boolean mSenderSignatureOk;
  private String mReceivedFrom;
  /**
   * The signed receipt bytes and their unfolded Content-Type, kept when the sender asks for an
   * asynchronous receipt, so the mail test can write them into the mailbox.
   */
  private byte[] mLaterReceipt;
  private String mLaterReceiptType;

  /**
   * Builds a self-signed certificate, with issuer equal to subject, signed with the pair's own
   * key. The serial is the current time in milliseconds. It is valid from one minute in the past
   * to 86,400,000 ms (24 hours) ahead, so it is already valid when it is checked.
   */
  private static X509Certificate certificate(KeyPair pKey, String pName) throws Exception
  {
    X500Name name = new X500Name("CN=" + pName);
    Date now = new Date();
    return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
      name, BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L),
      name, pKey.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pKey.getPrivate())));
  }

  /**
   * Writes the DER encoding as PEM; the MIME Base64 encoder breaks the text into lines of 76
   * characters.
   */
  private static File pem(X509Certificate pCert, String pName) throws Exception
  {
    File file = sFolder.newFile(pName);
    try (OutputStream out = new FileOutputStream(file))
    {
      out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(pCert.getEncoded())
                 + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
    }
    return file;
  }

  /**
   * Makes three 2048-bit RSA pairs. Only the certificate of the third pair is kept, as other.pem,
   * for the tests that expect a mismatch. The sender key and certificate go into sender.p12 under
   * the alias sender, and the entry and the store share the password p12pass.
   */
  @BeforeClass
  public static void makeKeys() throws Exception
  {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    sSenderKey = gen.generateKeyPair();
    sSenderCert = certificate(sSenderKey, "sender");
    sReceiverKey = gen.generateKeyPair();
    sReceiverCert = certificate(sReceiverKey, "receiver");
    KeyPair other = gen.generateKeyPair();
    sOtherPem = pem(certificate(other, "other"), "other.pem");
    sReceiverPem = pem(sReceiverCert, "receiver.pem");
    KeyStore p12 = KeyStore.getInstance("PKCS12");
    // A KeyStore must be loaded before entries can be added; null, null creates an empty store.
    p12.load(null, null);
    p12.setKeyEntry("sender", sSenderKey.getPrivate(), "p12pass".toCharArray(), new Certificate[] { sSenderCert });
    sSenderP12 = sFolder.newFile("sender.p12");
    try (OutputStream out = new FileOutputStream(sSenderP12))
    {
      p12.store(out, "p12pass".toCharArray());
    }
  }

  @Before
  public void startReceiver() throws Exception
  {
    // Port 0 takes a free port, which request() reads back. The /as2/ context matches /as2/in,
    // while other paths such as /missing/in get the server's 404.
    mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    mServer.createContext("/as2/", this::receive);
    mServer.start();
  }

  @After
  public void stopReceiver()
  {
    mServer.stop(0);
  }

  /**
   * Unpacks the message and answers with a signed receipt when one is asked for.
   */
  private void receive(HttpExchange pExchange) throws java.io.IOException
  {
    try
    {
      byte[] body = MDNParse.readAll(pExchange.getRequestBody());
      // The raw header is recorded, so a test can check how the AS2_FROM value, which contains a
      // space, was quoted.
      mReceivedFrom = pExchange.getRequestHeaders().getFirst("AS2-From");
      // The HTTP body has no MIME headers of its own, so the Content-Type header from the request
      // is added to turn it into a parseable part.
      InternetHeaders headers = new InternetHeaders();
      headers.setHeader("Content-Type", pExchange.getRequestHeaders().getFirst("Content-Type"));
      MimeBodyPart entity = new MimeBodyPart(headers, body);
      // The MIC content starts as the raw body, which is what the MIC covers when the message is
      // neither encrypted nor signed; each layer below replaces it.
      byte[] micContent = body;
      String disposition = "processed";
      boolean unpacked = false;
      try
      {
        // Decrypts for the recipient entry of the receiver certificate. When the message was
        // encrypted for another certificate, no entry matches, the chain throws, and the catch
        // below sets the decryption-failed disposition. The decrypted bytes carry their own
        // headers and become the MIC content.
        if (entity.isMimeType("application/pkcs7-mime") && entity.getContentType().indexOf("enveloped-data") >= 0)
        {
          micContent = new SMIMEEnveloped(entity).getRecipientInfos().get(new JceKeyTransRecipientId(sReceiverCert))
            .getContent(new JceKeyTransEnvelopedRecipient(sReceiverKey.getPrivate()));
          entity = new MimeBodyPart(new ByteArrayInputStream(micContent));
          unpacked = true;
        }
        // For a signed message, the MIC is computed over the first body part as written, with its
        // headers, per RFC 4130 section 7.3.1. The signature of the first signer is checked
        // against the sender certificate, and the signed content becomes the entity for the next
        // step.
        if (entity.isMimeType("multipart/signed"))
        {
          MimeMultipart parts = (MimeMultipart) entity.getContent();
          ByteArrayOutputStream first = new ByteArrayOutputStream();
          parts.getBodyPart(0).writeTo(first);
          micContent = first.toByteArray();
          SMIMESigned smime = new SMIMESigned(parts);
          SignerInformation signer = smime.getSignerInfos().getSigners().iterator().next();
          mSenderSignatureOk = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(sSenderCert));
          entity = smime.getContent();
          unpacked = true;
        }
        // Tested by Content-Type alone, because compressed data can sit inside the decrypted or
        // signed layer.
        if (entity.getContentType().indexOf("compressed-data") >= 0)
        {
          entity = new MimeBodyPart(new ByteArrayInputStream(
            new SMIMECompressed(entity).getContent(new ZlibExpanderProvider())));
          unpacked = true;
        }
        // A plain message is recorded as the raw body; a message with any layer removed is
        // recorded as the innermost content.
        mReceived = unpacked ? MDNParse.readAll(entity.getInputStream()) : body;
      }
      catch (Exception e)
      {
        disposition = "processed/error: decryption-failed";
      }
      // Without Disposition-Notification-To no receipt was asked for, so the handler replies with
      // an empty 200.
      if (pExchange.getRequestHeaders().getFirst("Disposition-Notification-To") == null)
      {
        pExchange.sendResponseHeaders(200, -1);
        return;
      }
      // A Base64 SHA-1 digest of the last MIC content, reported with the sha1 algorithm name in
      // Received-Content-MIC.
      String mic = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(micContent));
      // Builds the disposition report from a human-readable text part and a machine-readable
      // notification carrying the original Message-ID and the disposition.
      MimeMultipart report = new MimeMultipart("report; report-type=disposition-notification");
      MimeBodyPart text = new MimeBodyPart();
      text.setText("The message was received.");
      report.addBodyPart(text);
      MimeBodyPart notification = new MimeBodyPart();
      notification.setContent(("Reporting-UA: test receiver\r\nFinal-Recipient: rfc822; "
        + pExchange.getRequestHeaders().getFirst("AS2-To") + "\r\nOriginal-Message-ID: "
        + pExchange.getRequestHeaders().getFirst("Message-ID") + "\r\nDisposition: automatic-action/"
        + "MDN-sent-automatically; " + disposition + "\r\nReceived-Content-MIC: " + mic + ", sha1\r\n")
        .getBytes(StandardCharsets.US_ASCII), "message/disposition-notification");
      notification.setHeader("Content-Type", "message/disposition-notification");
      report.addBodyPart(notification);
      MimeBodyPart reportPart = new MimeBodyPart();
      reportPart.setContent(report);
      reportPart.setHeader("Content-Type", report.getContentType());
      // Signs the report with SHA1withRSA using the receiver key and embeds the receiver
      // certificate, so a client given no receiver certificate can still verify the receipt with
      // the one it carries.
      SMIMESignedGenerator gen = new SMIMESignedGenerator();
      gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
        .build("SHA1withRSA", sReceiverKey.getPrivate(), sReceiverCert));
      gen.addCertificates(new JcaCertStore(Collections.singletonList(sReceiverCert)));
      MimeMultipart mdn = gen.generate(reportPart);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      mdn.writeTo(out);
      // A Receipt-Delivery-Option header means the receipt should come later: it is stored for the
      // mail test and only an empty 200 is returned now.
      if (pExchange.getRequestHeaders().getFirst("Receipt-Delivery-Option") != null)
      {
        // asynchronous: the receipt is mailed later
        mLaterReceipt = out.toByteArray();
        mLaterReceiptType = MimeUtility.unfold(mdn.getContentType());
        pExchange.sendResponseHeaders(200, -1);
        return;
      }
      // The generated Content-Type can be folded over several lines, and an HTTP header value must
      // be a single line.
      pExchange.getResponseHeaders().set("Content-Type", MimeUtility.unfold(mdn.getContentType()));
      pExchange.sendResponseHeaders(200, out.size());
      pExchange.getResponseBody().write(out.toByteArray());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any other failure reaches the sender as HTTP 500.
      pExchange.sendResponseHeaders(500, -1);
    }
    finally
    {
      // Closing in finally ends the exchange on every path, including the early returns above.
      pExchange.close();
    }
  }

  /**
   * The URL path is built from the remote directory and the file name in; "as2" and "/as2/" both
   * reach the receiver, and "missing" reaches no context. Every request asks for a signed receipt
   * and carries the receiver certificate and the sender PKCS#12 file.
   */
  private DeliveryRequest request(String pDirectory) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_AS2);
    req.addProperty("HOST:String", "127.0.0.1");
    req.addProperty("PORT:Integer", String.valueOf(mServer.getAddress().getPort()));
    req.addProperty("AS2_FROM:String", "Sender Co");
    req.addProperty("AS2_TO:String", "receiver");
    req.addProperty("AS2_SUBJECT:String", "invoice");
    req.addProperty("AS2_CONTENT_TYPE:String", "application/EDIFACT");
    req.addProperty("AS2_HTTP_REMOTE_DIRECTORY:String", pDirectory);
    req.addProperty("AS2_HTTP_REMOTE_FILENAME:String", "in");
    req.addProperty("AS2_REQUIRE_RECEIPT:Boolean", "true");
    req.addProperty("AS2_RECEIVER_CERTIFICATES_FILE:String", sReceiverPem.getPath());
    req.addProperty("AS2_SENDER_PKCS12_FILE:String", sSenderP12.getPath());
    req.addProperty("AS2_SENDER_PKCS12_PASSWORD:String", "p12pass");
    req.addProperty("TEMP_DIR:String", sFolder.getRoot().getPath());
    return req;
  }

  private static final String EDI = "UNA:+.? 'UNB+UNOC:3+SENDER+RECEIVER+260101:1200+1'UNZ+1+1'";

  @Test
  public void plainMessageWithSignedReceipt() throws Exception
  {
    DeliveryRequest req = request("as2");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    assertEquals(EDI, new String(mReceived, StandardCharsets.US_ASCII));
    assertEquals("\"Sender Co\"", mReceivedFrom);
    // After a synchronous delivery, no .msg file is left behind in TEMP_DIR.
    assertEquals(0, sFolder.getRoot().listFiles((d, n) -> n.endsWith(".msg")).length);
  }

  @Test
  public void compressedSignedEncryptedMessage() throws Exception
  {
    DeliveryRequest req = request("/as2/");
    req.addProperty("AS2_MESSAGE_COMPRESSION:Boolean", "true");
    req.addProperty("AS2_MESSAGE_SIGNATURE:Boolean", "true");
    req.addProperty("AS2_MESSAGE_ENCRYPTION:Boolean", "true");
    req.addProperty("AS2_AUTH_TYPE:Integer", "3");
    req.addProperty("AS2_ENC_ALGO:Integer", "1");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    // Compressed, signed and encrypted at once: the receiver removes the envelope, then the
    // signature, then the compression, and gets the original bytes back.
    assertArrayEquals(EDI.getBytes(StandardCharsets.US_ASCII), mReceived);
    assertTrue(mSenderSignatureOk);
    // the MIC kept on sending is the one the receiver computes over the signed part
    assertEquals(req.getStatusMessage(), 0, req.getStatus());

    // encrypted, not signed: the MIC covers the decrypted entity
    req = request("as2");
    req.addProperty("AS2_AUTH_TYPE:Integer", "2");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertEquals(EDI, new String(mReceived, StandardCharsets.US_ASCII));
    assertEquals(req.getStatusMessage(), 0, req.getStatus());

    // the flags alone, without an auth type, sign and encrypt the message
    mSenderSignatureOk = false;
    req = request("as2");
    req.addProperty("AS2_MESSAGE_SIGNATURE:Boolean", "true");
    req.addProperty("AS2_MESSAGE_ENCRYPTION:Boolean", "true");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertTrue(mSenderSignatureOk);
    assertEquals(EDI, new String(mReceived, StandardCharsets.US_ASCII));
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
  }

  @Test
  public void clientSignsAndEncryptsWithKeysOfItsProperties() throws Exception
  {
    java.util.Hashtable<String, String> props = new java.util.Hashtable<String, String>();
    props.put("AS2_SENDER_PKCS12_FILE:String", sSenderP12.getPath());
    props.put("AS2_SENDER_PKCS12_PASSWORD:String", "p12pass");
    props.put("AS2_RECEIVER_CERTIFICATES_FILE:String", sReceiverPem.getPath());
    String url = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/as2/in";
    byte[] edi = EDI.getBytes(StandardCharsets.US_ASCII);
    // The client takes the key files from the property table passed to its constructor rather than
    // from a request; a verified MIC means the client's own digest matches the one receive
    // computed over the layer it unwrapped.
    AS2Response res = new AS2Client(props).sendSignedAndEncryptedFile(url, null, -1, "Sender Co", "receiver",
      "invoice", "application/EDIFACT", edi, null, 1, 3, false, null, "mdn@sender.example", null, 1);
    assertTrue(mSenderSignatureOk);
    assertArrayEquals(edi, mReceived);
    assertEquals("processed", res.getParsedMDN().getStatus());
    assertTrue(res.isMICVerified() && res.isSignatureVerified());

    mSenderSignatureOk = false;
    res = new AS2Client(props).sendSignedFile(url, null, -1, "Sender Co", "receiver", "invoice",
      "application/EDIFACT", edi, null, 1, 1, false, null, "mdn@sender.example", null);
    assertTrue(mSenderSignatureOk);
    assertTrue(res.isMICVerified() && res.isSignatureVerified());
  }

  @Test
  public void clientConnectsDirectlyWithoutProxy() throws Exception
  {
    AS2Response res = new AS2Client().sendSimple("http://127.0.0.1:" + mServer.getAddress().getPort() + "/as2/in",
      null, -1, "Sender Co", "receiver", "invoice", "application/EDIFACT", EDI.getBytes(StandardCharsets.US_ASCII),
      null, 1, 0, false, null, "mdn@sender.example", null);
    assertEquals(EDI, new String(mReceived, StandardCharsets.US_ASCII));
    assertEquals("processed", res.getParsedMDN().getStatus());
    assertTrue(res.isMICVerified());
  }

  @Test
  public void requestsOnTwoThreadsKeepTheirOwnProperties() throws Exception
  {
    DeliveryRequest mine = request("as2");
    DeliveryRequest other = request("as2");
    other.addProperty("AS2_TO:String", "other receiver");
    // Each thread asks for the instance with its own request. The other thread's request, with a
    // different AS2_TO, leaves this thread's instance untouched, and getInstance(null) on this
    // thread returns values from mine.
    GlobalProperties props = GlobalProperties.getInstance((AbstractDeliveryRequest) mine);
    Thread t = new Thread(() -> GlobalProperties.getInstance((AbstractDeliveryRequest) other));
    t.start();
    t.join();
    assertEquals("receiver", props.getProperty("AS2_TO:String"));
    assertEquals("receiver", GlobalProperties.getInstance(null).getProperty("AS2_TO:String"));
  }

  @Test
  public void failuresMapToStatus() throws Exception
  {
    // no receiver behind the path
    DeliveryRequest req = request("missing");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertEquals(16, req.getStatus());

    // receipt signed by a key other than the expected receiver's
    req = request("as2");
    // The receipt is signed by the receiver key, so checking it against the other certificate
    // fails and gives status 1.
    req.addProperty("AS2_RECEIVER_CERTIFICATES_FILE:String", sOtherPem.getPath());
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertEquals(1, req.getStatus());

    // encrypted for another certificate: the receiver cannot decrypt and says so
    req = request("as2");
    req.addProperty("AS2_RECEIVER_CERTIFICATES_FILE:String", sOtherPem.getPath());
    req.addProperty("AS2_AUTH_TYPE:Integer", "2");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertEquals(12, req.getStatus());
    assertTrue(req.getStatusMessage(), req.getStatusMessage().indexOf("failed in the server side") >= 0);

    // no receipt asked for
    req = request("as2");
    req.addProperty("AS2_REQUIRE_RECEIPT:Boolean", "false");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    assertTrue(req.getStatusMessage(), req.getStatusMessage().indexOf("No receipt") >= 0);

    // nothing listens on the port: the failure reaches the caller
    int closed;
    // Opens a free port and closes it right away, which leaves a port with nothing listening on
    // it.
    try (ServerSocket s = new ServerSocket(0))
    {
      closed = s.getLocalPort();
    }
    req = request("as2");
    req.addProperty("PORT:Integer", String.valueOf(closed));
    req.setDocument(EDI, "US-ASCII");
    // Unlike the failures above, a refused connection is thrown as a DeliveryException, with the
    // status still set to 19.
    try
    {
      req.submit();
      fail("an unreachable receiver was not reported");
    }
    catch (DeliveryException e)
    {
      assertEquals(19, req.getStatus());
    }
  }

  /**
   * A one-connection HTTP proxy for CONNECT: answers 200 and relays bytes both ways.
   */
  private static int connectProxy(ServerSocket pServer)
  {
    new Thread(() -> {
      try (Socket client = pServer.accept())
      {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n") && !head.toString().endsWith("\n\n"))
        {
          head.append((char) in.read());
        }
        String target = head.toString().split(" ")[1];
        try (Socket server = new Socket("127.0.0.1", Integer.parseInt(target.substring(target.indexOf(':') + 1))))
        {
          client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          Thread up = new Thread(() -> relay(in, server));
          up.start();
          relay(server.getInputStream(), client);
          up.join();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }).start();
    return pServer.getLocalPort();
  }

  /**
   * Copies bytes until end of stream, then shuts down the output side, so the far end sees the end
   * of data while the opposite direction can keep running; any exception just ends the copy.
   */
  private static void relay(InputStream pIn, Socket pOut)
  {
    try
    {
      byte[] buf = new byte[8192];
      int n;
      while ((n = pIn.read(buf)) > 0)
      {
        pOut.getOutputStream().write(buf, 0, n);
      }
      pOut.shutdownOutput();
    }
    catch (Exception e)
    {
      // the other side closed
    }
  }

  @Test
  public void clientSendsThroughProxy() throws Exception
  {
    try (ServerSocket proxy = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
    {
      AS2Response res = new AS2Client().sendSimple(
        "http://127.0.0.1:" + mServer.getAddress().getPort() + "/as2/in", "127.0.0.1", connectProxy(proxy),
        "Sender Co", "receiver", "invoice", "application/EDIFACT", EDI.getBytes(StandardCharsets.US_ASCII), null,
        1, 0, false, null, "mdn@sender.example", "signed-receipt-protocol=optional,pkcs7-signature; "
        + "signed-receipt-micalg=optional,sha1,md5");
      // 200 is the status from the receiver behind the tunnel; the CONNECT reply is consumed by
      // the client.
      assertEquals(200, res.getStatusCode());
      assertEquals(EDI, new String(mReceived, StandardCharsets.US_ASCII));
      assertEquals("processed", res.getParsedMDN().getStatus());
      assertTrue(res.isMICVerified());
      // no receiver certificate given: checked with the certificate the receipt carries
      assertTrue(res.isSignatureVerified());
    }
  }

  @Test
  public void asynchronousReceiptByMail() throws Exception
  {
    // TestServers.assume is given the port of the mail server that the asynchronous receipt is
    // read from below.
    TestServers.assume(1143);
    DeliveryRequest req = request("as2");
    req.addProperty("AS2_ASYNC_ADDRESS:String", "mailto:xdomail@localhost");
    req.addProperty("AS2_ASYNC_EMAIL_SERVER_HOST:String", "127.0.0.1");
    req.addProperty("AS2_ASYNC_EMAIL_SERVER_PORT:Integer", "1143");
    req.addProperty("AS2_ASYNC_EMAIL_SERVER_USERNAME:String", "xdomail");
    req.addProperty("AS2_ASYNC_EMAIL_SERVER_PASSWORD:String", "xdopass");
    req.setDocument(EDI, "US-ASCII");
    req.submit();
    assertEquals(req.getStatusMessage(), 0, req.getStatus());
    assertTrue(req.getStatusMessage(), req.getStatusMessage().indexOf("asynchron") >= 0);

    // nothing in the mailbox for this message yet
    ((AbstractDeliveryRequest) req).updateStatus();
    assertEquals(12, req.getStatus());

    // Drops the receipt straight into the mailbox's Maildir new/ folder; nanoTime keeps the name
    // unique between runs.
    File mail = new File(TestServers.DIR, "imap/Maildir/new/" + System.nanoTime() + ".as2test.localhost");
    try
    {
      try (OutputStream out = new FileOutputStream(mail))
      {
        // The mail headers end with a blank line, and the stored receipt follows as the body, with
        // the multipart Content-Type it was generated with.
        out.write(("From: receiver@localhost\r\nTo: xdomail@localhost\r\nSubject: Receipt\r\nMIME-Version: 1.0\r\n"
                   + "Content-Type: " + mLaterReceiptType + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(mLaterReceipt);
      }
      ((AbstractDeliveryRequest) req).updateStatus();
      assertEquals(req.getStatusMessage(), 0, req.getStatus());
      assertTrue(req.getStatusMessage(), req.getStatusMessage().indexOf("processed successfully") >= 0);
    }
    finally
    {
      // the server moves a mail it has seen to cur/
      mail.delete();
      // A name in cur/ starts with the original name followed by the flags the server appends, so
      // matching uses startsWith.
      for (File seen : new File(TestServers.DIR, "imap/Maildir/cur").listFiles())
      {
        if (seen.getName().startsWith(mail.getName()))
        {
          seen.delete();
        }
      }
    }
  }
}
