<?xml version="1.0" encoding="UTF-8"?>
<!-- A JSON object of the request's fields -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/*">{<xsl:for-each select="*">"<xsl:value-of select="name()"/>":"<xsl:value-of select="."/>"<xsl:if test="position() != last()">,</xsl:if></xsl:for-each>}</xsl:template>
</xsl:stylesheet>
