<?xml version="1.0" encoding="UTF-8"?>
<!-- The terminal's reply from the service's echo: its code, the action and what was sent -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes"/>
	<xsl:template match="/echo">
		<RESPUESTA><CODIGO>00</CODIGO><ACCION><xsl:value-of select="SOAPAction"/></ACCION><ENVIADO><xsl:value-of select="body"/></ENVIADO></RESPUESTA>
	</xsl:template>
</xsl:stylesheet>
