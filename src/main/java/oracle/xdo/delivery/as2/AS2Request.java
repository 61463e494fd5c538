/*
 * Builds one outgoing AS2 message on top of the HTTP POST request it extends. The constructor sets
 * the fixed AS2 headers and a new Message-ID. The security setters (authentication type,
 * certificates, PKCS#12 key, encryption algorithm, temp directory) must be called before setData,
 * because setData calls setContents at once. setContents runs the document through compression,
 * sign() and encrypt() as asked, writes the result to a temporary file that becomes the body, and
 * records the MIC that AS2Response later compares with the receipt. The email getters supply the
 * mailbox lookup for an asynchronous receipt.
 */
package oracle.xdo.delivery.as2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPRequest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMECompressedGenerator;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

/**
 * An AS2 message (RFC 4130) sent by HTTP POST: the AS2 headers, and the document as the body,
 * optionally compressed, signed by the sender's PKCS#12 key and encrypted for the receiver's
 * certificate (S/MIME, in that order). setContents builds the body into a temporary file.
 */
public class AS2Request extends HTTPRequest implements AS2Constants
{
  /**
   * One provider instance serves every request; it is passed by setProvider to the signer and
   * encryptor builders.
   */
  private static final BouncyCastleProvider BC = new BouncyCastleProvider();

  private String mFrom;
  private String mTo;
  private String mDataContentType;
  /**
   * Compared with RECEIPT_NONE and RECEIPT_ASYNC. Any other value still sends the
   * Disposition-Notification headers, but no Receipt-Delivery-Option.
   */
  private int mReceiptType;
  /**
   * setContents signs for AUTH_SIGN and AUTH_SIGN_ENCRYPT and encrypts for AUTH_ENCRYPT and
   * AUTH_SIGN_ENCRYPT; AUTH_NONE does neither.
   */
  private int mAuthType;
  private boolean mCompress;
  private String mAsyncAddress;
  private String mDispositionOptions;
  /**
   * ENC_AES128, ENC_AES192 and ENC_AES256 select AES-CBC in encrypt(). This default, and any other
   * value, give Triple DES (DES-EDE3-CBC).
   */
  private int mEncAlgo = ENC_3DES;
  private String mMessageId;
  /**
   * Set by setContents to the digest text, ", " and the algorithm name, for comparison with the
   * receipt's Received-Content-MIC.
   */
  private String mMIC;

  private byte[] mData;
  private String mTempDir;
  /**
   * Every temporary body file setContents has written, kept until removeTempFiles deletes them.
   */
  private List<File> mTempFiles = new ArrayList<File>();
  private String mReceiverCertificates;
  private String mSenderPKCS12;
  private String mSenderPKCS12Password;

  private String mEmailServerHost;
  /**
   * 143 is the standard IMAP port. The email fields are only stored here and read back through the
   * getters.
   */
  private int mEmailServerPort = 143;
  private boolean mEmailServerUseSSL;
  private String mEmailUserName;
  private String mEmailPassword;
  private String mEmailFolder = "INBOX";
  private String mProxyUserName;
  private String mProxyPassword;

  public AS2Request(String pUrl, String pFrom, String pTo, String pSubject, String pContentType, int pReceiptType,
                    int pAuthType, boolean pCompress, String pAsyncAddress, String pDispositionNotificationTo,
                    String pDispositionNotificationOptions)
  {
    super(pUrl, "POST");
    init(pFrom, pTo, pSubject, pContentType, pReceiptType, pAuthType, pCompress, pAsyncAddress,
         pDispositionNotificationTo, pDispositionNotificationOptions);
  }

  /**
   * A message sent through the HTTP proxy pProxyHost:pProxyPort, or directly when pProxyHost is null.
   */
  public AS2Request(String pUrl, String pProxyHost, int pProxyPort, String pFrom, String pTo, String pSubject,
                    String pContentType, int pReceiptType, int pAuthType, boolean pCompress, String pAsyncAddress,
                    String pDispositionNotificationTo, String pDispositionNotificationOptions)
  {
    super(pUrl, "POST");
    // With no host, no proxy is set and pProxyPort is ignored.
    if (pProxyHost != null)
    {
      setProxy(pProxyHost, pProxyPort);
    }
    init(pFrom, pTo, pSubject, pContentType, pReceiptType, pAuthType, pCompress, pAsyncAddress,
         pDispositionNotificationTo, pDispositionNotificationOptions);
  }

