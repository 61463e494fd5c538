package oracle.xdo.template.mobile.dms.service.render;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The measure values of one column of a chart row, written as the row's data cells.
 */
public class MeasurePresenter
{
  private final int mNumMeasures;
  private List<Object> mValues = null;

  public MeasurePresenter(int numMeasures)
  {
    mNumMeasures = numMeasures;
  }

  /** The values of the current row at this column; null when the row has none there. */
  public void setValues(List<Object> values)
  {
    mValues = values;
  }

  public List<Object> getValues()
  {
    return mValues;
  }

  /** A cell per measure; a missing or NaN value gives an empty cell. */
  public void renderMeasureCells(XMLStreamWriter xsw) throws XMLStreamException
  {
    for (int k = 0; k < mNumMeasures; k++)
    {
      // Missing values, or a list shorter than the measure count, give empty cells. There are
      // always as many cells as measures, so the columns line up.
      Object v = mValues != null && k < mValues.size() ? mValues.get(k) : null;
      xsw.writeStartElement("Cell");
      // NaN gives an empty cell rather than the text "NaN".
      if (v != null && !(v instanceof Double && ((Double) v).isNaN()))
        xsw.writeCharacters(v.toString());
      xsw.writeEndElement();
    }
  }
}
