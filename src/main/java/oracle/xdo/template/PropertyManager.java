package oracle.xdo.template;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.config.ConfigReader;
import oracle.xdo.common.log.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the configuration of one processing run. The runtime properties are the system-level
 * configuration (the configuration file found by ConfigLocation) overlaid with the document-level
 * settings given through setConfig; each setConfig call adds to the settings given before.
 */
public class PropertyManager
{
  /**
   * Only document-level settings are held; the system configuration is read again on every
   * getRuntimeProperties call.
   */
  private Properties mDocProps = new Properties();
  private String mLocale = null;

  public PropertyManager()
  {
  }

  /**
   * Adds document-level properties; a later value replaces an earlier one of the same name.
   */
  public void setConfig(Properties props)
  {
    if (props != null)
    {
      // The entries are copied, so later changes to props are not seen.
      mDocProps.putAll(props);
    }
  }

  /**
   * Adds the properties of a configuration document:
   * &lt;config&gt;&lt;property name="..."&gt;value&lt;/property&gt;...&lt;/config&gt;
   */
  public void setConfig(InputStream in)
  {
    if (in == null) return;
    try
    {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setExpandEntityReferences(false);
      // A document with a DOCTYPE fails to parse; the failure is only logged and nothing is added.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
      // Property elements are found at any depth, in document order. A later duplicate name wins,
      // and an empty name is skipped.
      NodeList props = root.getElementsByTagName("property");
      for (int i = 0; i < props.getLength(); i++)
      {
        Element prop = (Element) props.item(i);
        String name = prop.getAttribute("name");
        if (name.length() > 0)
        {
          mDocProps.setProperty(name, prop.getTextContent().trim());
        }
      }
    }
    catch (Exception e)
    {
      // Parsing completes before any property is added, so a parse failure adds nothing. The
      // caller gets no exception.
      Logger.log("Failed to read the configuration: " + e.getMessage(), Logger.EXCEPTION);
    }
  }

  /**
   * Adds the properties of the configuration document at the given path.
   */
  public void setConfig(String path)
  {
    if (path == null) return;
    try (InputStream in = new FileInputStream(path))
    {
      setConfig(in);
    }
    catch (IOException e)
    {
      Logger.log("Failed to read the configuration " + path + ": " + e.getMessage(), Logger.EXCEPTION);
    }
  }

  public void setLocale(String locale)
  {
    mLocale = locale;
  }

  /**
   * The properties in force: system-level configuration for the locale, then the document-level
   * settings over it.
   */
  public Properties getRuntimeProperties()
  {
    Properties props = new Properties();
    String sysConfig = ConfigLocation.getPath(0);
    // With no system configuration only the document settings apply.
    if (sysConfig != null)
    {
      try
      {
        props.putAll(ConfigReader.read(sysConfig, mLocale));
      }
      catch (IOException e)
      {
        // A failed read is only logged; the run continues with the document settings.
        Logger.log("Failed to read the configuration " + sysConfig + ": " + e.getMessage(), Logger.EXCEPTION);
      }
    }
    // Document settings replace system values of the same name.
    props.putAll(mDocProps);
    return props;
  }
}
