package oracle.xdo.template.mobile.dms.api;

/**
 * What a renderer is given about the view it renders for (the viewer's settings); renderers
 * hand it on to the parts they render.
 */
public interface IViewContext
{
}
