<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=STEP: the step with exec id $exec-id of the process calculation element given. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>
	<xsl:param name="exec-id"/>

	<xsl:template match="/calculation">
		<xsl:variable name="step" select="step[@exec-id = $exec-id]"/>
		<html>
			<head><title>Step <xsl:value-of select="$step/@name"/></title></head>
			<body>
				<p><a href="?RUN={$run-no}&amp;TYPE=CALCULATION&amp;EXEC-ID={@exec-id}"><xsl:value-of select="@name"/></a></p>
				<h1>Step <xsl:value-of select="$step/@sequence"/>: <xsl:value-of select="$step/@name"/></h1>
				<xsl:if test="$step/iteration">
					<table border="1">
						<tr><th>Iterator</th><th>Set</th><th>Over</th></tr>
						<xsl:for-each select="$step/iteration">
							<tr><td><xsl:value-of select="@iterator"/></td><td><xsl:value-of select="@set"/></td><td><xsl:value-of select="@keytype"/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:if>
				<h2>Runs</h2>
				<table border="1">
					<tr><th>Run</th><th>Iterator values</th></tr>
					<xsl:for-each select="$step/sub-calculation">
						<tr>
							<td><a href="?RUN={$run-no}&amp;TYPE=CALCULATION&amp;EXEC-ID={@exec-id}"><xsl:value-of select="position()"/></a></td>
							<td>
								<xsl:for-each select="iterator-value">
									<xsl:value-of select="@iterator"/>=<xsl:value-of select="@label"/><xsl:text> </xsl:text>
								</xsl:for-each>
							</td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
