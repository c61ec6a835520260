<?xml version="1.0" encoding="UTF-8"?>
<!-- English labels of the password hint view -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:variable name="lang.HintTitle">Password hint</xsl:variable>
  <xsl:variable name="lang.HintFor">Hint for</xsl:variable>
  <xsl:variable name="lang.HintText">Hint</xsl:variable>
  <xsl:variable name="lang.HintDisabled">Password hints are disabled.</xsl:variable>
  <xsl:variable name="lang.Save">Save</xsl:variable>
</xsl:stylesheet>
