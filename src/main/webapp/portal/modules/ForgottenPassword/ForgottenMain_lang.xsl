<?xml version="1.0" encoding="UTF-8"?>
<!-- English labels of the forgotten password and change password views -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:variable name="lang.ForgotLink">Forgot your password?</xsl:variable>
  <xsl:variable name="lang.Title">Forgotten password</xsl:variable>
  <xsl:variable name="lang.ChangeTitle">Change password</xsl:variable>
  <xsl:variable name="lang.UserID">User name</xsl:variable>
  <xsl:variable name="lang.User">User</xsl:variable>
  <xsl:variable name="lang.Continue">Continue</xsl:variable>
  <xsl:variable name="lang.ChooseDN">Choose your entry:</xsl:variable>
  <xsl:variable name="lang.Hint">Your password hint:</xsl:variable>
  <xsl:variable name="lang.OldPassword">Current password</xsl:variable>
  <xsl:variable name="lang.NewPassword">New password</xsl:variable>
  <xsl:variable name="lang.ConfirmPassword">Confirm new password</xsl:variable>
  <xsl:variable name="lang.Mismatch">The two new passwords are not the same.</xsl:variable>
  <xsl:variable name="lang.Login">Return to the login page</xsl:variable>
  <xsl:variable name="lang.MustChange">Your password does not meet the rules of your policy and must be changed now.</xsl:variable>
</xsl:stylesheet>
