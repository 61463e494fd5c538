/*
 * Gives a mail session fixed credentials: each time the session asks for authentication, it gets
 * the username and password passed to the constructor.
 */
package oracle.xdo.delivery.smtp;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class PasswordAuthenticator extends Authenticator
{
	public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/delivery/smtp/PasswordAuthenticator.java /main/6 2010/09/28 15:16:43 jdoe Exp $";

	private String mUsername;
	private String mPassword;
	
	public PasswordAuthenticator(String pUsername, String pPassword)
	{
		mPassword = pPassword;
		mUsername = pUsername;
	}
	
	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(mUsername, mPassword);
	}
}
