/*
 * Gives access to the parsed document-level RTF groups (fonts, colors, style sheet, info, lists,
 * list overrides, background, user properties) and to the page margin.
 */
package oracle.xdo.template.rtf.group;

import oracle.xdo.template.rtf.basic.RTFMargin;

public
interface RTFGroupProvider
{
  public RTFFontGroup getFontGroup();

  public RTFColorGroup getColorGroup();

  public RTFStyleSheetGroup getStyleSheetGroup();
  
  public RTFInfoGroup getInfoGroup();

  public RTFListGroup getListGroup(); 
  
  public RTFListOverrideGroup getListOverrideGroup();

  public RTFBackgroundGroup getBackgroundGroup();

  public RTFUserPropGroup getUserPropGroup();

  public RTFMargin getMargin();


}
