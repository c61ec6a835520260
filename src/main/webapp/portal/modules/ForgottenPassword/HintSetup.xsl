<?xml version="1.0" encoding="UTF-8"?>
<!-- View of HintSetupGadget and of the HintSetup console task (whose message comes as a parameter) -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="HSMain_lang.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="action"/>
  <xsl:param name="message"/>

  <xsl:template match="/HintSetup">
    <div class="hintsetup">
      <h2><xsl:value-of select="$lang.HintTitle"/></h2>
      <xsl:if test="string($message)"><p class="status-message"><xsl:value-of select="$message"/></p></xsl:if>
      <xsl:for-each select="StatusMessage | ErrorStatus">
        <p class="status-{name()}-{@Error}"><xsl:value-of select="."/></p>
      </xsl:for-each>
      <xsl:choose>
        <xsl:when test="@HintDisabled = 'true'"><p><xsl:value-of select="$lang.HintDisabled"/></p></xsl:when>
        <xsl:otherwise>
          <form method="post" action="{$action}">
            <input type="hidden" name="nextState" value="HintSetup.Save"/>
            <p><xsl:value-of select="$lang.HintFor"/><xsl:text> </xsl:text><b class="user"><xsl:value-of select="UserName"/></b></p>
            <p><xsl:value-of select="$lang.HintText"/>: <input name="HintTextField" value="{ExistingHintText}" size="60"/></p>
            <input type="submit" value="{$lang.Save}"/>
          </form>
        </xsl:otherwise>
      </xsl:choose>
    </div>
  </xsl:template>
</xsl:stylesheet>
