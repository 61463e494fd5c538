/*
 * Reads a delivery configuration XML document with a non-validating SAX parser, using this object
 * as its own document handler, and fills four tables: global properties, channel factories,
 * servers by name and default servers by type. startElement records which element, server or
 * property name is current. characters looks the element's text up in two fixed tables and stores
 * it under a mapped key. endElement clears the default-server flag at the end of each server. The
 * static load methods create and fill an instance, and the getters then read the tables that
 * parsing filled; the parse state lives in instance fields, so one instance handles one document.
 */
package oracle.xdo.delivery;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.config.ConfigLocation;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
   Parse document delivery configuration file and get the repository information.
*/

public class DeliveryConfig extends HandlerBase
{
  /**
   * Keyed by server type; each value is a table holding the default server's name under
   * server-name plus a copy of every property set on that server.
   */
  private Hashtable mDefaultServers = null;
  /**
   * Keyed by server name; each value holds server-type and the server's mapped properties, for
   * example under HOST:String.
   */
  private Hashtable mServers = null;
  /**
   * Global properties, keyed by the mapped name from GLOBAL_PROPS rather than by the name
   * attribute in the document.
   */
  private Hashtable mProps = null;
  /**
   * Channel text keyed by the channel element's name attribute.
   */
  private Hashtable mFactories = null;
  /**
   * The path actually read; stays null when parsing started from a stream or when no path could be
   * found.
   */
  private String    mConfigFile = null;
  /**
   * Set only once a parse has returned without throwing.
   */
  private boolean   isLoaded = false;

  private static final byte SECTION_SERVERS = 1;
  private static final byte SECTION_PROPERTIES = 2;
  private static final byte SECTION_CHANNELS = 3;
  /**
   * SERVER_NAME and SERVER_TYPE are stored inside the per-server tables alongside the mapped
   * property keys, and PROPERTY is the element name used for global properties.
   */
  private static final String SERVER_NAME = "server-name";
  private static final String SERVER_TYPE = "server-type";
  private static final String PROPERTY = "property";

  /**
   * Starts with empty tables, so the table getters return empty tables rather than null even when
   * nothing was parsed.
   */
  protected DeliveryConfig()
  {
    mDefaultServers = new Hashtable();
    mServers = new Hashtable();
    mProps = new Hashtable();
    mFactories = new Hashtable();
  }

  public boolean isLoaded()
  {
    return isLoaded;
  }

  /**
   * Each call builds and parses into a new instance. A null path falls back to the ConfigLocation
   * path, and any read or parse exception propagates to the caller.
   */
  public static DeliveryConfig load(String pConfigFile) throws Exception
  {
    DeliveryConfig config = null;
    config = new DeliveryConfig();
    config.loadConfigFile(pConfigFile);

    return config;
  }

  /**
   * Parses the given stream without closing it, so the caller keeps ownership of the stream;
   * getConfigFile returns null for an instance built this way.
   */
  public static DeliveryConfig load(InputStream pConfig) throws Exception
  {
    DeliveryConfig config = null;
    config = new DeliveryConfig();
    config.loadConfigFile(pConfig);

    return config;
  }

  public String getConfigFile()
  {
    return mConfigFile;
  }

  /**
   * Returns the live table rather than a copy, so any change a caller makes is seen by every later
   * lookup.
   */
  public Hashtable getServers()
  {
    return mServers;
  }

  public Hashtable getFactories()
  {
    return mFactories;
  }

  public Hashtable getProperties()
  {
    return mProps;
  }

  /**
   * Returns null when no server of that type was marked default.
   */
  public Hashtable getDefaultServerProperties(String pType)
  {
    return (Hashtable) mDefaultServers.get(pType);
  }

  public Hashtable getDefaultServers()
  {
    return mDefaultServers;
  }

