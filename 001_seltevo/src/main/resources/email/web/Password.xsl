<?xml version="1.0" encoding="UTF-8"?>
<!-- Web cabinet page of ActionPassword: a mailbox's password changed by its old one. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/data">
    <html>
      <head><title>Смена пароля</title></head>
      <body>
        <xsl:apply-templates select="menu"/>
        <h2>Смена пароля</h2>
        <xsl:if test="@error != ''"><p style="color:red"><xsl:value-of select="@error"/></p></xsl:if>
        <form method="post" action="/web">
          <input type="hidden" name="action" value="Password"/>
          <input type="hidden" name="cid" value="{@cid}"/>
          <p>Ящик:
            <select name="account">
              <xsl:for-each select="account_list[1]/item">
                <option value="{@id}"><xsl:if test="@id = ../@id"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@title"/></option>
              </xsl:for-each>
            </select>
          </p>
          <p>Старый пароль: <input type="password" name="old_pswd"/></p>
          <p>Новый пароль: <input type="password" name="pswd1"/></p>
          <p>Новый пароль ещё раз: <input type="password" name="pswd2"/></p>
          <input type="submit" value="Сменить"/>
        </form>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="menu">
    <p>
      <xsl:for-each select="item">
        <xsl:choose>
          <xsl:when test="@disabled = 'true'"><span style="color:gray"><xsl:value-of select="@title"/></span></xsl:when>
          <xsl:otherwise><a href="/web?action={@action}&amp;cid={/data/@cid}"><xsl:value-of select="@title"/></a></xsl:otherwise>
        </xsl:choose>
        <xsl:if test="position() != last()"> | </xsl:if>
      </xsl:for-each>
    </p>
  </xsl:template>
</xsl:stylesheet>