  public AS2Request(String pUrl, String pProxyHost, int pProxyPort, String pFrom, String pTo, String pSubject,
                    String pContentType, int pReceiptType, int pAuthType, boolean pCompress, String pAsyncAddress,
                    String pDispositionNotificationTo, String pDispositionNotificationOptions, int pEncAlgo)
  {
    this(pUrl, pProxyHost, pProxyPort, pFrom, pTo, pSubject, pContentType, pReceiptType, pAuthType, pCompress,
         pAsyncAddress, pDispositionNotificationTo, pDispositionNotificationOptions);
    // Set after the delegated constructor has left the ENC_3DES default. init does not read this
    // field; only setContents uses it.
    mEncAlgo = pEncAlgo;
  }

  private void init(String pFrom, String pTo, String pSubject, String pContentType, int pReceiptType, int pAuthType,
                    boolean pCompress, String pAsyncAddress, String pDispositionNotificationTo,
                    String pDispositionNotificationOptions)
  {
    mFrom = pFrom;
    mTo = pTo;
    // A null content type falls back to application/EDIFACT. The inner MIME part uses it, and so
    // does an unprotected body.
    mDataContentType = pContentType == null ? "application/EDIFACT" : pContentType;
    mReceiptType = pReceiptType;
    mAuthType = pAuthType;
    mCompress = pCompress;
    mAsyncAddress = pAsyncAddress;
    mDispositionOptions = pDispositionNotificationOptions;
    // Unique per request: milliseconds, a random 64-bit value in hex and the host, as in
    // <millis.hex@host>, with localhost when getHost() is null. getMessageId returns it so an
    // asynchronous receipt can be matched by its Original-Message-ID.
    mMessageId = "<" + System.currentTimeMillis() + "." + Long.toHexString(new SecureRandom().nextLong())
      + "@" + (getHost() == null ? "localhost" : getHost()) + ">";
    // Date in RFC 1123 style, in GMT with US day and month names, so the header does not depend on
    // the default locale or time zone.
    SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    date.setTimeZone(TimeZone.getTimeZone("GMT"));

    // Fixed values go through addRequestProperty. Values that may be null go through addHeader,
    // which leaves the header out instead of sending it empty.
    addRequestProperty("AS2-Version", "1.1");
    addHeader("AS2-From", quote(pFrom));
    addHeader("AS2-To", quote(pTo));
    addHeader("Subject", pSubject);
    addRequestProperty("Message-ID", mMessageId);
    addRequestProperty("Date", date.format(new Date()));
    addRequestProperty("Mime-Version", "1.0");
    if (pReceiptType != RECEIPT_NONE)
    {
      // Without an explicit notification address, the receipt is requested at the AS2-From name.
      addHeader("Disposition-Notification-To", pDispositionNotificationTo == null ? pFrom : pDispositionNotificationTo);
      addHeader("Disposition-Notification-Options", pDispositionNotificationOptions);
    }
    if (pReceiptType == RECEIPT_ASYNC)
    {
      // Only asynchronous receipts say where to deliver them. A null address leaves this header
      // out, and validateRequest then fails.
      addHeader("Receipt-Delivery-Option", pAsyncAddress);
    }
  }

  private void addHeader(String pName, String pValue)
  {
    if (pValue != null)
    {
      addRequestProperty(pName, pValue);
    }
  }

