<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=CALC_SETS: the sets logged with the calculation element given. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>

	<xsl:template match="/calculation">
		<html>
			<head><title>Sets</title></head>
			<body>
				<p><a href="?RUN={$run-no}&amp;TYPE=CALCULATION&amp;EXEC-ID={@exec-id}"><xsl:value-of select="@name"/></a></p>
				<h1>Sets</h1>
				<xsl:for-each select="sets/set">
					<h2><xsl:value-of select="@name"/> (<xsl:value-of select="@object-type-label"/>, <xsl:value-of select="@element-count"/> elements)</h2>
					<table border="1">
						<tr><th>Label</th><th>Key</th><th>Version</th></tr>
						<xsl:for-each select="member-ref">
							<tr><td><xsl:value-of select="@label"/></td><td><xsl:value-of select="@key"/></td><td><xsl:value-of select="@version"/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
