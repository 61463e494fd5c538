package oracle.xdo.template.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.XDOException;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.template.PropertyManager;

/*
 * Convert an Excel template into an XSL stylesheet
 *
 */
public class Excel2XSLParser
{
  public static final String RCS_ID =
    "$Header: xdo/src/oracle/xdo/template/excel/Excel2XSLParser.java /main/4 2010/07/28 21:54:27 devuser Exp $";

  /**
   * The setters forward to mExcelCtl, and process hands it the system-level configuration for the
   * locale, so all configuration must be set before process runs.
   */
  private       ExcelController   mExcelCtl        = new ExcelController();
  private       String            mLocale         = LocaleUtil.getDefaultLocaleString();
  
  // The document-level settings: the set mExcelCtl holds, which its stream, path and name/value
  // setters add to.
  private       Properties        mDocProps        = new Properties();
  private       PropertyManager   mPropertyManager = new PropertyManager();

  public Excel2XSLParser()
  {
    mExcelCtl.setConfig( mDocProps );
  }

  /**
   * Set XSL locale
   * @param locale
   */
  public void setLocale(String locale)
  {
    // The locale is validated before it is stored, and the validated value is what reaches the
    // property manager.
    mLocale = LocaleUtil.validate(locale);
    mPropertyManager.setLocale(mLocale);
  }

  /**
   * Set XSL locale
   * @param locale
   */
  public void setLocale(Locale locale)
  {
    // Converts the Locale to its string form so it takes the same validation path.
    setLocale(LocaleUtil.getLocaleString(locale));
  }
  
  /**
   * Same effect as setConfig(Properties).
   */
  public final void setProperties( Properties prop )
  {
    setConfig( prop );
  }

  public void setConfig( String propName, String propValue )
  {
    mExcelCtl.setConfig( propName, propValue );
  }

  public void setConfig( Properties prop )
  {
    mDocProps = prop;
    mExcelCtl.setConfig( prop );
  }

  public void setConfig( InputStream docLevelConfigStream ) throws IOException
  {
    mExcelCtl.setConfig( docLevelConfigStream );
  }

  /**
   * Takes a config file path, not a property name.
   */
  public void setConfig( String docLevelConfigPath ) throws IOException
  {
    mExcelCtl.setConfig( docLevelConfigPath );
  }

  public void setExtractXLIFF( boolean extractXLIFF )
  {
    mExcelCtl.setExtractXLIFF( extractXLIFF );
  }

  public void setTemplate( String excelFile ) throws IOException
  {
    mExcelCtl.setTemplate(excelFile);
  }
  
  public void setTemplate( InputStream excelTemplateStream )
  {
    mExcelCtl.setTemplate(excelTemplateStream);
  }  

  public void setXSLOutput( String outFile )
  {
    mExcelCtl.setXSLOutput( outFile );
  }

  public void setXLIFFOutput(OutputStream outStream)
  {
    mExcelCtl.setXLIFFOutput(outStream);
  }

  public void setXLIFFOutput( String path ) throws IOException
  {
    mExcelCtl.setXLIFFOutput(path);
  }

  public void process() throws IOException, XDOException
  {
    // The system-level configuration for the locale, with the document-level settings over it.
    Properties props = mPropertyManager.getRuntimeProperties();
    if (mDocProps != null)
      props.putAll( mDocProps );
    mExcelCtl.setConfig( props );
	mExcelCtl.generateXSL();
  }

}
