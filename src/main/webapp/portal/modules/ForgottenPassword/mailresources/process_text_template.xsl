<?xml version="1.0" encoding="UTF-8"?>
<!-- Plain text mail body from a merge template: as process_template.xsl, written as text -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="process_template.xsl"/>
  <xsl:output method="text" media-type="text/plain" encoding="UTF-8"/>
</xsl:stylesheet>
