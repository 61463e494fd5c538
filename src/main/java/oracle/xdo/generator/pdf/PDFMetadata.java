/*
 * Builds the document's XMP metadata and writes it as an uncompressed /Metadata XML stream.
 * Callers fill the info object, file identifiers, and the optional document ID, version ID,
 * rendition class and title through the setters, then call output. Output builds a DOM tree from
 * that state, serializes it to CRLF-terminated text, wraps it in an xpacket with space padding,
 * and appends the UTF-8 bytes to the stream body before the inherited stream writer emits the
 * object. The info object is read on every output, and the identifier array is read whenever any
 * of the three ID fields is unset.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo.common.log.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PDF Object type for metadata
 */
public class PDFMetadata extends PDFStream
{
    /** PDFInfo object */
    protected PDFInfo  mInfo;

    /** PDF File Identifier */
    protected String[] mFileID;

    /** DocumentID */
    protected String   mDocumentID;

    /** Document Version ID */
    protected String   mDocumentVersionID;

    /** Rendition Class */
    protected String   mRenditionClass;

    /** DocumentTitle */
    protected String   mDocumentTitle;

    public PDFMetadata( int objNo, int genNo )
    {
        super( objNo, genNo, STREAM_MEM );
    }
    
    public void setInfo( PDFInfo info )
    {
        mInfo = info;
    }

    public void setIdentifier( String[] identifier )
    {
        mFileID = identifier;
    }

    public void setDocumentID( String documentID )
    {
        mDocumentID = documentID;
    }

    public void setDocumentVersionID( String versionID )
    {
        mDocumentVersionID = versionID;
    }

    public void setRenditionClass( String renditionClass )
    {
        mRenditionClass = renditionClass;
    }

    public void setDocumentTitle( String documentTitle )
    {
        mDocumentTitle = documentTitle;
    }

    /**
     * The packet is built from the field values at the moment of writing, so setter calls made
     * after output have no effect on bytes already written.
     */
    public long output( OutputStream out ) throws IOException
    {
        doCompress( false ); // No compression for metadata

        setAdditionalEntries( "/Type /Metadata /Subtype /XML" );
        String xpacket = createXPacket( toStringMetadata( createMetadata() ) );

        // append XPacket
        append( xpacket.getBytes( "UTF-8" ) );

        return super.output( out );
    }

