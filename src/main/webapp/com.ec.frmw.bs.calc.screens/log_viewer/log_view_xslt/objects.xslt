<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=OBJECTS: the objects element of the run log. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>

	<xsl:template match="/objects">
		<html>
			<head><title>Objects</title></head>
			<body>
				<h1>Objects, run <xsl:value-of select="$run-no"/></h1>
				<table border="1">
					<tr><th>Label</th><th>Key</th><th>Object type</th><th>Class</th><th>From</th><th>To</th></tr>
					<xsl:for-each select="object">
						<tr>
							<td><a href="?RUN={$run-no}&amp;TYPE=OBJECT&amp;KEY={@key}"><xsl:value-of select="@label"/></a></td>
							<td><xsl:value-of select="@key"/></td>
							<td><xsl:value-of select="@object-type"/></td>
							<td><xsl:value-of select="@class"/></td>
							<td><xsl:value-of select="@daytime"/></td>
							<td><xsl:value-of select="@end-date"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
