package oracle.xdo.template.rtf.img;

/**
 * Base of the helpers that put pictures drawn at template time (SVG from metafiles, see
 * RTFSVGUtil) into the template document. No caller uses a member of its own.
 */
public abstract class RTFChartUtil
{
}
