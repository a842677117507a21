<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=VAR_DEFS: the variable-defs element of the run log. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>

	<xsl:template match="/variable-defs">
		<html>
			<head><title>Variable definitions</title></head>
			<body>
				<h1>Variable definitions, run <xsl:value-of select="$run-no"/></h1>
				<table border="1">
					<tr><th>Signature</th><th>Data type</th><th>Object type</th><th>Dimensions</th></tr>
					<xsl:for-each select="variable-def">
						<tr>
							<td><xsl:value-of select="@signature"/></td>
							<td><xsl:value-of select="@data-type"/></td>
							<td><xsl:value-of select="@object-type"/></td>
							<td>
								<xsl:for-each select="dimension">
									<xsl:if test="position() &gt; 1">, </xsl:if>
									<xsl:value-of select="@object-type"/>
								</xsl:for-each>
							</td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