  /**
   * One entry per server type that has a default; the order follows the Hashtable key enumeration
   * and is not defined.
   */
  public String[] getDefaultServerNames()
  {
    String[] str = new String[mDefaultServers.size()];
    int i = 0;

    Enumeration e = mDefaultServers.keys();
    while (e.hasMoreElements())
    {
      str[i] = (String)((Hashtable) mDefaultServers.get((String)e.nextElement())).get(SERVER_NAME);
      i++;
    }

    return str;
  }

  /**
   * Scans the keys for an exact, case-sensitive match, so the result is the same as looking the
   * type up directly; returns null when that type has no default.
   */
  public String getDefaultServerName(String pServerType)
  {
    String name = null;

    Enumeration e = mDefaultServers.keys();
    while (e.hasMoreElements())
    {
      name = (String)e.nextElement();
      if (name.equals(pServerType))
      {
        return (String)((Hashtable)mDefaultServers.get(name)).get(SERVER_NAME);
      }
    }

    return null;
  }

  /**
   * Names come in Hashtable enumeration order; the array is empty when no servers were parsed.
   */
  public String[] getServerNames()
  {
    String[] names = new String[mServers.size()];

    int i = 0;

    Enumeration e = mServers.keys();
    while (e.hasMoreElements())
    {
      names[i++] = (String)e.nextElement();
    }

    return names;
  }

  /**
   * Collects matching names in a Vector first because the count is not known until the scan ends,
   * then copies them into an array of exactly that size.
   */
  public String[] getServerNames(String pServerType)
  {

    Vector v = new Vector();

    String name = null;
    String value = null;
    Enumeration e = mServers.keys();

    while (e.hasMoreElements())
    {
      name = (String)e.nextElement();
      value = (String)((Hashtable)mServers.get(name)).get(SERVER_TYPE);
      if (value.equals(pServerType))
        v.addElement(name);
    }

    String[] names = new String[v.size()];

    for (int i = 0; i < names.length; i++)
    {
      names[i] = (String)v.elementAt(i);
    }

    return names;
  }

  public Hashtable getServerProperties(String pServerName)
  {
    return (Hashtable)mServers.get(pServerName);
  }

  /**
   * Returns the server's table only when its stored type equals pServerType; an unknown name and a
   * different type both give null. For example, server s1 of type ftp requested with type sftp
   * gives null.
   */
  public Hashtable getServerProperties(String pServerName, String pServerType)
  {
    Hashtable h = (Hashtable)mServers.get(pServerName);

    if (h != null)
    {
      String s = (String)h.get(SERVER_TYPE);
      if ((s != null) && s.equals(pServerType))
      {
        return h;
      }
      else
      {
        return null;
      }
    }

    return null;
  }

  /**
   * Resolves the path, then opens and parses it. When neither an explicit path nor a
   * ConfigLocation path is available, nothing is parsed and isLoaded stays false.
   */
  private void loadConfigFile(String pConfigFile) throws Exception
  {
    // default location, overridden by an explicitly given file
    mConfigFile = ConfigLocation.getPath(1);
    if (pConfigFile != null)
    {
      mConfigFile = pConfigFile;
    }

    if (mConfigFile != null)
    {
      InputStream in = null;
      try
      {
        // Use FileInputStream when I have path to the config file
        in = new BufferedInputStream(new FileInputStream(mConfigFile));

        // Delegates to the stream overload, which sets isLoaded only after the parse returns.
        loadConfigFile(in);
      }
      catch (Exception e)
      {
        throw e;
      }
      finally
      {
      // Closing in finally releases the file whether parsing succeeded or threw. A close failure
      // is swallowed so that it cannot replace an exception already thrown by the parse.
      if (in !=null) {
        try{
          in.close();
        }
        catch (IOException e){}
        in = null;
        }
      }
    }
  }

  /**
   * Registers this object as the document handler, so the callbacks below fill the tables during
   * the parse; validation is off, so no DTD or schema check is made.
   */
  private void loadConfigFile(InputStream in) throws Exception
  {
    SAXParser parser = new SAXParser();
    parser.setValidationMode(false);
    parser.setDocumentHandler(this);
    parser.setPreserveWhitespace(false);

    // The handler callbacks run on this thread, in document order, before parse returns.
    parser.parse(in);

    // set this property true after everything
    isLoaded = true;
  }

