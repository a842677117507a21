<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=EQN_MSGS: the user messages of equation $exec-id of the calculation element given. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>
	<xsl:param name="exec-id"/>

	<xsl:template match="/calculation">
		<html>
			<head><title>Messages</title></head>
			<body>
				<p><a href="?RUN={$run-no}&amp;TYPE=CALCULATION&amp;EXEC-ID={@exec-id}"><xsl:value-of select="@name"/></a></p>
				<h1>Messages</h1>
				<table border="1">
					<tr><th>Level</th><th>Object</th><th>Message</th><th>Source</th></tr>
					<xsl:for-each select="equation[@exec-id = $exec-id]/user-msgs/user-msg">
						<tr>
							<td><xsl:value-of select="@level"/></td>
							<td><xsl:value-of select="@ref-label"/></td>
							<td><xsl:value-of select="."/></td>
							<td><xsl:value-of select="@source"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
