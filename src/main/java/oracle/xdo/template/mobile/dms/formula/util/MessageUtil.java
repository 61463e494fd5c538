/*
 * Turns a message key and its arguments into localized text through one static bundle that every
 * caller shares. setLocale replaces that bundle, and format loads the default-locale bundle only
 * while none is set, so a later setLocale still takes effect.
 */
package oracle.xdo.template.mobile.dms.formula.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageUtil
	implements
		ResourcesKeys
{
	private static ResourceBundle sResources = null;

	private static String getPattern(String messageKey)
	{
		// A key with no entry in the bundle or its parents raises MissingResourceException.
		return sResources.getString(messageKey);
	}

	public static void setLocale(Locale locale)
	{
		sResources =
			ResourceBundle.getBundle("oracle.xdo.template.mobile.dms.formula.util.resources.MessageResources",
									 locale);
	}

	public static String format(String messageKey, Object... param)
	{
		if (sResources==null)
		{
			sResources =
				ResourceBundle.getBundle("oracle.xdo.template.mobile.dms.formula.util.resources.MessageResources");	
		}
		return MessageFormat.format(getPattern(messageKey), param);
	}

	public static void main(String[] args)
	{
	}

}
