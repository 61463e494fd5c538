package oracle.xdo.delivery.as2;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import oracle.xdo.delivery.DeliveryUtil;

/**
 * Helpers of the AS2 channel.
 */
public class AS2Util
{
  private AS2Util()
  {
  }

  /**
   * Looks in the request's mailbox (IMAP, or IMAPS when SSL is on) for the asynchronous receipt
   * of the request: the report whose Original-Message-ID is the request's Message-ID. Null when
   * there is none yet or the mailbox cannot be read.
   */
  public static MDNParse getMessage(AS2Request pRequest)
  {
    Store store = null;
    Folder folder = null;
    try
    {
      String protocol = pRequest.isEmailServerUseSSL() ? "imaps" : "imap";
      // A new session with empty properties, so no default host or account applies.
      store = Session.getInstance(new Properties()).getStore(protocol);
      store.connect(pRequest.getEmailServerHost(), pRequest.getEmailServerPort(), pRequest.getEmailUserName(),
                    pRequest.getEmailPassword());
      folder = store.getFolder(pRequest.getEmailFolder());
      // Opened read-only, so reading does not change message flags.
      folder.open(Folder.READ_ONLY);
      Message[] messages = folder.getMessages();
      // Newest messages first (highest index); the first match wins.
      for (int i = messages.length - 1; i >= 0; i--)
      {
        MDNParse mdn = MDNParse.fromReport(messages[i]);
        if (mdn == null && messages[i].isMimeType("multipart/signed"))
        {
          // The signature result is dropped here: no array is passed.
          mdn = AS2Response.parseSigned(messages[i], pRequest, null);
        }
        // The ids must match exactly, angle brackets included.
        if (mdn != null && pRequest.getMessageId().equals(mdn.getOriginalMessageId()))
        {
          return mdn;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception ends the search and the method returns null.
      DeliveryUtil.log(AS2Util.class, e, 4, null);
    }
    finally
    {
      try
      {
        if (folder != null && folder.isOpen())
        {
          // false: nothing is expunged on close.
          folder.close(false);
        }
        if (store != null)
        {
          store.close();
        }
      }
      catch (Exception e)
      {
        DeliveryUtil.log(AS2Util.class, e, 4, null);
      }
    }
    return null;
  }

  /**
   * The bytes of the first array followed by those of the second.
   */
  public static byte[] mergeArrays(byte[] pFirst, byte[] pSecond)
  {
    // Either array being null throws NullPointerException; an empty array adds nothing.
    byte[] result = new byte[pFirst.length + pSecond.length];
    System.arraycopy(pFirst, 0, result, 0, pFirst.length);
    System.arraycopy(pSecond, 0, result, pFirst.length, pSecond.length);
    return result;
  }
}
