package oracle.xdo.template.mobile.dms.service.render;

import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.IDataSetService;
import oracle.xdo.template.mobile.dms.api.IReportingService;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.IViewAccessor;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.util.DMSConstants;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;

/**
 * Base of the renderers that write one template of a report as XSL-FO, into the writer of the
 * service that renders the report.
 */
public abstract class FoRenderer
{
  /**
   * One logger shared by every renderer in this package.
   */
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");

  protected Template mTemplate;
  protected IDataSetService mReportingService;
  /** The document renderer this one writes for, when it has one. */
  protected FoDocumentRenderer mOwner;

  public FoRenderer(Template template, IReportingService reportingService)
  {
    mTemplate = template;
    mReportingService = reportingService;
  }

  public FoRenderer(Template template, FoDocumentRenderer owner)
  {
    mTemplate = template;
    // The owner must not be null. The data set service comes from it, so this renderer writes into
    // the same writer as its owner.
    mReportingService = owner.getDataSetService();
    mOwner = owner;
  }

  abstract void render(IViewAccessor viewAccessor) throws XDODmsException;

  protected XMLStreamWriter getWriter()
  {
    // The writer is fetched from the service on every call, so output always goes to whatever
    // writer the service holds at that moment.
    return mReportingService.getXmlStreamWriter();
  }

  /**
   * Writes the style properties among the given ones as FO attributes of the element just
   * started; pixel measures become points.
   */
  protected void writeFoProperties(Map<String, String> props) throws XMLStreamException
  {
    XMLStreamWriter xsw = getWriter();
    for (Map.Entry<String, String> ent : props.entrySet())
    {
      String key = ent.getKey();
      String value = ent.getValue();
      // Keys outside the supported CSS keys, "display", and null or empty values are skipped, so
      // no attribute is ever written with an empty value.
      if (!IData.SUPPORTED_CSS_KEYS.contains(key) || "display".equals(key) || value == null || value.length() == 0)
        continue;
      // Any value containing "px" anywhere is passed whole to the compound converter; other values
      // are written unchanged.
      xsw.writeAttribute(key, value.contains("px") ? DMSDataUtil.convertCompoundMeasure(value) : value);
    }
  }

  protected void startFo(String localName) throws XMLStreamException
  {
    getWriter().writeStartElement(DMSConstants.FO_NAMESPACE, localName);
  }

  /** An FO block holding a text. */
  protected void writeBlock(String text, Map<String, String> props) throws XMLStreamException
  {
    startFo("block");
    if (props != null)
      writeFoProperties(props);
    // Null text is written as no characters, and the block is still closed.
    getWriter().writeCharacters(text == null ? "" : text);
    getWriter().writeEndElement();
  }

  /** A block holding an external graphic of base64 image data, at the given size where there is one. */
  protected void writeGraphic(String contentType, String base64, String width, String height) throws XMLStreamException
  {
    startFo("block");
    // Attributes written next go on this empty external-graphic element, not on the block; the end
    // call below closes the block.
    getWriter().writeEmptyElement(DMSConstants.FO_NAMESPACE, "external-graphic");
    // The data must not be null. Whitespace is removed so that line-wrapped base64 still forms a
    // single data URL.
    getWriter().writeAttribute("src", "url(data:" + contentType + ";base64," + base64.replaceAll("\\s", "") + ")");
    if (width != null && width.length() > 0)
      getWriter().writeAttribute("content-width", width);
    if (height != null && height.length() > 0)
      getWriter().writeAttribute("content-height", height);
    getWriter().writeEndElement();
  }
}
