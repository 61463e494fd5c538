package oracle.xdo.delivery.smtp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import oracle.xdo.common.MetaInfo;

public class MHTMLUtil {

  /**
   * Only IMAGE_TYPE_FLASH is tested; every other value, IMAGE_TYPE_PNG included, gets the name
   * xdoimg.jpg and an image/jpg header.
   */
  static public int IMAGE_TYPE_FLASH = 1;
  static public int IMAGE_TYPE_JPG = 2;
  static public int IMAGE_TYPE_PNG = 3;
  
  
  /**
   * Defaults to type 1, the Flash layout.
   */
  static public void generateMHTML(
    final byte[] flashData,
    OutputStream outStream) throws Throwable 
  {
    generateMHTML(flashData, outStream, 1);
  }

  static public void generateMHTML(
    final byte[] flashData,
    OutputStream outStream, 
    int imgType) throws Throwable 
  {

    // The session is needed only to construct the MimeMessage; the method only writes the message
    // to a stream and never contacts the host set here.
    Properties props = new Properties();
    props.put("mail.host", "anonymous.anonymous.com");
    props.put("mail.smtp.host", "anonymous.anonymous.com");
    
    Session session = Session.getInstance(props, null);

    String encodedFileName = null;
    
    // Byte input has no file name, so a fixed one is used; it becomes the image part's location or
    // file name and the reference inside the HTML.
    if (imgType == IMAGE_TYPE_FLASH){
      encodedFileName = "xdoimg.swf";
    }else{
      encodedFileName = "xdoimg.jpg";
    }

    MimeMessage mimeMessage = new MimeMessage(session);

    StringBuffer msgBuffer = new StringBuffer();
    msgBuffer.append("Created by ")
             .append(MetaInfo.getProduct());

    // The same text is used as the sender's display name, with an empty address, and as the
    // subject.
    mimeMessage.setFrom(new InternetAddress("", msgBuffer.toString()));
    mimeMessage.setSubject(msgBuffer.toString());
    msgBuffer = null;

    InternetHeaders ih1 =new InternetHeaders();
    ih1.addHeader("Content-Type", "text/html");
    // The HTML part is added first, so a reader of the related multipart treats it as the root
    // document.
    MimeBodyPart mbp1 = new MimeBodyPart(ih1, getHTML(encodedFileName, imgType));

    MimeBodyPart mbp2 = new MimeBodyPart();
    if (imgType == 1){
      mbp2.addHeader("Content-Type", "image/bmp");
      mbp2.addHeader("Content-Location", "file://"+encodedFileName);
      mbp2.addHeader("Content-Disposition", "inline; filename="+encodedFileName);
    }else{
      mbp2.addHeader("Content-Type", "image/jpg; name="+encodedFileName);
      // The HTML's img src of cid:1 resolves to this Content-ID.
      mbp2.addHeader("Content-ID", "<1>");
      mbp2.addHeader("Content-Disposition", "inline; filename="+encodedFileName);
    }
    StreamDataSource ds = new StreamDataSource(flashData, "application/octet-stream");
    mbp2.setDataHandler(new DataHandler(ds));

    MimeMultipart multipart = new MimeMultipart();
    multipart.setSubType("related");
    multipart.addBodyPart(mbp1);
    multipart.addBodyPart(mbp2);
    
    mimeMessage.setContent(multipart); 
    // saveChanges fills in the MIME headers derived from the content before writeTo serializes the
    // message.
    mimeMessage.saveChanges();

    // The buffer is flushed but not closed, so the caller's stream stays open.
    BufferedOutputStream bufferedOutStream = 
      new BufferedOutputStream(outStream);
    mimeMessage.writeTo(bufferedOutStream);
    bufferedOutStream.flush();
  }
  
  static public void generateMHTML(
    final File file,
    OutputStream outStream) throws Throwable 
  {
    generateMHTML(file, outStream, 1);
  }

