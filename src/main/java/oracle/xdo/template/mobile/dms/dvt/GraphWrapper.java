/*
 * Puts one interface over either a graph view or a gauge view. The constructor picks the type by
 * looking at the start of the XML. Each method then forwards to the chosen view, casting it to its
 * concrete class. The setters and setXML configure the view, and the export methods write it to a
 * stream.
 */
package oracle.xdo.template.mobile.dms.dvt;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import oracle.dss.dataView.CommonDataview;
import oracle.dss.dataView.SVGWriterProvider;
import oracle.dss.dataView.XMLWriterCallback;
import oracle.dss.gauge.CommonGauge;
import oracle.dss.gauge.GaugeXMLWriterCallback;
import oracle.dss.graph.CommonGraph;
import oracle.dss.graph.DataErrorTextCallback;
import oracle.dss.graph.GraphXMLWriterCallback;
import oracle.dss.util.xml.BIIOException;
import oracle.dss.util.xml.BIParseException;
import oracle.dss.util.xml.BISAXException;

public class GraphWrapper {
	private CommonDataview mView = null;
	private boolean mIsGauge = false;
	
	public GraphWrapper(String pXml) {
		// The view type is fixed here, because nothing later replaces mView. The XML given to
		// setXML must therefore be of the same kind as this string.
		mIsGauge = isGauge(pXml);
		if (mIsGauge)
			mView = new CommonGauge();
		else
			mView = new CommonGraph();
	}
	
	// looks for a Gauge root element within the first 100 characters
	public static boolean isGauge(String pXml) {
		// Strings shorter than 100 characters are checked whole. A "<Gauge" that starts after
		// index 94 is not fully inside the window and is not detected.
		String s = pXml.substring(0, Math.min(100, pXml.length()));
		return s.indexOf("<Gauge") != -1;
	}
  
	public boolean isGauge() {
		return mIsGauge;
	}

	public void setDataErrorTextCallback(DataErrorTextCallback pCallback) {
		// Gauges have no such setting, so for them the callback is dropped without effect.
		if (mView instanceof CommonGraph) {
			((CommonGraph) mView).setDataErrorTextCallback(pCallback);
		}
	}
	
	public void setLocale(Locale pLocale) {
		mView.setLocale(pLocale);
	}

	public void setImageSize(Dimension pDim) {
		if (mView instanceof CommonGraph) {
			((CommonGraph) mView).setImageSize(pDim);
		} else
			((CommonGauge) mView).setImageSize(pDim);
	}
	
	public boolean setXML(String pXml, int pReset)
			throws BIIOException, BISAXException, BIParseException {
		// pReset is passed through unchanged, and the view's boolean result is returned as it is.
		if (mView instanceof CommonGraph)
			return ((CommonGraph) mView).setXML(pXml, pReset);
		else
			return ((CommonGauge) mView).setXML(pXml, pReset);
	}

	public void setSVGWriterProvider(SVGWriterProvider pProvider) {
		if (mView instanceof CommonGraph)
			((CommonGraph) mView).setSVGWriterProvider(pProvider);
		else
			((CommonGauge) mView).setSVGWriterProvider(pProvider);
	}
		
	public void setXMLWriterCallback(XMLWriterCallback callback) {
		// The callback must match the view: a graph needs a GraphXMLWriterCallback and a gauge
		// needs a GaugeXMLWriterCallback, or the cast throws ClassCastException. Casting through
		// Object lets the gauge cast compile however the two types relate.
		if (mView instanceof CommonGraph)
			((CommonGraph) mView).setXMLWriterCallback((GraphXMLWriterCallback)callback);
		else
			((CommonGauge) mView).setXMLWriterCallback((GaugeXMLWriterCallback)(Object)callback);
	}

	public void setDrillingEnabled(boolean pEnabled) {
		if (mView instanceof CommonGraph)
			((CommonGraph) mView).setDrillingEnabled(pEnabled);
		else
			((CommonGauge) mView).setDrillingEnabled(pEnabled);
	}

	public void exportToPNG(OutputStream pOut){
		if (mView instanceof CommonGraph)
			((CommonGraph) mView).exportToPNG(pOut);
		else
			((CommonGauge) mView).exportToPNG(pOut);
	}
	
	public void exportToFlash(OutputStream pOut, boolean pRenderDynamic, boolean pShowDrawing){
		if (mView instanceof CommonGraph)
			((CommonGraph) mView).exportToFlash(pOut, pRenderDynamic, pShowDrawing);
		else
			((CommonGauge) mView).exportToFlash(pOut, pRenderDynamic, pShowDrawing);
	}

	public void exportToGIF(OutputStream pOut){
		// GIF export exists only for graphs; a gauge raises a RuntimeException instead of writing
		// anything.
		if (mView instanceof CommonGraph)
			((CommonGraph) mView).exportToGIF(pOut);
		else
			throw new RuntimeException("Gauge chart does not support GIF output.");
	}

	public void exportToSVG(OutputStream pOut, int pMode, String pCharEnc){
  	if (mView instanceof CommonGraph)
  		((CommonGraph) mView).exportToSVG(pOut, pMode, pCharEnc);
  	else
  		((CommonGauge) mView).exportToSVG(pOut, pMode, pCharEnc);
	}
	
	public void exportToXMLWithException(OutputStream pOut, int pMode, String pCharEnc) throws IOException, Exception{
  	if (mView instanceof CommonGraph)
  		((CommonGraph) mView).exportToXMLWithException(pOut, pMode, pCharEnc);
  	else
  		((CommonGauge) mView).exportToXMLWithException(pOut, pMode, pCharEnc);
	}
}
