<?xml version="1.0" encoding="UTF-8"?>
<!-- English labels of the challenge/response setup view -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:variable name="lang.CRTitle">Challenge questions</xsl:variable>
  <xsl:variable name="lang.CRInstructions">Answer each question. Where you may write your own question, write it first.</xsl:variable>
  <xsl:variable name="lang.Question">Question</xsl:variable>
  <xsl:variable name="lang.Answer">Answer</xsl:variable>
  <xsl:variable name="lang.Required">required</xsl:variable>
  <xsl:variable name="lang.Random">random</xsl:variable>
  <xsl:variable name="lang.Save">Save</xsl:variable>
</xsl:stylesheet>