  static public void generateMHTML(
    final File file,
    OutputStream outStream, 
    int imgType) throws Throwable 
  {
    Properties props = new Properties();
    props.put("mail.host", "anonymous.anonymous.com");
    props.put("mail.smtp.host", "anonymous.anonymous.com");
    
    Session session = Session.getInstance(props, null);

    // encodeText leaves an all-ASCII name such as report.swf unchanged and turns a non-ASCII name
    // into an encoded word, so the headers and HTML references stay ASCII.
    String encodedFileName = MimeUtility.encodeText(file.getName());

    MimeMessage mimeMessage = new MimeMessage(session);

    StringBuffer msgBuffer = new StringBuffer();
    msgBuffer.append("Created by ")
             .append(MetaInfo.getProduct());

    mimeMessage.setFrom(new InternetAddress("", msgBuffer.toString()));
    mimeMessage.setSubject(msgBuffer.toString());
    msgBuffer = null;

    InternetHeaders ih1 =new InternetHeaders();
    ih1.addHeader("Content-Type", "text/html");
    MimeBodyPart mbp1 = new MimeBodyPart(ih1, getHTML(encodedFileName, imgType));

    MimeBodyPart mbp2 = new MimeBodyPart();
    if (imgType == 1){
      mbp2.addHeader("Content-Type", "application/octet-stream");
      mbp2.addHeader("Content-Location", "file://"+encodedFileName);
      mbp2.addHeader("Content-Disposition", "inline; filename="+encodedFileName);
    }else{
      mbp2.addHeader("Content-Type", "image/jpg; name="+encodedFileName);
      mbp2.addHeader("Content-ID", "<1>");
      mbp2.addHeader("Content-Disposition", "inline; filename="+encodedFileName);
    }
    // FileDataSource reads the file when writeTo runs, so the file must still exist and be
    // readable at that point.
    FileDataSource fds = new FileDataSource(file);
    mbp2.setDataHandler(new DataHandler(fds));

    MimeMultipart multipart = new MimeMultipart();
    multipart.setSubType("related");
    multipart.addBodyPart(mbp1);
    multipart.addBodyPart(mbp2);
    
    mimeMessage.setContent(multipart); 
    mimeMessage.saveChanges();

    BufferedOutputStream bufferedOutStream = 
      new BufferedOutputStream(outStream);
    mimeMessage.writeTo(bufferedOutStream);
    bufferedOutStream.flush();
  }

  // return html as an array of bytes after converting it to UTF-8
  private static byte[] getHTML(final String fileNameEmbedded,
    final int imgType) throws Throwable 
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("<html>");
    buffer.append("<head>");
    buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
    buffer.append("</head>");
    buffer.append("<body>");

    // Any type above 1 gets a plain img tag tied to the Content-ID; type 1 and below get Flash
    // object and embed markup built from the file name.
    if (imgType > 1){
      buffer.append("<img src=\"cid:1\" />");
    }
    else {
    buffer.append("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" ");
    buffer.append("id=\"")
          .append(fileNameEmbedded)
          .append("\" width=\"100%\" height=\"100%\" ");
    buffer.append("codebase=\"http://fpdownload.macromedia.com/get/flashplayer/current/swflash.cab\">");

    buffer.append("<param name=\"movie\" value=\"file://")
          .append(fileNameEmbedded)
          .append("\" />");
    buffer.append("<param name=\"quality\" value=\"high\" />");
    buffer.append("<param name=\"bgcolor\" value=\"#ffffff\" />");
    // Script access from the movie is turned off in both the object param and the embed attribute.
    buffer.append("<param name=\"allowScriptAccess\" value=\"never\" />");
    
    buffer.append("<embed src=\"file://")
          .append(fileNameEmbedded)
          .append("\" quality=\"high\" bgcolor=\"#ffffff\" ");
    buffer.append("width=\"100%\" height=\"100%\" name=\"")
          .append(fileNameEmbedded)
          .append("\" align=\"middle\" ");
    buffer.append("play=\"true\" loop=\"false\" quality=\"high\" ");
    buffer.append("allowScriptAccess=\"never\" type=\"application/x-shockwave-flash\" ");
    buffer.append("pluginspage=\"http://www.adobe.com/go/getflashplayer\">");
    buffer.append("</embed>");
    buffer.append("</object>");
    }

    buffer.append("</body>");
    buffer.append("</html>");
   
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    outStream.write(buffer.toString().getBytes("UTF-8"));
    
    return outStream.toByteArray();
  }
}
