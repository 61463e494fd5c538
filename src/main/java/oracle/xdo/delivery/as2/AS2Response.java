/*
 * Interprets the HTTP response to one AS2Request. processResponse wraps the body in a MIME entity
 * under the response's Content-Type. A multipart/signed entity goes through parseSigned; anything
 * else goes straight to MDNParse.fromReport. The getters then report three results: the parsed
 * receipt, whether its MIC equals the request's MIC, and whether its signature verified.
 * parseSigned also serves receipts read from a mailbox.
 */
package oracle.xdo.delivery.as2;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;

import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import oracle.xdo.delivery.DeliveryException;
import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.http.HTTPResponse;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * The HTTP response to an AS2 message. processResponse reads the receipt it carries (a
 * multipart/report, signed or not), checks the receiver's signature against the receiver
 * certificates and compares the returned MIC with the one computed on sending.
 */
public class AS2Response extends HTTPResponse
{
  private MDNParse mMDN;
  private boolean mMICVerified;
  private boolean mSignatureVerified;

  public AS2Response(InputStream pIn, String pRequestMethod, Hashtable pProperties) throws DeliveryException
  {
    super(pIn, pRequestMethod, pProperties);
  }

  public void processResponse(AS2Request pRequest)
  {
    // Reset first, so a body with no receipt, or a failure, leaves null and false instead of an
    // earlier call's results.
    mMDN = null;
    mMICVerified = false;
    mSignatureVerified = false;
    byte[] body = getBody();
    String contentType = getHeaderProperty("content-type");
    if (body == null || body.length == 0 || contentType == null)
    {
      return;
    }
    try
    {
      InternetHeaders headers = new InternetHeaders();
      headers.setHeader("Content-Type", contentType);
      // The body bytes are parsed as a MIME entity under the HTTP Content-Type; its boundary lets
      // javax.mail split the multipart.
      MimeBodyPart entity = new MimeBodyPart(headers, body);
      if (entity.isMimeType("multipart/signed"))
      {
        boolean[] verified = new boolean[1];
        mMDN = parseSigned(entity, pRequest, verified);
        mSignatureVerified = verified[0];
      }
      else
      {
        // An unsigned report leaves mSignatureVerified false. A body that is not a
        // multipart/report gives a null receipt.
        mMDN = MDNParse.fromReport(entity);
      }
      if (mMDN != null)
      {
        // Needs the same request whose setContents set the MIC. A null MIC on either side counts
        // as a mismatch.
        mMICVerified = mMDN.isMICEqual(pRequest.getMIC());
        DeliveryUtil.log(this, "MDN disposition: " + mMDN.getDisposition() + ", MIC returned: "
                         + mMDN.getReceivedMIC() + ", MIC sent: " + pRequest.getMIC() + ", signature verified: "
                         + mSignatureVerified, 1, null);
      }
    }
    catch (Exception e)
    {
      // Failures are logged, not thrown, and the results keep whatever was set before the failure.
      DeliveryUtil.log(this, e, 4, null);
    }
  }

  /**
   * The receipt inside a multipart/signed entity; pVerified[0] tells whether every signature
   * checks out with a receiver certificate (or, when the request names none, with the
   * certificates the message carries).
   */
  static MDNParse parseSigned(Part pEntity, AS2Request pRequest, boolean[] pVerified) throws Exception
  {
    SMIMESigned signed = new SMIMESigned((MimeMultipart) pEntity.getContent());
    // Starts false when there are no signers, so a signature block with no signers never counts as
    // verified.
    boolean ok = !signed.getSignerInfos().getSigners().isEmpty();
    Collection<X509Certificate> trusted = pRequest.getReceiverCertificateList();
    JcaSimpleSignerInfoVerifierBuilder builder =
      new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider());
    for (SignerInformation signer : signed.getSignerInfos().getSigners())
    {
      boolean one = false;
      if (trusted.isEmpty())
      {
        for (Object holder : signed.getCertificates().getMatches(signer.getSID()))
        {
          one |= signer.verify(builder.build((X509CertificateHolder) holder));
        }
      }
      for (X509Certificate cert : trusted)
      {
        try
        {
          // A certificate for another key either fails or throws; the catch lets the loop try the
          // remaining certificates.
          one |= signer.verify(builder.build(cert));
        }
        catch (Exception e)
        {
          // another certificate of the list may fit
        }
      }
      // Every signer must match at least one certificate for the overall result to be true.
      ok &= one;
    }
    // Callers that only need the receipt pass null.
    if (pVerified != null)
    {
      pVerified[0] = ok;
    }
    // The signed content must itself be a multipart/report; otherwise the result is null.
    return MDNParse.fromReport(signed.getContent());
  }

  public MDNParse getParsedMDN()
  {
    return mMDN;
  }

  public boolean isMICVerified()
  {
    return mMICVerified;
  }

  public boolean isSignatureVerified()
  {
    return mSignatureVerified;
  }
}
