/*
 * Writes a text box template as XSL-FO elements to the reporting service's XMLStreamWriter. render
 * opens one fo:block, or an fo:inline when the template's display attribute is "inline", writes
 * the header level and FO properties, then hands each top-level item to renderItem. renderItem
 * recurses through divs, spans and anchors, and writes text, FO objects and line breaks. Each
 * element is opened and closed within the same method, so nesting stays balanced unless an
 * exception escapes. Stream failures and unexpected failures are logged and rethrown as
 * XDODmsException.
 */
package oracle.xdo.template.mobile.dms.service.render;

import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.IReportingService;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.api.internal.TextBoxTemplate;
import oracle.xdo.template.mobile.dms.common.IViewAccessor;
import oracle.xdo.template.mobile.dms.common.XDODmsException;

public class TextBoxRenderer extends FoRenderer
{
    String mTextContent  = "";
    TextBoxTemplate  mTextBoxTemplate = null;
    /**
     * Set only when the display attribute equals "inline" exactly. Any other value, or no value,
     * gives a block.
     */
    boolean bDisplayInline = false;

    /**
     * The template must be a TextBoxTemplate, or the cast below throws. The display mode and text
     * content are read once, here.
     */
    public TextBoxRenderer (Template template, IReportingService reportingService)
    {
        super (template, reportingService);
        mTextBoxTemplate = (TextBoxTemplate) template;
        if ("inline".equals (mTextBoxTemplate.getAttributes ().get ("display")))
            bDisplayInline = true;
        mTextContent = mTextBoxTemplate.getTextContent ();
    }

    /**
     * Same setup as the other constructor, but attached to an owning document renderer instead of
     * a reporting service.
     */
    public TextBoxRenderer (Template template, FoDocumentRenderer owner)
    {
        super (template, owner);
        mTextBoxTemplate = (TextBoxTemplate) template;
        if ("inline".equals (mTextBoxTemplate.getAttributes ().get ("display")))
            bDisplayInline = true;
        mTextContent = mTextBoxTemplate.getTextContent ();
    }

    /**
     * Must run right after writeStartElement and before any content, because StAX accepts
     * attributes only while a start tag is still open. Each key and value is written as given.
     */
    void renderItemProperties (TextBoxTemplate.Item item, XMLStreamWriter xsw) throws XMLStreamException
    {
        Map<String, String> props = item.getItemProperties ();
        for (Map.Entry<String, String> ent : props.entrySet ())
        {
            xsw.writeAttribute (ent.getKey (), ent.getValue ());
        }
    }

    /**
     * Dispatches on the item's concrete type. A null item, or a type not listed here, writes
     * nothing.
     */
    void renderItem (TextBoxTemplate.Item item, XMLStreamWriter xsw) throws XDODmsException
    {
        // A null item gets an empty name in the error messages below.
        String itemName = (item != null ? item.getItemName () : "");
        try
        {
            if (item instanceof TextBoxTemplate.Div)
            {
                List<TextBoxTemplate.Item>children = item.getChildItems ();
                // A div with no child list writes nothing, not even an empty block.
                if (children != null)
                {
                    xsw.writeStartElement ("http://www.w3.org/1999/XSL/Format", "block");
                    renderItemProperties (item, xsw);
                    if (children != null)
                    {
                        for (TextBoxTemplate.Item child : children)
                        {
                            renderItem (child, xsw);
                        }
                    }
                    xsw.writeEndElement ();
                }
            }
            else if (item instanceof TextBoxTemplate.Span)
            {
                List<TextBoxTemplate.Item>children = item.getChildItems ();
                if (children != null)
                {
                    xsw.writeStartElement ("http://www.w3.org/1999/XSL/Format", "inline");
                    // Keeps the spaces inside the span's text instead of letting them collapse.
                    xsw.writeAttribute ("xml:space", "preserve");
                    renderItemProperties (item, xsw);
                    if (children != null)
                    {
                        for (TextBoxTemplate.Item child : children)
                        {
                            renderItem (child, xsw);
                        }
                    }
                    xsw.writeEndElement ();
                }
            }
            else if (item instanceof TextBoxTemplate.Text)
            {
                xsw.writeCharacters  (((TextBoxTemplate.Text) item).getTextContent ());
            }
            else if (item instanceof TextBoxTemplate.Object)
            {
                TextBoxTemplate.Object obj = (TextBoxTemplate.Object) item;
                String tag = obj.getFoTagName ();
                // An object with no FO tag name is skipped entirely.
                if (tag != null)
                {
                    xsw.writeStartElement ("http://www.w3.org/1999/XSL/Format",  tag);
                    Map<String, String> props  = obj.getFoProperties ();
                    // FO properties are written before any text, while the start tag can still
                    // take attributes.
                    if (props != null) writeFoProperties (props);
                    // Only date/time objects get text content. Any other object is written as an
                    // empty element.
                    if (obj.isDateTimeObject ())
                    {
                        xsw.writeCharacters (obj.getDatetimeValue ());
                    }
                    xsw.writeEndElement ();
                }
            }
            else if (item instanceof TextBoxTemplate.Br)
            {
                renderSingleLineBreak (xsw, (TextBoxTemplate.Br) item);
            }
            else if (item instanceof TextBoxTemplate.Anchor)
            {
                TextBoxTemplate.Anchor anchor = (TextBoxTemplate.Anchor) item;
                xsw.writeStartElement ("http://www.w3.org/1999/XSL/Format",  "basic-link");
                xsw.writeAttribute ("external-destination", anchor.getHRef ());
                String decoration = anchor.getTextDecoration ();
                // A null decoration and "none" both leave text-decoration off the link.
                if (decoration != null && ! decoration.equals ("none"))
                {
                    xsw.writeAttribute ("text-decoration", decoration);
                }
                List<TextBoxTemplate.Item>children = item.getChildItems ();
                // Child items take precedence. The anchor's own text is used only when it has no
                // child list.
                if (children != null)
                {
                    for (TextBoxTemplate.Item child : children)
                        renderItem (child, xsw);
                }
                else
                    xsw.writeCharacters  (anchor.getTextContent ());
                xsw.writeEndElement ();
            }
        }
        catch (XMLStreamException e)
        {
            String errLog = "Failed in rendering text item: " + itemName;
            sLog.warning (errLog);
            throw (new XDODmsException (errLog, e));
        }
        catch (Exception ex)
        {
            // A failure from a nested child also lands here and is wrapped again under this item's
            // name. A deep failure therefore carries one wrapper per ancestor.
            String errLog = "Unexpected failure in rendering text item: " + itemName;
            sLog.warning (errLog);
            throw (new XDODmsException (errLog, ex));
        }
    }

