<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=CALC_INPUT / CALC_OUTPUT: the calculation's own input-variables or output-variables ($value-type). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>
	<xsl:param name="value-type"/>

	<xsl:template match="/calculation">
		<html>
			<head><title>Values</title></head>
			<body>
				<p><a href="?RUN={$run-no}&amp;TYPE=CALCULATION&amp;EXEC-ID={@exec-id}"><xsl:value-of select="@name"/></a></p>
				<h1><xsl:value-of select="@name"/>: <xsl:choose><xsl:when test="$value-type = 'input-variables'">input values</xsl:when><xsl:otherwise>output values</xsl:otherwise></xsl:choose></h1>
				<xsl:apply-templates select="*[local-name() = $value-type]/variable"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="variable">
		<h2><xsl:value-of select="@signature"/></h2>
		<table border="1">
			<tr>
				<xsl:if test="@dim1"><th><xsl:value-of select="@dim1"/></th></xsl:if>
				<xsl:if test="@dim2"><th><xsl:value-of select="@dim2"/></th></xsl:if>
				<xsl:if test="@dim3"><th><xsl:value-of select="@dim3"/></th></xsl:if>
				<xsl:if test="@dim4"><th><xsl:value-of select="@dim4"/></th></xsl:if>
				<xsl:if test="@dim5"><th><xsl:value-of select="@dim5"/></th></xsl:if>
				<th>Value</th>
			</tr>
			<xsl:for-each select="value">
				<tr>
					<xsl:if test="../@dim1"><td><xsl:value-of select="@lbl1"/></td></xsl:if>
					<xsl:if test="../@dim2"><td><xsl:value-of select="@lbl2"/></td></xsl:if>
					<xsl:if test="../@dim3"><td><xsl:value-of select="@lbl3"/></td></xsl:if>
					<xsl:if test="../@dim4"><td><xsl:value-of select="@lbl4"/></td></xsl:if>
					<xsl:if test="../@dim5"><td><xsl:value-of select="@lbl5"/></td></xsl:if>
					<td><xsl:value-of select="@value"/><xsl:if test="@label"> (<xsl:value-of select="@label"/>)</xsl:if></td>
				</tr>
			</xsl:for-each>
		</table>
	</xsl:template>
</xsl:stylesheet>
