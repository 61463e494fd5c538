package oracle.xdo.template.rtf.shape;

import java.util.Vector;

import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A group of shapes (\shpgrp): its own anchor and properties, and the shapes (\shp) and groups
 * in it. The children are placed in the group's coordinate space (\sn groupLeft..groupBottom),
 * which is mapped onto the group's box; they are drawn together in one SVG, and the text of
 * grouped text boxes follows it.
 */
public class RTFShapeGroup extends RTFShape
{
  protected Vector mShapes = new Vector(4);
  protected XMLDocument mDocument;

  public boolean parseDefaultKeyword(String keyword)
  {
    if ("shp".equals(keyword) || "shpgrp".equals(keyword))
    {
      // A nested \shp or \shpgrp becomes a child. It gets this shape's provider and table state
      // before startChild, so it parses with them.
      RTFShape child = "shp".equals(keyword) ? new RTFShape() : new RTFShapeGroup();
      child.setProvider(mProvider);
      child.setIntbl(mIntbl);
      startChild(child, null);
      return true;
    }
    return super.parseDefaultKeyword(keyword);
  }

  /**
   * Only shapes are kept. The order in which they end is the order in which they are drawn and
   * their text is written.
   */
  protected void endChild(RTFProperty child)
  {
    if (child instanceof RTFShape)
    {
      mShapes.addElement(child);
    }
  }

  public Vector getShapes()
  {
    return mShapes;
  }

  /**
   * A group draws no outline of its own; only its children do.
   */
  protected boolean hasLine()
  {
    return false;
  }

  public Node getTransformedFO(XMLDocument document, Node startNode, Node currentNode)
  {
    // Kept for layoutChildren, which hands it to the children's metrics and to nested groups.
    mDocument = document;
    return super.getTransformedFO(document, startNode, currentNode);
  }

  /**
   * Places the children in the group's box (points, in the coordinates of the group's own
   * metrics).
   */
  protected void layoutChildren()
  {
    // An empty group extent counts as 1 to avoid division by zero. E.g. groupLeft 0 and groupRight
    // 1000 on a 100pt wide box give xratio 0.1.
    float gw = (mGroupRight - mGroupLeft == 0) ? 1 : (mGroupRight - mGroupLeft);
    float gh = (mGroupBottom - mGroupTop == 0) ? 1 : (mGroupBottom - mGroupTop);
    float xratio = wmAbs() / gw;
    float yratio = hmAbs() / gh;
    for (int i = 0; i < mShapes.size(); i++)
    {
      RTFShape child = (RTFShape)mShapes.elementAt(i);
      // the offsets shift the group space so that groupLeft/groupTop fall on the box's corner
      child.calculateMetrics(mDocument, xratio, yratio, mGroupLeft - lmAbs() / xratio,
                             mGroupTop - tmAbs() / yratio, false);
      // A nested group needs the document for its own layout, which runs later from getBounds or
      // appendSVG.
      if (child instanceof RTFShapeGroup)
      {
        ((RTFShapeGroup)child).mDocument = mDocument;
      }
    }
  }

  /**
   * The group's box, grown to take in the lines of its children.
   */
  protected float[] getBounds()
  {
    // Layout comes first, so the children's bounds are current when they are read.
    layoutChildren();
    float[] box = super.getBounds();
    // The box is x, y, width, height; the loop works on its edges.
    float l = box[0], t = box[1], r = box[0] + box[2], b = box[1] + box[3];
    for (int i = 0; i < mShapes.size(); i++)
    {
      float[] c = ((RTFShape)mShapes.elementAt(i)).getBounds();
      l = Math.min(l, c[0]);
      t = Math.min(t, c[1]);
      r = Math.max(r, c[0] + c[2]);
      b = Math.max(b, c[1] + c[3]);
    }
    return new float[] { l, t, r - l, b - t };
  }

  protected void appendSVG(XMLDocument document, Element parent)
  {
    layoutChildren();
    Element g = FOTemplate.createSVGElement(document, "g");
    // The rotation is in 1/65536 degrees: 5898240 gives 90. The children sit in the one g, so they
    // turn together about (x(), y()).
    if (mRotation != 0)
    {
      g.setAttribute("transform", "rotate(" + RTFShapeUtil.num((double)mRotation / 0x10000) +
                     " " + RTFShapeUtil.num(x()) + " " + RTFShapeUtil.num(y()) + ")");
    }
    parent.appendChild(g);
    for (int i = 0; i < mShapes.size(); i++)
    {
      ((RTFShape)mShapes.elementAt(i)).appendSVG(document, g);
    }
  }

  protected boolean hasText()
  {
    for (int i = 0; i < mShapes.size(); i++)
    {
      if (((RTFShape)mShapes.elementAt(i)).hasText())
      {
        return true;
      }
    }
    return false;
  }

  protected void writeText(XMLDocument document, Element container)
  {
    for (int i = 0; i < mShapes.size(); i++)
    {
      RTFShape child = (RTFShape)mShapes.elementAt(i);
      if (child.hasText())
      {
        child.writeText(document, container);
      }
    }
  }
}