  /**
   * AS2 names with spaces or specials are sent as quoted strings (RFC 4130 section 6.2).
   */
  private static String quote(String pName)
  {
    // A token made of letters, digits and the listed specials passes unchanged, and null returns
    // null so addHeader skips the header. Anything else is quoted after backslashes and quotes are
    // escaped: the name sender 1 becomes "sender 1", and a"b becomes "a\"b".
    if (pName == null || pName.matches("[!#$%&'*+\\-.0-9A-Z^_`a-z{|}~]+"))
    {
      return pName;
    }
    return "\"" + pName.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  public void setData(byte[] pData) throws DeliveryException
  {
    mData = pData;
    setContents();
  }

  /**
   * The document from a file.
   */
  public void setData(String pFileName) throws DeliveryException
  {
    try
    {
      // The whole file is read into memory. A missing or unreadable file ends as an AS2Exception
      // before any building starts.
      mData = Files.readAllBytes(new File(pFileName).toPath());
    }
    catch (Exception e)
    {
      throw new AS2Exception(e);
    }
    setContents();
  }

  /**
   * Builds the body from the document (setData, else the body stream): compressed when asked,
   * signed for authentication type 1 and 3, encrypted for 2 and 3. Sets Content-Type and
   * Content-Length, and the MIC of RFC 4130 section 7.3.1: over the signed part (headers and
   * content), else the entity before encryption, else the body.
   */
  public void setContents() throws DeliveryException
  {
    try
    {
      byte[] data = mData;
      if (data == null)
      {
        // Fallback to a body stream already set on the HTTP request. It is read to the end here,
        // so it is consumed.
        InputStream in = getBody();
        if (in == null)
        {
          throw new AS2Exception("No document to send");
        }
        data = MDNParse.readAll(in);
      }
      String contentType = mDataContentType;
      byte[] body = data;
      ByteArrayOutputStream mic = new ByteArrayOutputStream();
      if (mCompress || mAuthType != AUTH_NONE)
      {
        MimeBodyPart part = new MimeBodyPart();
        // The inner entity is the document with its content type and binary transfer encoding, so
        // no base64 step changes its bytes before compression or signing.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, mDataContentType)));
        part.setHeader("Content-Type", mDataContentType);
        part.setHeader("Content-Transfer-Encoding", "binary");
        if (mCompress)
        {
          // The generator returns a new compressed part, so the binary encoding has to be set
          // again on it.
          part = new SMIMECompressedGenerator().generate(part, new ZlibCompressor());
          part.setHeader("Content-Transfer-Encoding", "binary");
        }
        if (mAuthType == AUTH_SIGN || mAuthType == AUTH_SIGN_ENCRYPT)
        {
          // Afterwards, the first body part of the multipart/signed (the signed content with its
          // MIME headers) is written out as the MIC source.
          part = sign(part);
          ((MimeMultipart) part.getContent()).getBodyPart(0).writeTo(mic);
        }
        if (mAuthType == AUTH_ENCRYPT || mAuthType == AUTH_SIGN_ENCRYPT)
        {
          // The entity before encryption is kept, because when there is no signature its bytes are
          // the MIC source.
          MimeBodyPart entity = part;
          part = encrypt(part);
          if (mic.size() == 0)
          {
            // after encrypt(), which completes the entity's MIME headers before encrypting it
            entity.writeTo(mic);
          }
        }
        // Written and read back, so the body and its type are exactly what a receiver parses.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeTo(out);
        MimeBodyPart sent = new MimeBodyPart(new ByteArrayInputStream(out.toByteArray()));
        // Unfolded so the Content-Type, boundary parameter included, is a single line when it
        // moves to the HTTP header.
        contentType = MimeUtility.unfold(sent.getHeader("Content-Type", null));
        // The raw stream leaves out the MIME headers, which now travel as HTTP headers, and leaves
        // the content undecoded.
        body = MDNParse.readAll(sent.getRawInputStream());
      }
      // Uses the same algorithm as the signature. For example, with the options
      // "signed-receipt-micalg=optional, sha1" the digest is SHA-1 and the MIC ends in ", sha1".
      mMIC = AS2Client.generateMICString(MessageDigest.getInstance(getMicAlg())
        .digest(mic.size() > 0 ? mic.toByteArray() : body)) + ", " + getMicAlg();
      // Each call adds a new temporary file. The caller owns these files and must call
      // removeTempFiles once the message is sent.
      File file = TmpFile.createTmpFile("as2", ".msg", mTempDir);
      mTempFiles.add(file);
      try (OutputStream out = new FileOutputStream(file))
      {
        out.write(body);
      }
      setBody(file);
      addRequestProperty("Content-Type", contentType);
      addRequestProperty("Content-Length", String.valueOf(body.length));
      DeliveryUtil.log(this, "setContents(): " + body.length + " bytes of " + contentType, 1, null);
    }
    catch (DeliveryException e)
    {
      // A DeliveryException passes through unchanged; any other failure is logged and wrapped
      // together with its message.
      throw e;
    }
    catch (Exception e)
    {
      DeliveryUtil.log(this, e, 4, null);
      throw new AS2Exception("Cannot build the AS2 message: " + e);
    }
  }

  private MimeBodyPart sign(MimeBodyPart pPart) throws Exception
  {
    if (mSenderPKCS12 == null)
    {
      throw new AS2Exception("A signed message needs the sender's PKCS#12 file");
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    // A null password opens the store with an empty password, and the same array unlocks the key.
    char[] password = mSenderPKCS12Password == null ? new char[0] : mSenderPKCS12Password.toCharArray();
    try (InputStream in = new FileInputStream(mSenderPKCS12))
    {
      store.load(in, password);
    }
    PrivateKey key = null;
    Certificate[] chain = null;
    // Stops at the first alias that holds a private key, in the store's enumeration order. Entries
    // that hold only certificates are passed over.
    for (Enumeration<String> e = store.aliases(); e.hasMoreElements() && key == null; )
    {
      String alias = e.nextElement();
      if (store.isKeyEntry(alias))
      {
        key = (PrivateKey) store.getKey(alias, password);
        chain = store.getCertificateChain(alias);
      }
    }
    if (key == null)
    {
      throw new AS2Exception("No private key in " + mSenderPKCS12);
    }
    // For example, micalg sha-256 gives SHA256, and with an RSA key the algorithm is
    // SHA256withRSA; the default sha1 gives SHA1withRSA.
    String micalg = getMicAlg().toUpperCase().replace("-", "");
    SMIMESignedGenerator generator = new SMIMESignedGenerator();
    generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setProvider(BC)
      .build(micalg + "with" + key.getAlgorithm(), key, (X509Certificate) chain[0]));
    generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
    MimeMultipart signed = generator.generate(pPart);
    // The multipart is wrapped in a body part that carries its multipart/signed Content-Type with
    // the boundary, so the later steps handle it like any other part.
    MimeBodyPart part = new MimeBodyPart();
    part.setContent(signed);
    part.setHeader("Content-Type", signed.getContentType());
    return part;
  }

  private MimeBodyPart encrypt(MimeBodyPart pPart) throws Exception
  {
    Collection<X509Certificate> receivers = getReceiverCertificateList();
    // An empty list stops encryption here; it comes from a missing receiver file or from a file
    // with no certificates.
    if (receivers.isEmpty())
    {
      throw new AS2Exception("An encrypted message needs the receiver's certificate");
    }
    SMIMEEnvelopedGenerator generator = new SMIMEEnvelopedGenerator();
    // One recipient entry per certificate, so the holder of any listed key can decrypt the
    // message.
    for (X509Certificate cert : receivers)
    {
      generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
    }
    ASN1ObjectIdentifier algorithm = mEncAlgo == ENC_AES128 ? CMSAlgorithm.AES128_CBC
      : mEncAlgo == ENC_AES192 ? CMSAlgorithm.AES192_CBC
      : mEncAlgo == ENC_AES256 ? CMSAlgorithm.AES256_CBC : CMSAlgorithm.DES_EDE3_CBC;
    MimeBodyPart part = generator.generate(pPart, new JceCMSContentEncryptorBuilder(algorithm).setProvider(BC).build());
    part.setHeader("Content-Transfer-Encoding", "binary");
    return part;
  }

  /**
   * The certificates of the receiver file (PEM or DER, one or more); empty when none is set.
   */
  Collection<X509Certificate> getReceiverCertificateList() throws Exception
  {
    List<X509Certificate> list = new ArrayList<X509Certificate>();
    // A null or empty file name gives an empty list, not an error. AS2Response reads this same
    // list to verify receipt signatures.
    if (mReceiverCertificates != null && mReceiverCertificates.length() > 0)
    {
      try (InputStream in = new FileInputStream(mReceiverCertificates))
      {
        for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in))
        {
          list.add((X509Certificate) cert);
        }
      }
    }
    return list;
  }

  public void removeTempFiles()
  {
    for (File file : mTempFiles)
    {
      // A failed delete is logged and the loop continues. The list is cleared either way, so a
      // file left behind is not tried again.
      if (file.exists() && !file.delete())
      {
        DeliveryUtil.log(this, "Cannot delete " + file, 4, null);
      }
    }
    mTempFiles.clear();
  }

  /**
   * Fails when a field the message needs is missing.
   */
  public void validateRequest() throws AS2Exception
  {
    // Call this only after the body is set, because the second check needs a body file or stream.
    if (getUrl() == null || mFrom == null || mTo == null)
    {
      throw new AS2Exception("The URL, AS2-From and AS2-To must be given");
    }
    if (getBodyFile() == null && getBody() == null)
    {
      throw new AS2Exception("No document to send");
    }
    if (mReceiptType == RECEIPT_ASYNC && mAsyncAddress == null)
    {
      throw new AS2Exception("An asynchronous receipt needs the address to send it to");
    }
  }

  /**
   * The digest of the MIC the receipt returns: the first of signed-receipt-micalg the request
   * names (sha1 when none), as a JCA digest name.
   */
  public String getMicAlg()
  {
    String algorithm = "sha1";
    if (mDispositionOptions != null)
    {
      // The match ignores case. 22 is the length of "signed-receipt-micalg=", so the substring
      // starts at the value.
      int i = mDispositionOptions.toLowerCase().indexOf("signed-receipt-micalg=");
      if (i >= 0)
      {
        // Only the text before the next ';' counts, and its second comma item is the algorithm.
        // "optional, sha-256" gives sha-256; a value with no comma keeps sha1.
        String[] values = mDispositionOptions.substring(i + 22).split(";")[0].split(",");
        if (values.length > 1)
        {
          algorithm = values[1].trim().toLowerCase();
        }
      }
    }
    return algorithm;
  }

  public String getMIC()
  {
    return mMIC;
  }

  public void setMIC(String pMIC)
  {
    mMIC = pMIC;
  }

  public String getMessageId()
  {
    return mMessageId;
  }

  public int getReceiptType()
  {
    return mReceiptType;
  }

  public boolean isAsynHTTP()
  {
    // The "http" prefix is matched without regard to case, so https addresses count too.
    return mReceiptType == RECEIPT_ASYNC && mAsyncAddress != null && mAsyncAddress.toLowerCase().startsWith("http");
  }

  public boolean isAsynSMTP()
  {
    // Only a mailto: address, in any letter case, counts as SMTP.
    return mReceiptType == RECEIPT_ASYNC && mAsyncAddress != null && mAsyncAddress.toLowerCase().startsWith("mailto:");
  }

  public void setTempDirectory(String pDir)
  {
    mTempDir = pDir;
  }

  public void setAuthenticationType(int pAuthType)
  {
    mAuthType = pAuthType;
  }

  public void setReceiverCertificates(String pFile)
  {
    mReceiverCertificates = pFile;
  }

  public void setSenderPKCS12(String pFile)
  {
    mSenderPKCS12 = pFile;
  }

  public void setSenderPKCS12Password(String pPassword)
  {
    mSenderPKCS12Password = pPassword;
  }

  public void setEncAlgo(int pEncAlgo)
  {
    mEncAlgo = pEncAlgo;
  }

  public void setEmailServerHost(String pHost)
  {
    mEmailServerHost = pHost;
  }

  public String getEmailServerHost()
  {
    return mEmailServerHost;
  }

  public void setEmailServerPort(int pPort)
  {
    mEmailServerPort = pPort;
  }

  public int getEmailServerPort()
  {
    return mEmailServerPort;
  }

  public void setEmailServerUseSSL(boolean pUseSSL)
  {
    mEmailServerUseSSL = pUseSSL;
  }

  public boolean isEmailServerUseSSL()
  {
    return mEmailServerUseSSL;
  }

  public void setEmailUserName(String pUserName)
  {
    mEmailUserName = pUserName;
  }

  public String getEmailUserName()
  {
    return mEmailUserName;
  }

  public void setEmailPassword(String pPassword)
  {
    mEmailPassword = pPassword;
  }

  public String getEmailPassword()
  {
    return mEmailPassword;
  }

  public void setEmailFolder(String pFolder)
  {
    mEmailFolder = pFolder;
  }

  public String getEmailFolder()
  {
    return mEmailFolder;
  }

  public void setProxyUserName(String pUserName)
  {
    mProxyUserName = pUserName;
  }

  public void setProxyPassword(String pPassword)
  {
    mProxyPassword = pPassword;
  }
}