  /**
   * Maps the name attribute of a property element to the key its text is stored under in mProps.
   * The part after the colon stays in the key; this class stores every value as the raw text
   * String and does no conversion.
   */
  private static final String[][] GLOBAL_PROPS =
  {
    { "ds-temp-dir",                          "TEMP_DIR:String" },
    { "ds-buffering",                         "BUFFERING_MODE:Boolean" },
    { "ds-ca-cert-file",                      "CA_CERT_FILE:String" },
    { "ds-use-system-proxy-settings",         "USE_SYSTEM_PROXY_SETTINGS:Boolean" },
  };

  /**
   * Rows of server type, child element name and mServers key. characters scans the rows in order
   * and uses the first row whose type and element both match, so a child element that is not
   * listed for its server's type is ignored. For example, host text inside an sftp server is
   * stored under SFTP_HOST:String, while the same element inside an ftp server goes to
   * HOST:String.
   */
  private static final String[][] SERVER_PROPS =
  {
    // Printer
    { "printer",            "host",                   "HOST:String" },
    { "printer",            "filter",                 "FILTER:String" },
    { "printer",            "filterOutputContentType", "FILTER_OUTPUT_CONTENT_TYPE:String" },

    // IPP Printer
    { "ipp_printer",        "host",                   "HOST:String" },
    { "ipp_printer",        "port",                   "PORT:Integer" },
    { "ipp_printer",        "printerName",            "IPP_PRINTER_NAME:String" },
    { "ipp_printer",        "uri",                    "URI:String" },
    { "ipp_printer",        "username",               "USERNAME:String" },
    { "ipp_printer",        "password",               "PASSWORD:String" },
    { "ipp_printer",        "authType",               "AUTHTYPE:String" },
    { "ipp_printer",        "encType",                "ENCTYPE:String" },
    { "ipp_printer",        "proxyHost",              "PROXY_HOST:String" },
    { "ipp_printer",        "proxyPort",              "PROXY_PORT:Integer" },
    { "ipp_printer",        "proxyUsername",          "PROXY_USERNAME:String" },
    { "ipp_printer",        "proxyPassword",          "PROXY_PASSWORD:String" },
    { "ipp_printer",        "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "ipp_printer",        "filter",                 "FILTER:String" },
    { "ipp_printer",        "filterOutputContentType", "FILTER_OUTPUT_CONTENT_TYPE:String" },

    // IPP Fax
    { "ipp_fax",            "host",                   "HOST:String" },
    { "ipp_fax",            "port",                   "PORT:Integer" },
    { "ipp_fax",            "printerName",            "IPP_PRINTER_NAME:String" },
    { "ipp_fax",            "uri",                    "URI:String" },
    { "ipp_fax",            "username",               "USERNAME:String" },
    { "ipp_fax",            "password",               "PASSWORD:String" },
    { "ipp_fax",            "authType",               "AUTHTYPE:String" },
    { "ipp_fax",            "encType",                "ENCTYPE:String" },
    { "ipp_fax",            "proxyHost",              "PROXY_HOST:String" },
    { "ipp_fax",            "proxyPort",              "PROXY_PORT:Integer" },
    { "ipp_fax",            "proxyUsername",          "PROXY_USERNAME:String" },
    { "ipp_fax",            "proxyPassword",          "PROXY_PASSWORD:String" },
    { "ipp_fax",            "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "ipp_fax",            "filter",                 "FILTER:String" },
    { "ipp_fax",            "filterOutputContentType", "FILTER_OUTPUT_CONTENT_TYPE:String" },

    // RightFax
    { "rightfax",           "host",                   "HOST:String" },
    { "rightfax",           "port",                   "PORT:Integer" },
    { "rightfax",           "uri",                    "URI:String" },
    { "rightfax",           "username",               "USERNAME:String" },
    { "rightfax",           "password",               "PASSWORD:String" },
    { "rightfax",           "authType",               "AUTHTYPE:String" },
    { "rightfax",           "encType",                "ENCTYPE:String" },
    { "rightfax",           "proxyHost",              "PROXY_HOST:String" },
    { "rightfax",           "proxyPort",              "PROXY_PORT:Integer" },
    { "rightfax",           "proxyUsername",          "PROXY_USERNAME:String" },
    { "rightfax",           "proxyPassword",          "PROXY_PASSWORD:String" },
    { "rightfax",           "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "rightfax",           "filter",                 "FILTER:String" },
    { "rightfax",           "filterOutputContentType", "FILTER_OUTPUT_CONTENT_TYPE:String" },

    // SMTP Email
    { "smtp_email",         "host",                   "HOST:String" },
    { "smtp_email",         "port",                   "PORT:Integer" },
    { "smtp_email",         "username",               "USERNAME:String" },
    { "smtp_email",         "password",               "PASSWORD:String" },
    { "smtp_email",         "authType",               "AUTHTYPE:String" },
    { "smtp_email",         "filter",                 "FILTER:String" },
    { "smtp_email",         "secureConnection",       "SMTP_SECURE_CONNECTION:String" },
    { "smtp_email",         "proxyHost",              "PROXY_HOST:String" },
    { "smtp_email",         "proxyPort",              "PROXY_PORT:Integer" },

    // WebDAV
    { "webdav",             "host",                   "HOST:String" },
    { "webdav",             "port",                   "PORT:Integer" },
    { "webdav",             "uri",                    "URI:String" },
    { "webdav",             "username",               "USERNAME:String" },
    { "webdav",             "password",               "PASSWORD:String" },
    { "webdav",             "authType",               "AUTHTYPE:String" },
    { "webdav",             "encType",                "ENCTYPE:String" },
    { "webdav",             "proxyHost",              "PROXY_HOST:String" },
    { "webdav",             "proxyPort",              "PROXY_PORT:Integer" },
    { "webdav",             "proxyUsername",          "PROXY_USERNAME:String" },
    { "webdav",             "proxyPassword",          "PROXY_PASSWORD:String" },
    { "webdav",             "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "webdav",             "filter",                 "FILTER:String" },

    // HTTP
    { "http",               "host",                   "HOST:String" },
    { "http",               "port",                   "PORT:Integer" },
    { "http",               "uri",                    "URI:String" },
    { "http",               "username",               "USERNAME:String" },
    { "http",               "password",               "PASSWORD:String" },
    { "http",               "authType",               "AUTHTYPE:String" },
    { "http",               "encType",                "ENCTYPE:String" },
    { "http",               "proxyHost",              "PROXY_HOST:String" },
    { "http",               "proxyPort",              "PROXY_PORT:Integer" },
    { "http",               "proxyUsername",          "PROXY_USERNAME:String" },
    { "http",               "proxyPassword",          "PROXY_PASSWORD:String" },
    { "http",               "proxyAuthType",          "PROXY_AUTHTYPE:String" },

    // SFTP
    { "sftp",               "host",                   "SFTP_HOST:String" },
    { "sftp",               "port",                   "SFTP_PORT:Integer" },
    { "sftp",               "username",               "SSH_USERNAME:String" },
    { "sftp",               "password",               "SFTP_PASSWORD:String" },
    { "sftp",               "filter",                 "FILTER:String" },
    { "sftp",               "authType",               "SFTP_AUTH_TYPE:Integer" },
    { "sftp",               "privateKeyFile",         "SSH_PRIVATEKEY_FILE:String" },
    { "sftp",               "privateKeyPassword",     "SSH_PRIVATEKEY_PASSWORD:String" },
    { "sftp",               "addPartExtInTransfer",   "ADD_PARTEXT_IN_TRANSFER:String" },
    { "sftp",               "proxyHost",              "PROXY_HOST:String" },
    { "sftp",               "proxyPort",              "PROXY_PORT:Integer" },
    { "sftp",               "proxyUsername",          "PROXY_USERNAME:String" },
    { "sftp",               "proxyPassword",          "PROXY_PASSWORD:String" },
    { "sftp",               "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "sftp",               "hostKeyFingerprint",     "SFTP_HOSTKEY_FINGERPRINT:String" },
    { "sftp",               "retry",                  "RETRY:Integer" },
    { "sftp",               "retryInterval",          "RETRY_INTERVAL:Integer" },

    // AS2
    { "as2",                "host",                   "HOST:String" },
    { "as2",                "port",                   "PORT:Integer" },
    { "as2",                "uri",                    "URI:String" },
    { "as2",                "username",               "USERNAME:String" },
    { "as2",                "password",               "PASSWORD:String" },
    { "as2",                "authType",               "AUTHTYPE:String" },
    { "as2",                "encType",                "ENCTYPE:String" },
    { "as2",                "proxyHost",              "PROXY_HOST:String" },
    { "as2",                "proxyPort",              "PROXY_PORT:Integer" },
    { "as2",                "proxyUsername",          "PROXY_USERNAME:String" },
    { "as2",                "proxyPassword",          "PROXY_PASSWORD:String" },
    { "as2",                "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "as2",                "filter",                 "FILTER:String" },

    // FTP
    { "ftp",                "host",                   "HOST:String" },
    { "ftp",                "port",                   "PORT:Integer" },
    { "ftp",                "username",               "USERNAME:String" },
    { "ftp",                "password",               "PASSWORD:String" },
    { "ftp",                "filter",                 "FILTER:String" },
    { "ftp",                "passiveMode",            "FTP_PASSIVE_MODE:String" },
    { "ftp",                "addPartExtInTransfer",   "ADD_PARTEXT_IN_TRANSFER:String" },
    { "ftp",                "proxyHost",              "PROXY_HOST:String" },
    { "ftp",                "proxyPort",              "PROXY_PORT:Integer" },
    { "ftp",                "proxyUsername",          "PROXY_USERNAME:String" },
    { "ftp",                "proxyPassword",          "PROXY_PASSWORD:String" },
    { "ftp",                "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "ftp",                "retry",                  "RETRY:Integer" },
    { "ftp",                "retryInterval",          "RETRY_INTERVAL:Integer" },

    // External command
    { "external",           "command",                "EXTERNAL_DELIVERY_COMMAND:String" },
    { "external",           "filter",                 "FILTER:String" },

    // WCC
    { "wcc",                "uri",                    "URI:String" },
    { "wcc",                "username",               "USERNAME:String" },
    { "wcc",                "password",               "PASSWORD:String" },
    { "wcc",                "filter",                 "FILTER:String" },

    // ODCS
    { "odcs",               "uri",                    "URI:String" },
    { "odcs",               "username",               "USERNAME:String" },
    { "odcs",               "password",               "PASSWORD:String" },

    // CNS Email
    { "cns_email",          "uri",                    "URI:String" },
    { "cns_email",          "token",                  "CNS_TOKEN:String" },
    { "cns_email",          "filter",                 "FILTER:String" },

    // Object storage
    { "objectstorage",      "uri",                    "URI:String" },
    { "objectstorage",      "username",               "USERNAME:String" },
    { "objectstorage",      "password",               "PASSWORD:String" },
    { "objectstorage",      "token",                  "OSC_AUTH_TOKEN:String" },
    { "objectstorage",      "authURL",                "OSC_AUTH_URL:String" },
    { "objectstorage",      "proxyHost",              "PROXY_HOST:String" },
    { "objectstorage",      "proxyPort",              "PROXY_PORT:Integer" },
    { "objectstorage",      "proxyUsername",          "PROXY_USERNAME:String" },
    { "objectstorage",      "proxyPassword",          "PROXY_PASSWORD:String" },
    { "objectstorage",      "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "objectstorage",      "filter",                 "FILTER:String" },

    // IaaS object storage
    { "iaas_objectstorage", "uri",                    "URI:String" },
    { "iaas_objectstorage", "tenancyOCID",            "OSS_TENENCY_OCID:String" },
    { "iaas_objectstorage", "userOCID",               "OSS_USER_OCID:String" },
    { "iaas_objectstorage", "publicKeyFingerprint",   "OSS_PUBLICKEY_FINGERPRINT:String" },
    { "iaas_objectstorage", "privateKeyFile",         "OSS_PRIVATEKEY_FILE:String" },
    { "iaas_objectstorage", "privateKeyPassphrase",   "OSS_PRIVATEKEY_PASSPHRASE:String" },
    { "iaas_objectstorage", "namespace",              "OSS_NAMESPACE_NAME:String" },
    { "iaas_objectstorage", "compartmentID",          "OSS_COMPARTMENT_ID:String" },
    { "iaas_objectstorage", "proxyHost",              "PROXY_HOST:String" },
    { "iaas_objectstorage", "proxyPort",              "PROXY_PORT:Integer" },
    { "iaas_objectstorage", "proxyUsername",          "PROXY_USERNAME:String" },
    { "iaas_objectstorage", "proxyPassword",          "PROXY_PASSWORD:String" },
    { "iaas_objectstorage", "proxyAuthType",          "PROXY_AUTHTYPE:String" },
    { "iaas_objectstorage", "filter",                 "FILTER:String" },
  };

  private static final String CHANNEL = "channel";
  private static final String SERVER = "server";
  private static final String SERVERS = "servers";
  private static final String PROPERTIES = "properties";
  private static final String CHANNELS = "channels";
  private static final String NAME = "name";
  private static final String TYPE = "type";
  private static final String DEFAULT = "default";

  private static final String TRUE = "true";

  private byte mCurrentSection = 0;
  /**
   * Name of the most recently started element; characters uses it to choose a table, and it is not
   * cleared when an element ends.
   */
  private String mCurrentElementName = null;
  /**
   * The type and name attributes of the most recent server element stay set until the next server
   * element replaces them, so property text is filed under the last server started.
   */
  private String mCurrentServerType = null;
  private String mCurrentServerName = null;
  private String mCurrentPropertyName = null;
  /**
   * True between the start and the end of a server marked default="true"; while it is set,
   * setServerProperty mirrors every property into mDefaultServers.
   */
  private boolean mIsDefaultServer = false;
  /**
   * Reset to true by each startElement and cleared after the first text chunk, so later chunks of
   * the same element are appended instead of overwriting.
   */
  private boolean mNewText = true;

  /**
   * Scratch fields reused by the attribute loops in startElement.
   */
  private String name = null;
  private String value = null;
  private String type = null;

  /**
   * Dispatches text by the current element. A property element goes to mProps through
   * GLOBAL_PROPS, a channel element goes straight to mFactories, and any other element is tried
   * against SERVER_PROPS for the current server type; text that matches nothing is dropped.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException
  {

    int i = 0;

    // text is a global property, a server property or a channel factory
    if (mCurrentElementName.equals(PROPERTY))
    {
      // A property whose name attribute is not in GLOBAL_PROPS is ignored.
      for (i = 0; i < GLOBAL_PROPS.length; i++)
      {
        if (GLOBAL_PROPS[i][0].equals(mCurrentPropertyName))
        {
          mProps.put(GLOBAL_PROPS[i][1],
                    new String(ch, start, length));
          return;
        }
      }
    }
    else if (!mCurrentElementName.equals(CHANNEL))
    {
      for (i = 0; i < SERVER_PROPS.length; i++)
      {
        if (SERVER_PROPS[i][0].equals(mCurrentServerType) &&
            SERVER_PROPS[i][1].equals(mCurrentElementName))
        {
          String text = new String(ch, start, length);
          // SAX may deliver one element's text in several chunks. On a later chunk the value
          // stored so far is read back and the new chunk is appended; for example, chunks "ho" and
          // "st1" leave host1.
          if (!mNewText)
          {
            text = (String)((Hashtable)mServers.get(mCurrentServerName)).get(SERVER_PROPS[i][2]) + text;
          }
          mNewText = false;
          setServerProperty(SERVER_PROPS[i][2], text);
          return;
        }
      }
    }
    else
    {
      // A repeated channel name replaces the earlier entry.
      mFactories.put(mCurrentPropertyName, new String(ch, start, length));
    }
  }

  /**
   * Set a property of the current server, and also of the default server
   * of its type when the current server is the default one
   * @param pName name of server property
   * @param pValue value of server property
   *
   */
  private void setServerProperty(String pName, String pValue)
  {
    ((Hashtable)mServers.get(mCurrentServerName)).put(pName, pValue);
    // startElement created the default table for this type, so this put lands next to that table's
    // server-name entry.
    if (mIsDefaultServer)
    {
       ((Hashtable)mDefaultServers.get(mCurrentServerType)).put(pName, pValue);
    }

  }

  @Override
  public void endDocument() throws SAXException
  {

  }

  @Override
  public void endElement(String elementName) throws SAXException
  {

    // Clearing the flag here keeps a following server that has no default attribute from
    // inheriting this server's default status.
    if (elementName.equals(SERVER))
    {
      mIsDefaultServer = false;
    }
  }

  @Override
  public void startDocument() throws SAXException
  {
  }

  /**
   * Sets the current element and resets the text flag for every element. It records the section
   * for the servers, properties and channels wrappers, and reads attributes for server, property
   * and channel elements.
   */
  @Override
  public void startElement(String elementName, AttributeList attributes) throws
      SAXException
  {
    Hashtable h;
    int i = 0;

    mCurrentElementName = elementName;
    mNewText = true;
    if(elementName.equals(SERVERS))
    {
       mCurrentSection = SECTION_SERVERS;
       return;
    }

    if(elementName.equals(PROPERTIES))
    {
       mCurrentSection = SECTION_PROPERTIES;
       return;
    }

    if(elementName.equals(CHANNELS))
    {
       mCurrentSection = SECTION_CHANNELS;
       return;
    }
    else if (elementName.equals(SERVER))
    {
       // Attribute order does not matter because name, type and default are each picked out by
       // name; a default value other than exactly true clears the flag.
       for (i = 0; i < attributes.getLength(); i++)
       {
         name = attributes.getName(i);
         type = attributes.getType(i);
         value = attributes.getValue(i);
         if (name.equals(NAME))
         {
           mCurrentServerName = value;
         }
         if (name.equals(TYPE))
         {
           mCurrentServerType = value;
         }
         if (name.equals(DEFAULT))
         {
           if (value.equals(TRUE))
           {
             mIsDefaultServer = true;
           }
           else
           {
             mIsDefaultServer = false;
           }
         }
       }

       // Registers the server before its children are read, so characters and setServerProperty
       // can find its table; a repeated server name replaces the earlier table.
       h = new Hashtable();
       h.put(SERVER_TYPE, mCurrentServerType);
       mServers.put(mCurrentServerName, h);
       // Example: a server element with name s1, type ftp and default true adds s1 to mServers
       // with server-type ftp, and sets the ftp entry of mDefaultServers to a table with
       // server-name s1. A later default server of type ftp replaces that entry.
       if (mIsDefaultServer)
       {
         h = new Hashtable();
         h.put(SERVER_NAME, mCurrentServerName);
         mDefaultServers.put(mCurrentServerType, h);
       }
    }
    else if (elementName.equals(PROPERTY) || elementName.equals(CHANNEL))
    {
       // Only the name attribute is kept. It selects the GLOBAL_PROPS row for property text and
       // becomes the mFactories key for channel text.
       for (i = 0; i < attributes.getLength(); i++)
       {
         name = attributes.getName(i);
         type = attributes.getType(i);
         value = attributes.getValue(i);
         if (name.equals(NAME))
         {
           mCurrentPropertyName = value;
         }
       }
    }
  }
}
