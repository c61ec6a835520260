<?xml version="1.0" encoding="UTF-8"?>
<!-- View of ForgotPassword: the ForgotURL link and the ForgottenPassword pages -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="ForgottenMain_lang.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="action"/>

  <xsl:template match="/ForgotURL">
    <div class="forgot-link">
      <xsl:if test="@ShowLink = 'true'">
        <a href="ForgotPassword?nextState=getUserID"><xsl:value-of select="$lang.ForgotLink"/></a>
      </xsl:if>
    </div>
  </xsl:template>

  <xsl:template match="/ForgottenPassword">
    <div class="forgotten-password">
      <h2><xsl:value-of select="$lang.Title"/></h2>
      <xsl:apply-templates select="*"/>
    </div>
  </xsl:template>

  <xsl:template match="StatusMessage">
    <p class="status-{@StatusCode}"><xsl:value-of select="."/></p>
  </xsl:template>

  <xsl:template match="ForgottenInstructions">
    <p class="instructions"><xsl:value-of select="."/></p>
  </xsl:template>

  <xsl:template match="GetUserID">
    <form method="post" action="{$action}">
      <input type="hidden" name="nextState" value="verifyCN"/>
      <p><xsl:value-of select="$lang.UserID"/>: <input name="userid"/>
        <input type="submit" value="{$lang.Continue}"/></p>
    </form>
  </xsl:template>

  <xsl:template match="MultipleDN">
    <form method="post" action="{$action}">
      <input type="hidden" name="nextState" value="verifyDN"/>
      <p><xsl:value-of select="$lang.ChooseDN"/></p>
      <xsl:for-each select="Value">
        <p><label><input type="radio" name="SelectedDN" value="{.}"/><xsl:value-of select="."/></label></p>
      </xsl:for-each>
      <input type="submit" value="{$lang.Continue}"/>
    </form>
  </xsl:template>

  <xsl:template match="ChangePassword">
    <xsl:apply-templates select="ForgottenInstructions"/>
    <form method="post" action="{$action}"
        onsubmit="if (this.password1.value != this.password2.value) {{ alert('{$lang.Mismatch}'); return false; }}">
      <input type="hidden" name="nextState" value="setPassword"/>
      <p><xsl:value-of select="$lang.NewPassword"/>: <input type="password" name="password1"/></p>
      <p><xsl:value-of select="$lang.ConfirmPassword"/>: <input type="password" name="password2"/></p>
      <input type="submit" value="{$lang.Continue}"/>
    </form>
  </xsl:template>

  <xsl:template match="Section">
    <h3><xsl:value-of select="Heading"/></h3>
    <ul>
      <xsl:for-each select="Rule">
        <li><xsl:value-of select="RuleLabel"/><xsl:if test="string(RuleValue)">: <xsl:value-of select="RuleValue"/></xsl:if></li>
      </xsl:for-each>
    </ul>
  </xsl:template>

  <xsl:template match="DisplayHint">
    <p class="hint"><xsl:value-of select="$lang.Hint"/><xsl:text> </xsl:text><b><xsl:value-of select="."/></b></p>
  </xsl:template>

  <xsl:template match="StatusNoAction"/>

  <xsl:template match="UserID">
    <p class="user"><xsl:value-of select="$lang.User"/>: <xsl:value-of select="."/></p>
  </xsl:template>

  <xsl:template match="LoginURL">
    <p><a href="{.}"><xsl:value-of select="$lang.Login"/></a></p>
  </xsl:template>
</xsl:stylesheet>
