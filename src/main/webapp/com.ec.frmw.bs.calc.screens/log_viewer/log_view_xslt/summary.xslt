<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=SUMMARY: the run's summary document (root calculation-log). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>

	<xsl:template match="/calculation-log">
		<html>
			<head><title>Calculation log <xsl:value-of select="$run-no"/></title></head>
			<body>
				<h1>Calculation log, run <xsl:value-of select="$run-no"/></h1>
				<table border="1">
					<tr><th>Exit status</th><td><xsl:value-of select="summary/@exit-status"/></td></tr>
					<tr><th>Exit message</th><td><xsl:value-of select="summary/@exit-message"/></td></tr>
					<xsl:for-each select="calculation[1]">
						<tr><th>Calculation</th><td><a href="?RUN={$run-no}&amp;TYPE=CALCULATION&amp;EXEC-ID={@exec-id}"><xsl:value-of select="@name"/></a> (<xsl:value-of select="@type"/>)</td></tr>
					</xsl:for-each>
				</table>
				<p>
					<xsl:if test="objects"><a href="?RUN={$run-no}&amp;TYPE=OBJECTS">Objects</a><xsl:text> </xsl:text></xsl:if>
					<xsl:if test="variable-defs"><a href="?RUN={$run-no}&amp;TYPE=VAR_DEFS">Variable definitions</a></xsl:if>
				</p>
				<xsl:if test="summary/error">
					<h2>Errors</h2>
					<xsl:for-each select="summary/error">
						<p><xsl:value-of select="message"/></p>
						<pre><xsl:value-of select="exception"/></pre>
					</xsl:for-each>
				</xsl:if>
				<xsl:if test="user-msgs/user-msg">
					<h2>Messages</h2>
					<table border="1">
						<tr><th>Level</th><th>Object</th><th>Message</th></tr>
						<xsl:for-each select="user-msgs/user-msg">
							<tr><td><xsl:value-of select="@level"/></td><td><xsl:value-of select="@ref-label"/></td><td><xsl:value-of select="."/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:if>
				<h2>Parameters</h2>
				<table border="1">
					<xsl:for-each select="parameters/parameter">
						<tr><th><xsl:value-of select="@name"/></th><td><xsl:value-of select="@value"/></td></tr>
					</xsl:for-each>
				</table>
				<xsl:if test="summary/response-values/value">
					<h2>Response values</h2>
					<table border="1">
						<xsl:for-each select="summary/response-values/value">
							<tr><th><xsl:value-of select="@name"/></th><td><xsl:value-of select="."/></td></tr>
						</xsl:for-each>
					</table>
				</xsl:if>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
