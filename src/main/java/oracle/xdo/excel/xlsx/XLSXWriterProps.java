/*
 * Holds the writer's settings as public fields. init sets the defaults, setProperties overrides
 * them from known Properties keys and ignores any others, and getProperties turns them back into a
 * Properties object, which XLSXWriter.close passes to the encryptor.
 */
package oracle.xdo.excel.xlsx;

import java.util.Enumeration;
import java.util.Properties;

import oracle.xdo.generator.pdf.PropsUtil;

/**
 * XLSXWriter properties.
 */
public class XLSXWriterProps {
    /** Scalable mode activated.
     */
    public boolean mScalableMode;
    /** Hide BI Publisher version number.
     */
    public boolean mHideVersionNumber;
    /** System temporary directory
     */
    public String mSystemTempDir;
    /** Open password
     */
    public String mOpenPassword;
    
    public XLSXWriterProps() {
        init();
    }

    /** initialize properties
     */
    public void init() {
        // Scalable mode is on unless "xlsx-scalable" turns it off, and the temp dir defaults to
        // the JVM's java.io.tmpdir.
        mScalableMode = true;
        mHideVersionNumber = false;
        mSystemTempDir = System.getProperty("java.io.tmpdir");
        mOpenPassword = null;
    }

    /** set properties
     */
    public void setProperties(Properties props) {
        // keys() and get() come from Hashtable, so only entries stored directly in props are read
        // and defaults chained into a Properties object are ignored.
        Enumeration e = props.keys();
        while(e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = (String) props.get(key);
            setProperty(key, val);
        }
    }

    /**
     * Only a case-insensitive "true" gives true; any other text, such as "yes" or "1", gives
     * false.
     */
    private boolean stringToBoolean(String b) {
      if(b.equalsIgnoreCase("true"))
        return true;
      else
        return false;
    }
    
    /** set a property
     */
    public void setProperty(String key, String val) {
        if(key.equals("xlsx-scalable")) {
            mScalableMode = stringToBoolean(val);
        } else if(key.equals("hide-bip-version-number")) {
            mHideVersionNumber = stringToBoolean(val);
        } else if(key.equals("system-temp-dir")) {
            mSystemTempDir = val;
        } else if(key.equals("xlsx-open-password")) {
            mOpenPassword = val;
        }
        
    }

    /** get XLSX properties
     */
    public Properties getProperties() {
        Properties props = new Properties();
        PropsUtil.putBoolean(props, "xlsx-scalable", mScalableMode);
        PropsUtil.putBoolean(props, "hide-bip-version-number", mHideVersionNumber);
        PropsUtil.putString(props, "system-temp-dir", mSystemTempDir);
        PropsUtil.putString(props, "xlsx-open-password", mOpenPassword);
        return props;
    }

    /** check if open password-protected
     */
    public boolean isOpenPasswordSet() {
        // An empty password counts as unset, so neither a temp file nor encryption is used.
        if(mOpenPassword != null && !mOpenPassword.equals("")) {
            return true;
        }
        return false;
    }

}
