package oracle.xdo.delivery.as2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * The fields of a message disposition notification (RFC 3798, as AS2 uses it in RFC 4130):
 * the disposition, the MIC the receiver computed and the id of the original message.
 */
public class MDNParse
{
  private String mDisposition;
  private String mStatus;
  private String mReceivedMIC;
  private String mOriginalMessageId;

  public MDNParse()
  {
  }

  /**
   * Reads the fields of a message/disposition-notification body.
   */
  public MDNParse(byte[] pNotification)
  {
    // ISO-8859-1 maps each byte to one character. Folded continuation lines are joined first, so a
    // wrapped field is read whole.
    String text = new String(pNotification, StandardCharsets.ISO_8859_1).replaceAll("\r?\n[ \t]+", " ");
    for (String line : text.split("\r?\n"))
    {
      int colon = line.indexOf(':');
      // Lines without a field name (no colon, or colon first) are skipped.
      if (colon <= 0)
      {
        continue;
      }
      // Field names ignore case. A repeated field keeps its last value.
      String name = line.substring(0, colon).trim().toLowerCase();
      String value = line.substring(colon + 1).trim();
      if (name.equals("disposition"))
      {
        mDisposition = value;
      }
      else if (name.equals("received-content-mic"))
      {
        mReceivedMIC = value;
      }
      else if (name.equals("original-message-id"))
      {
        mOriginalMessageId = value;
      }
    }
    if (mDisposition != null)
    {
      // "automatic-action/MDN-sent-automatically; processed/warning: ..." -> type and modifier
      String type = mDisposition.substring(mDisposition.indexOf(';') + 1).trim().toLowerCase();
      // E.g. "...; processed/error: authentication-failed" gives status "error", "...; processed"
      // gives "processed". A value without ';' is read whole.
      String modifier = "";
      int slash = type.indexOf('/');
      if (slash >= 0)
      {
        modifier = type.substring(slash + 1);
        type = type.substring(0, slash).trim();
        modifier = (modifier.indexOf(':') >= 0 ? modifier.substring(0, modifier.indexOf(':')) : modifier).trim();
      }
      if (modifier.equals("error") || modifier.equals("warning"))
      {
        mStatus = modifier;
      }
      else if (modifier.equals("failure"))
      {
        mStatus = "failed";
      }
      else
      {
        mStatus = type;
      }
    }
  }

  /**
   * The notification inside a multipart/report entity, or null when it holds none.
   */
  static MDNParse fromReport(Part pReport) throws MessagingException, IOException
  {
    // Anything other than multipart/report gives null.
    if (!pReport.isMimeType("multipart/report"))
    {
      return null;
    }
    Multipart report = (Multipart) pReport.getContent();
    // Only the first message/disposition-notification part is read.
    for (int i = 0; i < report.getCount(); i++)
    {
      BodyPart part = report.getBodyPart(i);
      if (part.isMimeType("message/disposition-notification"))
      {
        return new MDNParse(readAll(part.getInputStream()));
      }
    }
    return null;
  }

  static byte[] readAll(InputStream pIn) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // Reads to the end of the stream without closing it.
    while ((n = pIn.read(buf)) > 0)
    {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * "processed", "warning", "error" or "failed"; null when the notification has no disposition.
   */
  public String getStatus()
  {
    return mStatus;
  }

  public boolean isMDNAvailable()
  {
    return mDisposition != null;
  }

  public String getDisposition()
  {
    return mDisposition;
  }

  /**
   * The Received-Content-MIC: base64 digest, then the algorithm, e.g. "Qm9...=, sha1".
   */
  public String getReceivedMIC()
  {
    return mReceivedMIC;
  }

  public String getOriginalMessageId()
  {
    return mOriginalMessageId;
  }

  /**
   * Whether the MIC the receiver returned equals the one computed on sending: same digest, and
   * the same algorithm when both name one ("sha1" and "SHA-1" are the same).
   */
  public boolean isMICEqual(String pSentMIC)
  {
    if (mReceivedMIC == null || pSentMIC == null)
    {
      return false;
    }
    String[] got = mReceivedMIC.split(",");
    String[] sent = pSentMIC.split(",");
    // The base64 digests must match exactly, case included.
    if (!got[0].trim().equals(sent[0].trim()))
    {
      return false;
    }
    // The algorithm is compared only when both sides name one, ignoring case and hyphens: "sha1"
    // equals "SHA-1".
    return got.length < 2 || sent.length < 2
      || got[1].trim().replace("-", "").equalsIgnoreCase(sent[1].trim().replace("-", ""));
  }
}
