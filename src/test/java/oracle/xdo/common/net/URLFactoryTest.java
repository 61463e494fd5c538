package oracle.xdo.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

public class URLFactoryTest
{
  private static String body(String url) throws Exception
  {
    InputStream in = URLFactory.createURL(url).openStream();
    return in == null ? null : new String(in.readAllBytes(), "UTF-8");
  }

  @Test
  public void dataUrlsPlainAndBase64() throws Exception
  {
    URL u = URLFactory.createURL("data:text/plain;charset=UTF-8,Hello%20W%C3%B6rld");
    assertTrue(URLFactory.isInternal(u));
    URLConnection c = u.openConnection();
    assertEquals("text/plain", c.getContentType());
    assertEquals("Hello W\u00f6rld", new String(c.getInputStream().readAllBytes(), "UTF-8"));

    assertEquals("Hello base64!", body("data:application/octet-stream;base64,SGVsbG8gYmFz\r\nZTY0IQ=="));
  }

  @Test
  public void badDataUrls() throws Exception
  {
    // undecodable base64: an empty stream
    assertEquals("", body("data:text/plain;base64,@@not*base64@@"));
    // no data part at all: no stream
    assertNull(URLFactory.createURL("data:text/plain;base64").openConnection().getInputStream());
  }

  @Test
  public void plainNameBecomesFileUrl() throws Exception
  {
    URL u = URLFactory.createURL("some dir/a.xml");
    assertEquals("file", u.getProtocol());
    assertEquals(new File("some dir/a.xml").getAbsoluteFile(), new File(u.getPath()));
  }
}
