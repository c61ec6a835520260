<?xml version="1.0" encoding="UTF-8"?>
<!-- Mail body from a merge template: the template is copied without its token descriptions, and each $name$ in
     its text is replaced by the item of that name in the replacement-data parameter -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:form="http://www.novell.com/dirxml/workflow/form" exclude-result-prefixes="form">
  <xsl:output method="html" media-type="text/html" encoding="UTF-8"/>
  <xsl:param name="replacement-data"/>

  <xsl:template match="form:*"/>

  <xsl:template match="*">
    <xsl:element name="{local-name()}">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="text()">
    <xsl:call-template name="replace">
      <xsl:with-param name="text" select="."/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="replace">
    <xsl:param name="text"/>
    <xsl:choose>
      <xsl:when test="contains(substring-after($text, '$'), '$')">
        <xsl:variable name="name" select="substring-before(substring-after($text, '$'), '$')"/>
        <xsl:value-of select="substring-before($text, '$')"/>
        <xsl:value-of select="$replacement-data//item[@name = $name]"/>
        <xsl:call-template name="replace">
          <xsl:with-param name="text" select="substring-after(substring-after($text, '$'), '$')"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
