package oracle.xdo.delivery.smtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import oracle.xdo.delivery.DeliveryManager;
import oracle.xdo.delivery.DeliveryRequest;
import oracle.xdo.delivery.DeliveryTypeDefinitions;
import oracle.xdo.delivery.TestServers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * E-mail through the SMTP test server (127.0.0.1:2525, which files each mail in a Maildir),
 * and the MHTML page builder.
 */
public class SMTPDeliveryTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The test server files each received mail here.
   */
  private static final File NEW_MAIL = new File(TestServers.DIR, "mail/new");

  /**
   * Base request: plain text to the local server on port 2525. Callers add recipients and the
   * document.
   */
  private DeliveryRequest mail(String subject) throws Exception
  {
    DeliveryRequest req = new DeliveryManager().createRequest(DeliveryTypeDefinitions.TYPE_SMTP_EMAIL);
    req.addProperty(SMTPPropertyDefinitions.SMTP_HOST, "127.0.0.1");
    req.addProperty(SMTPPropertyDefinitions.SMTP_PORT, "2525");
    req.addProperty(SMTPPropertyDefinitions.SMTP_FROM, "Sender <sender@example.com>");
    req.addProperty(SMTPPropertyDefinitions.SMTP_SUBJECT, subject);
    req.addProperty(SMTPPropertyDefinitions.SMTP_CONTENT_TYPE, "text/plain");
    return req;
  }

  // the mail in the Maildir whose subject is the given one, or null
  private static MimeMessage find(String subject) throws Exception
  {
    Session session = Session.getInstance(new Properties());
    // Retries for up to 100 x 100 ms = 10 s. listFiles gives null while the folder does not exist
    // yet, and the inner loop then skips.
    for (int i = 0; i < 100; i++)
    {
      File[] files = NEW_MAIL.listFiles();
      for (int j = 0; files != null && j < files.length; j++)
      {
        try (InputStream in = new FileInputStream(files[j]))
        {
          MimeMessage m = new MimeMessage(session, in);
          // Subjects carry a nanoTime stamp, so older mails in the folder never match.
          if (subject.equals(m.getSubject()))
          {
            return m;
          }
        }
      }
      Thread.sleep(100);
    }
    return null;
  }

  @Test
  public void mailWithAttachmentArrives() throws Exception
  {
    TestServers.assume(2525);
    // The non-ASCII subject must survive header encoding to compare equal once getSubject decodes
    // it.
    String subject = "Invoice \u00e9t\u00e9 " + System.nanoTime();
    DeliveryRequest req = mail(subject);
    // Two addresses in one comma list, one with a display name; both must become TO recipients.
    req.addProperty(SMTPPropertyDefinitions.SMTP_TO_RECIPIENTS, "to@example.com, Second <two@example.com>");
    req.addProperty(SMTPPropertyDefinitions.SMTP_CC_RECIPIENTS, "cc@example.com");
    Attachment att = new Attachment();
    att.addAttachment("data.csv", "text/csv", "a,b\n1,2\n".getBytes(StandardCharsets.US_ASCII));
    req.addProperty(SMTPPropertyDefinitions.SMTP_ATTACHMENT, att);
    req.setDocument(new ByteArrayInputStream("Please find the data.".getBytes(StandardCharsets.UTF_8)));
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());

    MimeMessage m = find(subject);
    assertNotNull("mail not received", m);
    assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
    assertEquals("cc@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
    Multipart mp = (Multipart) m.getContent();
    // The body comes first, then the attachment.
    assertEquals(2, mp.getCount());
    assertEquals("Please find the data.", mp.getBodyPart(0).getContent());
    BodyPart part = mp.getBodyPart(1);
    assertEquals("data.csv", part.getFileName());
    assertTrue(part.getContentType().startsWith("text/csv"));
    ByteArrayOutputStream csv = new ByteArrayOutputStream();
    part.getDataHandler().writeTo(csv);
    // Line ends are normalised because mail transport may turn LF into CRLF.
    assertEquals("a,b\n1,2\n", csv.toString("US-ASCII").replace("\r\n", "\n"));
  }

  @Test
  public void htmlMailCarriesItsLocalImages() throws Exception
  {
    TestServers.assume(2525);
    File dir = tmp.newFolder("images");
    // The image bytes only need to exist; their content is never read back.
    Files.write(new File(dir, "logo.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1 });
    Files.write(new File(dir, "chart.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 2 });
    java.util.Hashtable<String, String> map = new java.util.Hashtable<String, String>();
    // A src starting with "/static/" resolves into dir; a plain "logo.png" resolves against
    // SMTP_CURRENT_DIRECTORY.
    map.put("/static/", dir.getAbsolutePath());
    String subject = "html " + System.nanoTime();
    DeliveryRequest req = mail(subject);
    req.addProperty(SMTPPropertyDefinitions.SMTP_TO_RECIPIENTS, "to@example.com");
    req.addProperty(SMTPPropertyDefinitions.SMTP_CONTENT_TYPE, "text/html");
    req.addProperty(SMTPPropertyDefinitions.SMTP_CURRENT_DIRECTORY, dir.getAbsolutePath());
    req.addProperty(SMTPPropertyDefinitions.SMTP_DIRECTORY_MAPPINGS, map);
    // Both quote styles appear in src. The remote http image must stay a link.
    req.setDocument(new ByteArrayInputStream(("<html><body><img src=\"logo.png\"/><img src='/static/chart.png'>"
      + "<img src=\"http://example.com/x.png\"></body></html>").getBytes(StandardCharsets.UTF_8)));
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());

    MimeMessage m = find(subject);
    assertNotNull("mail not received", m);
    MimeMultipart related = (MimeMultipart) m.getContent();
    assertTrue(m.getContentType().startsWith("multipart/related"));
    // The page plus the two local images; the remote image is not embedded.
    assertEquals(3, related.getCount());
    String html = related.getBodyPart(0).getContent().toString();
    for (int i = 1; i < 3; i++)
    {
      String cid = ((javax.mail.internet.MimeBodyPart) related.getBodyPart(i)).getContentID();
      // The Content-ID is wrapped in angle brackets, while the page refers to it as "cid:" without
      // them.
      assertTrue(html, html.indexOf("cid:" + cid.substring(1, cid.length() - 1)) != -1);
    }
    assertTrue(html, html.indexOf("src=\"http://example.com/x.png\"") != -1);
  }

  /**
   * Output is read to the end before waitFor, so keytool cannot stall on a full pipe.
   */
  private static void keytool(String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, cmd, 1, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
  }

  @Test
  public void signedAndEncryptedMailOpensWithTheReceiverKey() throws Exception
  {
    TestServers.assume(2525);
    File p12 = new File(tmp.getRoot(), "me.p12");
    File pem = new File(tmp.getRoot(), "me.pem");
    // One key pair serves both sides: it signs as the sender and its certificate is the
    // receiver's, so the same private key decrypts and verifies.
    keytool("-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "me", "-dname", "CN=Sender",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret");
    keytool("-exportcert", "-rfc", "-alias", "me", "-keystore", p12.getPath(), "-storepass", "secret",
            "-file", pem.getPath());
    String subject = "smime " + System.nanoTime();
    DeliveryRequest req = mail(subject);
    req.addProperty(SMTPPropertyDefinitions.SMTP_TO_RECIPIENTS, "to@example.com");
    req.addProperty(SMTPPropertyDefinitions.SMTP_SENDER_PKCS12_FILE, p12.getPath());
    req.addProperty(SMTPPropertyDefinitions.SMTP_SENDER_PKCS12_PASSWORD, "secret");
    req.addProperty(SMTPPropertyDefinitions.SMTP_RECEIVER_CERTIFICATES_FILE, pem.getPath());
    req.setDocument("confidential", "UTF-8");
    assertEquals(req.getStatusMessage(), 0, req.submit().getStatus());

    MimeMessage m = find(subject);
    assertNotNull("mail not received", m);
    // Encryption is the outer layer, so the top-level type is pkcs7-mime.
    assertTrue(m.getContentType(), m.getContentType().startsWith("application/pkcs7-mime"));
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(p12))
    {
      ks.load(in, "secret".toCharArray());
    }
    java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) ks.getCertificate("me");
    org.bouncycastle.mail.smime.SMIMEEnveloped env = new org.bouncycastle.mail.smime.SMIMEEnveloped(m);
    // Decrypts for the first and only recipient.
    byte[] clear = env.getRecipientInfos().getRecipients().iterator().next().getContent(
      new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(
        (java.security.PrivateKey) ks.getKey("me", "secret".toCharArray())));
    // The decrypted bytes form a MIME part holding the signed multipart, which is rebuilt from its
    // stream and content type.
    MimeMultipart signed = new MimeMultipart(new javax.mail.util.ByteArrayDataSource(
      org.bouncycastle.mail.smime.SMIMEUtil.toMimeBodyPart(clear).getInputStream(),
      org.bouncycastle.mail.smime.SMIMEUtil.toMimeBodyPart(clear).getContentType()));
    org.bouncycastle.mail.smime.SMIMESigned sig = new org.bouncycastle.mail.smime.SMIMESigned(signed);
    // The signature is checked against the sender certificate from the same keystore.
    assertTrue(sig.getSignerInfos().getSigners().iterator().next().verify(
      new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    assertEquals("confidential", sig.getContent().getContent());
  }

  @Test
  public void mailWithoutRecipientFailsWithRecipientStatus() throws Exception
  {
    TestServers.assume(2525);
    DeliveryRequest req = mail("nobody");
    req.setDocument("text", "UTF-8");
    // With no recipient, submit returns status 10 instead of throwing.
    assertEquals(10, req.submit().getStatus());
  }

  @Test
  public void mhtmlWrapsPageAndImage() throws Throwable
  {
    byte[] image = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4 };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The image bytes are arbitrary; only a byte-exact round trip is checked.
    MHTMLUtil.generateMHTML(image, out, MHTMLUtil.IMAGE_TYPE_JPG);

    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()),
                                    new ByteArrayInputStream(out.toByteArray()));
    MimeMultipart mp = (MimeMultipart) m.getContent();
    assertTrue(m.getContentType().startsWith("multipart/related"));
    assertTrue(mp.getBodyPart(0).getContent().toString().indexOf("<img src=\"cid:1\" />") != -1);
    BodyPart img = mp.getBodyPart(1);
    // Content-ID "<1>" pairs with "cid:1" in the generated page.
    assertEquals("<1>", img.getHeader("Content-ID")[0]);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    img.getDataHandler().writeTo(data);
    assertTrue(java.util.Arrays.equals(image, data.toByteArray()));
  }
}
