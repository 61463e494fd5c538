package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.util.Hashtable;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.pdf.PropsUtil;

/**
 * Holds the converter's font settings, set from string keys and values.
 */
public class PDF2PCLFontProps {

  /**
   * The system's temporary directory.
   * Given by the system property "java.io.tmpdir".
   */
  public String mSystemTempDir;

  /**
   * The path of the font mapping configuration file.
   */
  private String mFontMapConfFile = null;

  /**
   * The font mapping retrieved from a XML file.
   * Key: the PDF font name, e.g. "/Arial".
   * Value: the PCL font properties keyed by attribute name, e.g. "typeface" or "symbolSet".
   */
  public Hashtable<String,Hashtable<String,String>> mFontMappings;


  public PDF2PCLFontProps() {
    init();
  }

  public void init() {
    mSystemTempDir = System.getProperty("java.io.tmpdir");
    mFontMapConfFile = null;
    mFontMappings = null;
  }

  /**
   * Unknown keys are ignored. A failed mapping load is only logged, and the earlier mappings and
   * path are kept.
   */
  public void setProperty(String key, String val) {
    if (key.equals("system-temp-dir")) {
      mSystemTempDir = val;
    }
    else if (key.equals("pcl-fontmap-config-file")) {
      try {
        PCLFontMapping mapper = new PCLFontMapping();
        mapper.load(val);
        mFontMappings = mapper.getMappings();

        // The path is recorded only after a successful load, so getProperties reports null
        // otherwise.
        mFontMapConfFile = val;
      }
      catch (Exception e) {
        Logger.log("PDF2PCLFontProps: " +
                   "Failed to load font mapping configuration from XML. " + e.getMessage(), 
                   Logger.EXCEPTION);
      }
    }
  }

  public void getProperties(Properties props) {
    PropsUtil.putString(props, "system-temp-dir", mSystemTempDir);   
    PropsUtil.putString(props, "pcl-fontmap-config-file", mFontMapConfFile);
  }



};
