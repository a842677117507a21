<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=CALCULATION: one calculation element of the run log. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>

	<xsl:template match="/calculation">
		<xsl:variable name="id" select="@exec-id"/>
		<html>
			<head><title>Calculation <xsl:value-of select="@name"/></title></head>
			<body>
				<p><a href="?RUN={$run-no}&amp;TYPE=SUMMARY">Summary</a></p>
				<h1><xsl:value-of select="@name"/></h1>
				<table border="1">
					<tr><th>Type</th><td><xsl:value-of select="@type"/></td></tr>
					<tr><th>Sequence</th><td><xsl:value-of select="@sequence"/></td></tr>
					<xsl:if test="path">
						<tr><th>Path</th><td>
							<xsl:for-each select="path">
								<a href="?RUN={$run-no}&amp;TYPE=CALCULATION&amp;EXEC-ID={@exec-id}"><xsl:value-of select="@name"/></a>
								<xsl:for-each select="iterator-value"> [<xsl:value-of select="@iterator"/>=<xsl:value-of select="@label"/>]</xsl:for-each>
								<xsl:text> / </xsl:text>
							</xsl:for-each>
						</td></tr>
					</xsl:if>
					<xsl:for-each select="iterator-value">
						<tr><th>Iterator <xsl:value-of select="@iterator"/></th><td><xsl:value-of select="@label"/> (<xsl:value-of select="@key"/>)</td></tr>
					</xsl:for-each>
				</table>
				<p>
					<xsl:if test="input-variables"><a href="?RUN={$run-no}&amp;TYPE=CALC_INPUT&amp;EXEC-ID={$id}">Input values</a><xsl:text> </xsl:text></xsl:if>
					<xsl:if test="output-variables"><a href="?RUN={$run-no}&amp;TYPE=CALC_OUTPUT&amp;EXEC-ID={$id}">Output values</a><xsl:text> </xsl:text></xsl:if>
					<xsl:if test="user-msgs"><a href="?RUN={$run-no}&amp;TYPE=CALC_MSGS&amp;EXEC-ID={$id}">Messages</a><xsl:text> </xsl:text></xsl:if>
					<xsl:if test="sets"><a href="?RUN={$run-no}&amp;TYPE=CALC_SETS&amp;EXEC-ID={$id}">Sets</a><xsl:text> </xsl:text></xsl:if>
					<xsl:if test="workbook"><a href="?RUN={$run-no}&amp;TYPE=WORKBOOK&amp;EXEC-ID={$id}">Workbook</a></xsl:if>
				</p>
				<xsl:if test="step">
					<h2>Steps</h2>
					<table border="1">
						<tr><th>Sequence</th><th>Step</th><th>Runs</th></tr>
						<xsl:for-each select="step">
							<tr>
								<td><xsl:value-of select="@sequence"/></td>
								<td><a href="?RUN={$run-no}&amp;TYPE=STEP&amp;EXEC-ID={@exec-id}"><xsl:value-of select="@name"/></a></td>
								<td><xsl:value-of select="count(sub-calculation)"/></td>
							</tr>
						</xsl:for-each>
					</table>
				</xsl:if>
				<xsl:if test="equation">
					<h2>Equations</h2>
					<table border="1">
						<tr><th>Equation</th><th>Values</th><th>Messages</th></tr>
						<xsl:for-each select="equation">
							<tr>
								<td><xsl:value-of select="@ref"/></td>
								<td>
									<xsl:if test="input-variables"><a href="?RUN={$run-no}&amp;TYPE=EQN_INPUT&amp;EXEC-ID={@exec-id}">Input</a><xsl:text> </xsl:text></xsl:if>
									<xsl:if test="output-variables"><a href="?RUN={$run-no}&amp;TYPE=EQN_OUTPUT&amp;EXEC-ID={@exec-id}">Output</a></xsl:if>
								</td>
								<td><xsl:if test="user-msgs"><a href="?RUN={$run-no}&amp;TYPE=EQN_MSGS&amp;EXEC-ID={@exec-id}"><xsl:value-of select="count(user-msgs/user-msg)"/></a></xsl:if></td>
							</tr>
						</xsl:for-each>
					</table>
				</xsl:if>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
