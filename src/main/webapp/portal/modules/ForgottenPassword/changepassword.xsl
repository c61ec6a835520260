<?xml version="1.0" encoding="UTF-8"?>
<!-- View of AdvancedChangePassword; status, instructions and rule sections as in the forgotten password view -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="forgottenpassword.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="action"/>

  <xsl:template match="/ChangePassword">
    <div class="change-password">
      <h2><xsl:value-of select="$lang.ChangeTitle"/></h2>
      <xsl:apply-templates select="StatusMessage"/>
      <xsl:if test="not(InitError)">
        <xsl:apply-templates select="ForgottenInstructions"/>
        <form method="post" action="{$action}"
            onsubmit="if (this.password1.value != this.password2.value) {{ alert('{$lang.Mismatch}'); return false; }}">
          <input type="hidden" name="nextState" value="changePassword"/>
          <p><xsl:value-of select="$lang.OldPassword"/>: <input type="password" name="oldpassword"/></p>
          <p><xsl:value-of select="$lang.NewPassword"/>: <input type="password" name="password1"/></p>
          <p><xsl:value-of select="$lang.ConfirmPassword"/>: <input type="password" name="password2"/></p>
          <input type="submit" value="{$lang.Continue}"/>
        </form>
        <xsl:apply-templates select="Section"/>
      </xsl:if>
    </div>
  </xsl:template>

  <!-- NoRules and Delegation carry a marker, not a message -->
  <xsl:template match="StatusMessage[@StatusCode = 'NoRules']"/>
  <xsl:template match="StatusMessage[@StatusCode = 'Delegation' and not(@UPNotInitialized)]">
    <p class="status-Delegation"><xsl:value-of select="$lang.MustChange"/></p>
  </xsl:template>
</xsl:stylesheet>