    void renderSingleLineBreak (XMLStreamWriter xsw, TextBoxTemplate.Br br) throws XMLStreamException
    {
        // A break after ordinary content becomes an empty block, which only ends the current line.
        xsw.writeStartElement ("http://www.w3.org/1999/XSL/Format", "block");
        TextBoxTemplate.Item sibling = br.getPreviousSibling ();
        // a leading break or consecutive breaks need a blank inline to produce an empty line
        if (br.getSiblingsRank () == 0 || sibling instanceof TextBoxTemplate.Br)
        {
            xsw.writeAttribute ("linefeed-treatment", "preserve");
            xsw.writeStartElement ("http://www.w3.org/1999/XSL/Format", "inline");
            xsw.writeAttribute ("xml:space", "preserve");
            // The single space gives the block content, so it takes up a line of height.
            xsw.writeCharacters ( " ");
            xsw.writeEndElement ();
        }
        xsw.writeEndElement ();
    }

    @Override
    void render (IViewAccessor viewAccessor)  throws XDODmsException
    {
        XMLStreamWriter xsw = mReportingService.getXmlStreamWriter ();
        try 
        {
            // The outer element follows the display mode read in the constructor.
            String tag = (bDisplayInline ? "inline" : "block");
            xsw.writeStartElement ("http://www.w3.org/1999/XSL/Format", tag);
            // Preserves line feeds in the text content of the whole box.
            xsw.writeAttribute ("linefeed-treatment", "preserve");
            Map<String, String> attrs = mTemplate.getAttributes ();
            String xdofo_header_level = attrs.get ("headerLevel");
            // The header level comes before the generic FO properties.
            if (xdofo_header_level != null)
                xsw.writeAttribute ("xdofo:header-level", xdofo_header_level);
            writeFoProperties (attrs);

            List<TextBoxTemplate.Item>txtItems = mTextBoxTemplate.getTextBoxItems ();
            // A null item list leaves the outer element empty.
            if (txtItems != null)
            {
                for (TextBoxTemplate.Item item : txtItems)
                {
                    renderItem (item, xsw);
                }
            }
            xsw.writeEndElement ();
        }
        catch (XMLStreamException e)
        {
            sLog.warning ("Render this text box failed!");
            throw (new XDODmsException ("Render this text box failed!", e));
        }
        catch (XDODmsException e)
        {
            // renderItem has already logged and wrapped this failure, so it passes through
            // unchanged instead of being reported again as unexpected.
            throw e;
        }
        catch (Exception e)
        {
            sLog.warning ("Render this text box failed unexpectedly!");           
            throw (new XDODmsException ("Render this text box failed unexpectedly!", e));
        }
    }
}
