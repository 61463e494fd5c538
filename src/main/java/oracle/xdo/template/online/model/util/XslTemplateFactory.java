package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.api.TagDef;
import oracle.xdo.template.online.model.api.XSLFOConstants;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XslTemplateFactory implements TagDef, XSLFOConstants {
    private XMLDocument mXslDoc = null;
    public static final String ORAXDK_NAMESPACE="http://www.oracle.com/XSL/Transform/java/";
    public static final String XDOXSLT_NAMESPACE="http://www.oracle.com/XSL/Transform/java/oracle.xdo.template.rtf.XSLTFunctions";
    public XslTemplateFactory(XMLDocument xslDoc) {
        mXslDoc = xslDoc;
    }
    
    public Element createXslElement(String tag) {
        return mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:" + tag);
    }
    
    public XMLDocument getXslDocument() {
        return mXslDoc;
    }
    
    public void setStylesheetNamespaces(Element styleSheet) {
        styleSheet.setAttribute("xmlns:xdoxslt", XDOXSLT_NAMESPACE);

    }

    public void createGlobalParameters(Element stylesheet) {
		Node calendarParam = createParamElement("_XDOCALENDAR", "GREGORIAN");
        Node localeParam = createParamElement("_XDOLOCALE", "en-US");
        Node timeZoneParam = createParamElement("_XDOTIMEZONE", "GMT");
        Node dfOverrideParam = createParamElement("_XDODFOVERRIDE", ";");
        Node curMasksParam = createParamElement("_XDOCURMASKS", ";");
        Node nfSeparatorsParam = createParamElement("_XDONFSEPARATORS", "");
        Node chartTypeParam = createParamElement("_XDOCHARTTYPE", 
                                                 "image/svg+xml");
        Node outputFormatParam = 
            createParamElement("_XDOOUTPUTFORMAT", "application/pdf");
        Node svgFontEmbedParam = createParamElement("_XDOSVGFONTEMBED", "true");
        Node ctxParam = createParamElement("_XDOCTX", "#");  

        stylesheet.appendChild(calendarParam);
        stylesheet.appendChild(localeParam);
        stylesheet.appendChild(timeZoneParam);
        stylesheet.appendChild(dfOverrideParam);
        stylesheet.appendChild(curMasksParam);
        stylesheet.appendChild(nfSeparatorsParam);
        
        stylesheet.appendChild(chartTypeParam);
        stylesheet.appendChild(outputFormatParam);
        stylesheet.appendChild(svgFontEmbedParam);
        stylesheet.appendChild(ctxParam);
		
		Node ctxVar = createAttributedVariable("_XDOXSLTCTX", 
                getInitFormatterExpression11g());
        stylesheet.appendChild(ctxVar); 
    }
    

    private String getInitFormatterExpression() {
        StringBuffer sb = new StringBuffer(100);
        sb.append("xdoxslt:set_xslt_locale").append("($").append("_XDOCTX").append(", $").append("_XDOLOCALE")
          .append(", $").append("_XDOTIMEZONE").append(", $").append("_XDOCALENDAR").append(", concat($").append("_XDODFOVERRIDE")
          .append(",'\u0001',$").append("_XDOCURMASKS").append("))");
        return sb.toString();
    }
    
    private String getInitFormatterExpression11g() {
        return oracle.xdo.template.rtf.util.XDOFormatterUtil.getInitFormatterExpression();
    }
     
    public Element createAttributedVariable(String name, String value) {
        mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", 
                                "xsl:template");
        Element elem = createXslElement("variable");
        elem.setAttribute("name", name);
        elem.setAttribute("select", value);
        return elem;
    }

	public Element createParamElement(String attrVal, String childText) {
		Element param = createXslElement("param");
		param.setAttribute("name", attrVal);
		Node node = mXslDoc.createTextNode(childText);
		if (childText != null) {
	        param.appendChild(node);
		}
		return param;
    }
	
    public Element createXslElement(String name, String attrName, String attrVal) {
        Element elem = createXslElement(name);
        elem.setAttribute(attrName, attrVal);
        return elem;
    }


    public Element createElement(String tag) {
        return mXslDoc.createElement(tag);
    }

    
    public Element createTemplate(String name) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:template");
        e.setAttribute("name", name);
        return e;
    }
    
    public Element createParam(String name) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:param");
        e.setAttribute("name", name);
        return e;
    }

    public Element createIf(String condition) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:if");
        e.setAttribute("test",condition);
        return e;
    }

    public Element createWhen(String condition) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:when");
        e.setAttribute("test",condition);
        return e;
    }
    
    public Element createChoose() {
        return mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:choose");
    }

    public Element createOtherwise() {
        return mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:otherwise");
    }

    public Element createValueOf(String sel) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
        e.setAttribute("select", sel);
        return e;   
    }
    
    public Element createVariable(String name, String sel) {
        if(name.equals("ctxSet0")) {
            System.out.println("ctxSet0");
        }
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:variable");
        e.setAttribute("name",name);
        e.setAttribute("select", sel);
        return e;
    }
    
    public Element createVariable(String name) {
        if(name.equals("ctxSet0")) {
            System.out.println("ctxSet0");
        }
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:variable");
        e.setAttribute("name",name);
        return e;
    }
    
    public Element createWithParam(String name, String sel) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:with-param");
        e.setAttribute("name", name);
        e.setAttribute("select", sel);
        return e;
    }
    
    public Element createForEach(String sel) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:for-each");
        e.setAttribute("select", sel);
        return e;
    }
    
    public Element createCallTemplate(String name) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:call-template");
        e.setAttribute("name",name);
        return e;
    }
    

    public Element createAttribute(String name, String val) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
        e.setAttribute("name", name);
        Element v = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:value-of");
        e.appendChild(v);
        v.setAttribute("select",val);
        return e;
    }
    
    public Element createAttribute(String name) {
        Element e = mXslDoc.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:attribute");
        e.setAttribute("name", name);
        return e;
    }
    
    public Element getStylesheet() {
        NodeList li = mXslDoc.getChildrenByTagName("xsl:stylesheet");
        return (Element)li.item(0);
    }
    
    public Element getMainTemplate() {
        XMLElement stylesheet = (XMLElement)getStylesheet();
        NodeList li = stylesheet.getChildrenByTagName("xsl:template");
        return (Element)li.item(0);
    }
    
    public Element makeCumulativeSumTemplate() {
        Element t = createTemplate("cumulativeSum");
        t.appendChild(createParam("valueList"));
        t.appendChild(createParam("cursor"));
        
        Element choose0 = createChoose();
        t.appendChild(choose0);
        Element when0 = createWhen("$valueList[$cursor]");
        choose0.appendChild(when0);
        Element var = createVariable("cumSumResult");
        when0.appendChild(var);
        Element callTmp = createCallTemplate("cumulativeSum");
        var.appendChild(callTmp);
        callTmp.appendChild(createWithParam("valueList", "$valueList"));
        callTmp.appendChild(createWithParam("cursor", "1+$cursor"));
        String sum = "number($valueList[$cursor])+$cumSumResult";
        when0.appendChild(createValueOf(sum));
        
        
        Element ot = createOtherwise();
        ot.appendChild(createValueOf("0"));
        choose0.appendChild(ot);
        
        return t;
    }
}
