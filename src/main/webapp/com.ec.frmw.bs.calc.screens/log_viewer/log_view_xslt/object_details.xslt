<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=OBJECT: every version of the object with key $object-key, from the objects element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>
	<xsl:param name="object-key"/>

	<xsl:template match="/objects">
		<html>
			<head><title>Object <xsl:value-of select="$object-key"/></title></head>
			<body>
				<h1>Object <xsl:value-of select="$object-key"/></h1>
				<xsl:if test="not(object[@key = $object-key])"><p>The object is not in the log.</p></xsl:if>
				<xsl:for-each select="object[@key = $object-key]">
					<h2><xsl:value-of select="@label"/> (<xsl:value-of select="@object-type"/>) <xsl:value-of select="@daytime"/> - <xsl:value-of select="@end-date"/></h2>
					<table border="1">
						<tr><th>Attribute</th><th>Value</th></tr>
						<xsl:for-each select="attribute">
							<tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@value"/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
