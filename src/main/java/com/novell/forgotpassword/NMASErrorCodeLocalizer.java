package com.novell.forgotpassword;

import com.novell.security.nmas.mgmt.NMASPwdException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Turns the NMAS return code of a password exception into the bundle's text for it. The key is
 * "Forgotten.NMASError" followed by the code, e.g. "Forgotten.NMASError-216".
 */
public class NMASErrorCodeLocalizer
{
	private NMASPwdException m_ex = null;
	private ResourceBundle m_res = null;

	public NMASErrorCodeLocalizer(NMASPwdException ex, ResourceBundle res)
	{
		m_ex = ex;
		m_res = res;
	}

	/**
	 * The localized rule message, or null when the bundle has no text for the code.
	 */
	public String getLocalizedNMASRuleMessage()
	{
		try
		{
			return m_res.getString("Forgotten.NMASError" + m_ex.getNmasRetCode());
		}
		catch (MissingResourceException ex)
		{
			return null;
		}
	}
}
