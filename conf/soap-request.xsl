<?xml version="1.0" encoding="UTF-8"?>
<!-- The SOAP envelope that carries the terminal's request -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">
	<xsl:output method="xml" omit-xml-declaration="yes"/>
	<xsl:template match="/">
		<soapenv:Envelope><soapenv:Body><xsl:copy-of select="*"/></soapenv:Body></soapenv:Envelope>
	</xsl:template>
</xsl:stylesheet>
