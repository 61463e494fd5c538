/*
 * Lays out a leader as one LeaderArea whose content is the joined text of its character-data
 * children, collected when parsing of the element ends. Each layout call builds a fresh area and
 * lays it out only if creating it reported ST_OK; repeated failures on new lines end in an
 * exception.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.LeaderArea;
import oracle.xdo.template.fo.area.NoAvailableAreaException;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * A leader is a region with a repeating pattern.
 *
 */
public class FOLeader extends FOInline
{
  public LeaderArea createArea(AreaTree aTree, AreaInfo aInfo,
                               FOProperties props)
  {
    return new LeaderArea(aTree, aInfo, props);
  }


  /**
   * The content of a leader is collected from its #PCDATA children.
   */
  public void end()
  {
    StringBuffer contentStr = new StringBuffer();

    for(int i=0, size = mChildren.size(); i < size; i++)
    {
      FOPCData pc = (FOPCData)mChildren.elementAt(i);
      contentStr.append(pc.mCDATA);
    }

    mProperties.put(AttrKey.FO_LEADER_CONTENT, contentStr.toString());
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
     Status curStatus=null;

     if (isFinishedRendering()) {
         return createResultStatus(Status.ST_OK, (AreaObject)null);
     }

     LeaderArea curArea = createArea(aTree, aInfo, mProperties);

     byte stat = curArea.getStatus();
     if(stat == Status.ST_OK)
     {
       curStatus = doLayout(aTree, curArea);
       stat = curStatus.getStatus();
     }
     else {
       curStatus = createResultStatus(stat, null);
     }

     if(stat != Status.ST_OK)
     {
       // Each line-exhausted result raises mLayoutCount by one here; starting from 0, two such
       // calls leave it at 2, so the next failing call throws instead of returning.
       if(mLayoutCount > 1)
       {
         throw new NoAvailableAreaException("The value of either " +
             "leader-length or rule-thickness proprty is too large.");
       }

       if(stat == Status.ST_LINEEXAUSTED)
       {
         mLayoutCount++;
       }
       return curStatus;
     }
     // A successful layout resets the counter, so later failures get their retries again.
     mLayoutCount=0;
     return curStatus;

  }

}
