/*
 * Holds the formatting of one RTF list level: number format and alignment, start value, indents,
 * bullet font and character attributes. Int setters store parameters directly. setLeveltext and
 * setLevelnumbers instead switch which buffer parseText feeds, so they must come before their
 * text. toString writes the level, font and indent fields as a \listlevel group; the style, bold,
 * italic, underline, strike, size and color fields are not written.
 */
package oracle.xdo.template.rtf.group;

import oracle.xdo.template.rtf.RTFProperty;

public
class RTFList
      extends RTFProperty
{
  /**
   * These are the values of mStatus. 0, set by the constructor, means incoming text is dropped.
   */
  public static final int STATUS_LEVEL_TEXT = 1;
  public static final int STATUS_LEVEL_NUMBERS = 2;

  protected int mLevelnfc; // формат номера пункта (после знака списка, в нижнем
                            // регистре)
  protected int mLevelnfcn; // формат номера пункта (после знака списка, в верхнем
                             // регистре)
  protected int mLeveljc; // выравнивание номера пункта (в нижнем регистре)
  protected int mLeveljcn; // выравнивание номера пункта (в верхнем регистре)
  protected int mLevelfollow; // признак окончания номера пункта: отрезок, пробел,
                               // пустота
  protected int mLevelstartat; // начальное значение для нумерования

  protected int mLevelspace; // доп. пространство

  protected boolean mLevelold;

  protected int mLevelindent; // отступ

  protected StringBuffer mLeveltext; // тэг, разделящий номер пункта с его
                                      // текстом
  protected StringBuffer mLevelnumbers;

  protected int mLeveltemplateid;

  /**
   * -1 means no bullet font was given, and toString then writes \f-1.
   */
  protected int mF = -1; // ссылка на номер шрифта знака в списке

  protected int mFbias; // изменение размера шрифта знаком в списке в %
  protected int mFi; // опциональный отступ первой строки

  protected int mLi; // опциональный отступ всех последующих строк
  protected boolean mJclisttab; // использовать ли символ табуляции после номера
                                 // строки для связи с ней
  protected int mTx; // требуемая позиция сдвига

  protected int mLin; // сдвиг опционального отступа всех последующих строк

  /**
   * mStylesheetSet and mFsSet record that setS or setFs ran, so a style or size of 0 can be told
   * apart from one never given.
   */
  protected boolean mStylesheetSet; // тэг из списка тэгов таблицы стилей

  protected int mS;

  protected boolean mB;

  protected boolean mI;

  protected boolean mFsSet; // задавался ли размер шрифта

  protected boolean mUl;

  protected boolean mStrike;

  protected int mFs; // размер шрифта
  protected int mCf; // код цвета шрифта
  protected int mCb; // код цвета фона

  /**
   * Selects the buffer for parseText. Nothing resets it, so text after \levelnumbers keeps going
   * to mLevelnumbers.
   */
  protected int mStatus; // внутренний статус парсера

  public RTFList()
  {
    mStatus = 0;
    mLevelold = false;
    mLeveltext = new StringBuffer(10);
    mLevelnumbers = new StringBuffer(20);
  }

  public final void setLevelnfc(int i)
  {
    mLevelnfc = i;
  }

  public final void setLevelnfcn(int i)
  {
    mLevelnfcn = i;
  }

  public final void setLeveljc(int i)
  {
    mLeveljc = i;
  }

  public final void setLeveljcn(int i)
  {
    mLeveljcn = i;
  }

  public final void setLevelfollow(int i)
  {
    mLevelfollow = i;
  }

  public final void setLevelstartat(int i)
  {
    mLevelstartat = i;
  }

  public final void setLevelspace(int i)
  {
    mLevelspace = i;
  }

  public final void setLevelold()
  {
    mLevelold = true;
  }

  /**
   * Only 1 counts as true: \levelold0 and \levelold2 both clear the flag.
   */
  public final void setLevelold(int i)
  {
    mLevelold = i == 1;
  }

  public final void setLevelindent(int i)
  {
    mLevelindent = i;
  }

  /**
   * Sets no field itself; the text pieces that follow go to mLeveltext.
   */
  public final void setLeveltext()
  {
    mStatus = RTFList.STATUS_LEVEL_TEXT;
  }

  public final void setLevelnumbers()
  {
    mStatus = RTFList.STATUS_LEVEL_NUMBERS;
  }

  public final void setLeveltemplateid(int i)
  {
    mLeveltemplateid = i;
  }

  public final void setF(int i)
  {
    mF = i;
  }

  public final void setFbias(int i)
  {
    mFbias = i;
  }

  public final void setFi(int i)
  {
    mFi = i;
  }

  public final void setLi(int i)
  {
    mLi = i;
  }

  public final void setJclisttab()
  {
    mJclisttab = true;
  }

  public final void setTx(int i)
  {
    mTx = i;
  }

  public final void setLin(int i)
  {
    mLin = i;
  }

  public final void setS(int i)
  {
    mS = i;
    mStylesheetSet = true;
  }

  /**
   * The keyword form without a parameter always turns bold on; setB(int) can turn it off.
   */
  public final void setB()
  {
    mB = true;
  }

  public final void setI()
  {
    mI = true;
  }

  /**
   * Any positive parameter turns bold on, while 0 or a negative value turns it off.
   */
  public final void setB(int i)
  {
    mB = i > 0;
  }

  public final void setI(int i)
  {
    mI = i > 0;
  }

  public final void setUl()
  {
    mUl = true;
  }

  public final void setStrike()
  {
    mStrike = true;
  }

  public final void setFs(int i)
  {
    mFs = i;
    mFsSet = true;
  }

  public final void setCf(int i)
  {
    mCf = i;
  }

  public final void setCb(int i)
  {
    mCb = i;
  }

  public final int getLevelnfc()
  {
    return mLevelnfc;
  }

  public final int getLevelnfcn()
  {
    return mLevelnfcn;
  }

  public final int getLeveljc()
  {
    return mLeveljc;
  }

  public final int getLeveljcn()
  {
    return mLeveljcn;
  }

  public final int getLevelfollow()
  {
    return mLevelfollow;
  }

  public final int getLevelstartat()
  {
    return mLevelstartat;
  }

  public final boolean getLevelold()
  {
    return mLevelold;
  }

  public final int getLevelspace()
  {
    return mLevelspace;
  }

  public final int getLevelindent()
  {
    return mLevelindent;
  }

  public final String getLevelText()
  {
    return mLeveltext.toString();
  }

  public final String getLevelnumbers()
  {
    return mLevelnumbers.toString();
  }

  public final int getLeveltemplateid()
  {
    return mLeveltemplateid;
  }

  public final int getF()
  {
    return mF;
  }

  public final int getFbias()
  {
    return mFbias;
  }

  public final int getFi()
  {
    return mFi;
  }

  public final int getLi()
  {
    return mLi;
  }

  public final boolean getJclisttab()
  {
    return mJclisttab;
  }

  public final int getTx()
  {
    return mTx;
  }

  public final int getLin()
  {
    return mLin;
  }

  public final int getS()
  {
    return mS;
  }

  public final boolean getB()
  {
    return mB;
  }

  public final boolean getI()
  {
    return mI;
  }

  public final boolean getUl()
  {
    return mUl;
  }

  public final boolean getStrike()
  {
    return mStrike;
  }

  public final int getFs()
  {
    return mFs;
  }

  public final int getCf()
  {
    return mCf;
  }

  public final int getCb()
  {
    return mCb;
  }

  /**
   * Lets callers apply mS only when a style was given, since mS stays 0 otherwise.
   */
  public final boolean isStylesheetSet()
  {
    return mStylesheetSet;
  }

  public final boolean isFontSizeSet()
  {
    return mFsSet;
  }

  /**
   * Appends to the buffer chosen by mStatus, and returns true even when the text is dropped
   * because no status was set.
   */
  public boolean parseText(String text)
  {
    switch (mStatus)
    {
      case RTFList.STATUS_LEVEL_TEXT:
      {
        mLeveltext.append(text);
        break;
      }
      case RTFList.STATUS_LEVEL_NUMBERS:
      {
        mLevelnumbers.append(text);
        break;
      }
    }
    return true;
  }

  /**
   * A new RTFList gives
   * "{\listlevel\levelnfc0\levelnfcn0\leveljc0\leveljcn0\levelfollow0\levelstartat0\levelspace0\levelindent0{\leveltext\leveltemplateid0
   * }{\levelnumbers }\f-1\fbias0\fi0\li0\tx0\lin0}"; \levelold appears only when set.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("{\\listlevel")
        .append("\\levelnfc").append(mLevelnfc)
        .append("\\levelnfcn").append(mLevelnfcn)
        .append("\\leveljc").append(mLeveljc)
        .append("\\leveljcn").append(mLeveljcn)
        .append("\\levelfollow").append(mLevelfollow)
        .append("\\levelstartat").append(mLevelstartat)
        .append(mLevelold ? "\\levelold" : "")
        .append("\\levelspace").append(mLevelspace)
        .append("\\levelindent").append(mLevelindent)
        .append("{\\leveltext")
        .append("\\leveltemplateid").append(mLeveltemplateid)
        .append(" ").append(mLeveltext)
        .append("}")
        .append("{\\levelnumbers")
        .append(" ").append(mLevelnumbers)
        .append("}")
        .append("\\f").append(mF)
        .append("\\fbias").append(mFbias)
        .append("\\fi").append(mFi)
        .append("\\li").append(mLi);
    // \jclisttab has no parameter, so it is written only when the flag is set.
    if (mJclisttab)
      sb.append("\\jclisttab");
    sb.append("\\tx").append(mTx)
        .append("\\lin").append(mLin)
      .append("}");
    return sb.toString();
  }
}
