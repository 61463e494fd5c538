/*
 * Resolves external entities for a SAX parser: the system id is turned into a URL against a base,
 * opened, and returned as an InputSource. In secure mode the address is checked before it is
 * opened. rtf2xsl addresses are first unwrapped to the protocol they carry. Addresses that
 * URLFactory reports as internal pass. Every other address must be allowed by numbered
 * allow/prohibit rules, read from the constructor's Properties and parsed into UrlRule objects.
 * setBaseURL supplies the fallback base.
 */
package oracle.xdo.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.lang.StringUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.net.URLFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class implements SAX 2.0 EntityResolver. In secure mode, access to
 * external URLs is restricted by the configured allow/prohibit rules.
 *
 * @see org.xml.sax.EntityResolver
 */
public class SecureEntityResolver implements EntityResolver
{

    public static final String RTF2XSL_PROTOCOL = "rtf2xsl";

    private boolean  mIsSecureMode = true;
    /**
     * Fallback base for relative system ids. It is used when resolveEntity's first argument is
     * blank or cannot be made into a URL, and stays null until setBaseURL is called.
     */
    private URL      mBaseURL= null;
    private Properties mProps;

    public SecureEntityResolver(boolean secureMode, Properties props)
    {
      mIsSecureMode = secureMode;
      mProps = props;
    }

    public void setBaseURL(URL baseURL)
    {
      mBaseURL = baseURL;
    }

    //Resolve entity
    public InputSource resolveEntity(String baseUrlStr, String orgUri)
      throws  SAXException, IOException
    {
        URL url;

        String urlStr = orgUri;
        URL baseUrl = mBaseURL;
        // A blank first argument is set to null. That value, trimmed or null, is also what becomes
        // the public id below.
        if( baseUrlStr != null ){
            baseUrlStr = baseUrlStr.trim();
            if( baseUrlStr.length() <= 0 ) {
                baseUrlStr = null;
            } else {
                try{
                    baseUrl = URLFactory.createURL(baseUrlStr);
                } catch(Exception ex) {
                    baseUrl = mBaseURL;
                }
            }
        }
        url = URLFactory.createURL( baseUrl, orgUri);
        if ( isSecureMode() ) {

          URL url2 = url;

          urlStr = orgUri.trim();
          if(urlStr.toLowerCase().startsWith(RTF2XSL_PROTOCOL)) {
            int i = urlStr.indexOf("_");
            if(i>=0) {
              urlStr = urlStr.substring(RTF2XSL_PROTOCOL.length()+3, i) +
                       ":" +
                       urlStr.substring(i+1, urlStr.length());
              url2 = URLFactory.createURL( baseUrl, urlStr );
            }
          }

          // The rules are checked against url2, the unwrapped address, while the stream below is
          // opened from url. A refused address is logged and thrown as MalformedURLException.
          if (!URLFactory.isInternal(url2) && !checkRules(url2)) {
            String errMsg = "Disallowed access URL '"+url2.toExternalForm()+"'.";
            Logger.log( errMsg, Logger.ERROR );
            throw new MalformedURLException(errMsg);
          }
        }

        InputStream is = url.openStream();
        InputSource inSource = new InputSource(is);
        inSource.setPublicId(baseUrlStr);
        // In secure mode urlStr is the trimmed or unwrapped system id; otherwise it is orgUri
        // unchanged.
        inSource.setSystemId(urlStr);
        return inSource;

    }

    private boolean checkRules(URL url) {

      ///////////////////////////////////////////////
      //
      // Rules for checking URL access are read from numbered properties:
      //   xdk-secure-allow-accessNN
      //   xdk-secure-prohibit-accessNN
      // Numbers are checked in order; the first rule covering the URL decides.
      //
      ///////////////////////////////////////////////

      int i=0;
      boolean hasMatch = true;
      String key,val;

      // Numbers must be contiguous, because the first number with neither key ends the scan. When
      // both keys exist for one number, only the allow rule is consulted.
      while(hasMatch) {
        i++;
        key = "xdk-secure-allow-access"+StringUtil.IntToStrLPad(i, 2, '0');
        val = mProps.getProperty(key, null);

        if(val == null ) {
          //////////////////////////////////////////
          //
          // If not found check prohibit-access rules
          //
          key = "xdk-secure-prohibit-access"+StringUtil.IntToStrLPad(i, 2, '0');
          val = mProps.getProperty(key, null);
          if(val != null ) {
            try {
              UrlRule rule = new UrlRule( val, key );
              if(rule.isCovered(url)) {
                return false;
              }
            } catch(XDOException ex) {
              // A rule that UrlRule cannot parse is logged and skipped, and the scan goes on to
              // the next number.
              Logger.log(ex.getMessage(), Logger.ERROR);
            }
          } else {
            hasMatch = false;
          }

        } else {
          //////////////////////////////////////////
          //
          // Check allow-access rules
          //
          try {
            UrlRule rule = new UrlRule( val, key );

            if(rule.isCovered(url)) {
              return true;
            }
          } catch(XDOException ex) {
            Logger.log(ex.getMessage(), Logger.ERROR);
          }
        }

      }

      // No rule covered the URL, so access is refused by default.
      return false;

    }

    public boolean isSecureMode() {
      return mIsSecureMode;
    }
}
