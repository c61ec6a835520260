<?xml version="1.0" encoding="UTF-8"?>
<!-- View of CRSetup: a form of the challenges; before submit a script builds ChallengeResponseSetXML and ChallengesXML -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="CRMain_lang.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:param name="action"/>

  <xsl:template match="/ChallengeResponseSet">
    <div class="crsetup">
      <h2><xsl:value-of select="$lang.CRTitle"/></h2>
      <xsl:for-each select="ErrorStatus | NoChallengeAvailable | Status">
        <p class="status-{name()}"><xsl:value-of select="."/></p>
      </xsl:for-each>
      <xsl:if test="Challenge">
        <script type="text/javascript"><xsl:text disable-output-escaping="yes"><![CDATA[
function esc(s) { return s.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;'); }
function buildCR(f) {
  var cr = '<ChallengeResponseSet>';
  var ch = '<Challenges GUID="' + esc(f.guid.value) + '" RandomQuestions="' + esc(f.random.value) + '">';
  for (var i = 0; f['q' + i]; i++) {
    var d = f['d' + i].value, q = esc(f['q' + i].value), r = esc(f['r' + i].value);
    cr += '<Challenge><ChallengeText Define="' + d + '">' + q + '</ChallengeText><ResponseText>' + r + '</ResponseText></Challenge>';
    ch += '<Challenge Define="' + d + '" Type="' + f['t' + i].value + '" MinLength="' + f['min' + i].value
        + '" MaxLength="' + f['max' + i].value + '">' + q + '</Challenge>';
  }
  f.ChallengeResponseSetXML.value = cr + '</ChallengeResponseSet>';
  f.ChallengesXML.value = ch + '</Challenges>';
  return true;
}
]]></xsl:text></script>
        <p><xsl:value-of select="$lang.CRInstructions"/></p>
        <form method="post" action="{$action}" onsubmit="return buildCR(this)">
          <input type="hidden" name="nextState" value="Save"/>
          <input type="hidden" name="guid" value="{@GUID}"/>
          <input type="hidden" name="random" value="{@RandomQuestions}"/>
          <input type="hidden" name="ChallengeResponseSetXML"/>
          <input type="hidden" name="ChallengesXML"/>
          <xsl:for-each select="Challenge">
            <xsl:variable name="i" select="position() - 1"/>
            <input type="hidden" name="d{$i}" value="{@Define}"/>
            <input type="hidden" name="t{$i}" value="{@Type}"/>
            <input type="hidden" name="min{$i}" value="{@MinLength}"/>
            <input type="hidden" name="max{$i}" value="{@MaxLength}"/>
            <p>
              <xsl:value-of select="$lang.Question"/> (<xsl:choose>
                <xsl:when test="@Type = 'Random'"><xsl:value-of select="$lang.Random"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="$lang.Required"/></xsl:otherwise></xsl:choose>):
              <xsl:choose>
                <xsl:when test="@Define = 'User'"><input name="q{$i}" value="{ChallengeText}"/></xsl:when>
                <xsl:otherwise><input type="hidden" name="q{$i}" value="{ChallengeText}"/><xsl:value-of select="ChallengeText"/></xsl:otherwise>
              </xsl:choose>
            </p>
            <p><xsl:value-of select="$lang.Answer"/>: <input type="password" name="r{$i}" value="{ResponseText}"/></p>
          </xsl:for-each>
          <input type="submit" value="{$lang.Save}"/>
        </form>
      </xsl:if>
    </div>
  </xsl:template>
</xsl:stylesheet>
