<?xml version="1.0" encoding="UTF-8"?>
<!-- Log viewer, TYPE=SUMMARY when the run has no summary: an empty calculation-log element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:param name="run-no"/>

	<xsl:template match="/">
		<html>
			<head><title>Calculation log <xsl:value-of select="$run-no"/></title></head>
			<body>
				<h1>Calculation log, run <xsl:value-of select="$run-no"/></h1>
				<p>No summary is available for this run. The calculation may still be running, or it stopped before its log was stored.</p>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
