<?xml version="1.0" encoding="UTF-8"?>
<!-- A translator that fails on every reply -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/"><xsl:message terminate="yes">Respuesta no reconocida</xsl:message></xsl:template>
</xsl:stylesheet>