    /**
     * Returns a Metadata(Document)
     *
     * @return Metadata
     */
    protected Document createMetadata() 
    {
        // Produces an rdf:RDF holding four rdf:Description blocks, all about the empty subject:
        // the Dublin Core title in a language alternative, the producer, an xmp block and an xmpMM
        // block. Element names carry their prefixes literally and the namespaces are declared as
        // plain xmlns attributes, so no namespace-aware DOM calls are needed and the serialized
        // text is still properly namespaced. Any exception is logged and null is returned.
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();

            Element root, rdf, desc, el, li;

            // x:xmpmeta
            root = doc.createElement( "x:xmpmeta" );
            root.setAttribute( "xmlns:x", "adobe:ns:meta/" );
            doc.appendChild( root );

            // rdf:RDF
            rdf = doc.createElement( "rdf:RDF" );
            rdf.setAttribute( "xmlns:rdf",
                              "http://www.w3.org/1999/02/22-rdf-syntax-ns#" );
            root.appendChild( rdf );

            desc = doc.createElement( "rdf:Description" );
            desc.setAttribute( "rdf:about", "" );
            desc.setAttribute( "xmlns:dc", "http://purl.org/dc/elements/1.1/" );

            // dc:title
            el = doc.createElement( "dc:title" );
            desc.appendChild( el );

            // rdf:Alt
            Element alt = doc.createElement( "rdf:Alt" );
            el.appendChild( alt );

            // rdf:li
            li = doc.createElement( "rdf:li" );
            li.setAttribute( "xml:lang", "x-default" ); // fixed
            // The info title takes precedence; the separately set document title is used only when
            // the info object has no title, and the element stays empty if both are null.
            li.setTextContent( ( mInfo.getTitle() != null ? 
                                mInfo.getTitle() : 
                                mDocumentTitle ) );
            alt.appendChild( li );
            rdf.appendChild( desc );

            // rdf:Description
            desc = doc.createElement( "rdf:Description" );
            desc.setAttribute( "rdf:about", "" );
            desc.setAttribute( "xmlns:pdf", "http://ns.adobe.com/pdf/1.3/" );
            rdf.appendChild( desc );

            // pdf:Producer
            el = doc.createElement( "pdf:Producer" );
            el.setTextContent( mInfo.getProducer() );
            desc.appendChild( el );

            // rdf:Description
            desc = doc.createElement( "rdf:Description" ); 
            desc.setAttribute( "rdf:about", "" );
            desc.setAttribute( "xmlns:xmp", "http://ns.adobe.com/xap/1.0/" );
            rdf.appendChild( desc );

            // This condition is the exact negation of the one guarding the xmpMM fields below.
            // Each packet therefore gets either the file-identifier bag or the
            // DocumentID/VersionID/RenditionClass triple, never both, while both Description
            // elements are added either way.
            if ( mDocumentID == null || mDocumentVersionID == null ||
                 mRenditionClass == null )
            {
                // xmp:Identifier
                el = doc.createElement( "xmp:Identifier" );
                desc.appendChild( el );

                // rdf:Bag
                Element bag = doc.createElement( "rdf:Bag" );
                el.appendChild( bag );

                // rdf:li for each File identifier.
                for ( int i = 0 ; i < mFileID.length ; i++ )
                {
                    // One rdf:li is written per identifier string, in array order; a two-entry
                    // identifier array yields a bag of two items.
                    li = doc.createElement( "rdf:li" );
                    li.setTextContent( mFileID[i] );
                    bag.appendChild( li );
                }
            }

            // rdf:Description
            desc = doc.createElement( "rdf:Description" ); 
            desc.setAttribute( "rdf:about", "" );
            desc.setAttribute( "xmlns:xmpMM", 
                               "http://ns.adobe.com/xap/1.0/mm/" );
            rdf.appendChild( desc );

            if ( mDocumentID != null && mDocumentVersionID != null &&
                 mRenditionClass != null )
            {
                // xmpMM:DocumentID
                el = doc.createElement( "xmpMM:DocumentID" );
                el.setTextContent( mDocumentID );
                desc.appendChild( el );

                // xmpMM:VersionID
                el = doc.createElement( "xmpMM:VersionID" );
                el.setTextContent( mDocumentVersionID );
                desc.appendChild( el );

                // xmpMM:RenditionClass 
                el = doc.createElement( "xmpMM:RenditionClass" );
                el.setTextContent( mRenditionClass );
                desc.appendChild( el );
            }

            return doc;
        }
        catch( Exception e )
        {
            Logger.log( e, Logger.EXCEPTION );
            return null;
        }
    }

    // Output Metadata Document to a String
    private String toStringMetadata( Document doc )
    {
        // Serializes with an identity transformer and indentation on. The XML declaration is
        // omitted because the xpacket processing instruction is placed ahead of this text, and a
        // declaration may only appear at the very start. Line breaks of any style are then
        // rewritten to CRLF to match EOL; CRLF is listed first in the pattern so an existing CRLF
        // stays a single break. Returns null after logging if the transform fails.
        try
        {
            // Initialize TransformerFactory
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer = tfactory.newTransformer();

            // Set Transformer Property
            transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, 
                                           "yes" );
            transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
            transformer.setOutputProperty( OutputKeys.METHOD, "xml" );

            // Output StringWriter
            StringWriter sw = new StringWriter();

            // Transform Document to a StringWriter
            transformer.transform( new DOMSource( doc ), 
                                   new StreamResult( sw ) );

            // Dumped String
            String output = sw.toString();
            // Replacing '\n' to '\r\n'
            output = output.replaceAll( "(\r\n|\r|\n|\n\r)", "\r\n" );
            return output;
        }
        catch( Exception e )
        {
            Logger.log( e, Logger.EXCEPTION );
            return null;
        }
    }

    // Getting First Element from its parent element
    private static Element getFirstChildElement( Element element )
    {
        // Walks the direct children in order, skipping text, comment and other non-element nodes,
        // and returns the first element found, or null when there is none.
        for( Node n = element.getFirstChild(); 
             n != null; 
             n = n.getNextSibling() )
        {
            if ( n.getNodeType() == Node.ELEMENT_NODE )
            {
                return (Element)n;
            }
        }
        return null;
    }

    // Construct XPacket String
    private String createXPacket( String metadata )
    {
        // Wraps the serialized metadata between the xpacket begin and end instructions; end='w'
        // marks the packet as writable in place, and the padding gives room for that. The initial
        // capacity covers only the metadata and header, and the buffer grows for the padding. An
        // EOL goes before spaces 100, 200 … 2000, so the 2048 spaces form 21 lines: twenty of 100
        // spaces and a last one of 48.
        StringBuffer result = new StringBuffer( metadata.length() + 50 );
        result.append( "<?xpacket begin='\ufeff' id='W5M0MpCehiHzreSzNTczkc9d'?>"
                       + EOL );
        result.append( metadata );
        for ( int i = 0 ; i < 2048 ; i++ )
        {
            if ( i > 0 && i % 100 == 0 )
            {
                result.append( EOL );
            }
            result.append( " " );
        }
        result.append( EOL );
        result.append( "<?xpacket end='w'?>" );
        return result.toString();
    }
}
