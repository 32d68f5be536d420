<?xml version="1.0" encoding="UTF-8"?>
<!-- Web cabinet page of ActionForward: the forwards of a chosen mailbox, adding and deleting them. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/data">
    <xsl:variable name="account" select="account_list[1]/@id"/>
    <html>
      <head><title>Пересылки</title></head>
      <body>
        <xsl:apply-templates select="menu"/>
        <h2>Пересылки</h2>
        <xsl:if test="@error != ''"><p style="color:red"><xsl:value-of select="@error"/></p></xsl:if>
        <form method="get" action="/web">
          <input type="hidden" name="action" value="Forward"/>
          <input type="hidden" name="cid" value="{@cid}"/>
          Ящик:
          <select name="account">
            <xsl:for-each select="account_list[1]/item">
              <option value="{@id}"><xsl:if test="@id = $account"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="@title"/></option>
            </xsl:for-each>
          </select>
          <input type="submit" value="Показать"/>
        </form>
        <xsl:if test="$account &gt; 0">
          <table border="1" cellpadding="4" cellspacing="0">
            <tr><th>Адрес пересылки</th><th></th></tr>
            <xsl:for-each select="forward_list/item">
              <tr>
                <td><xsl:value-of select="@title"/></td>
                <td>
                  <form method="post" action="/web">
                    <input type="hidden" name="action" value="Forward"/>
                    <input type="hidden" name="cid" value="{/data/@cid}"/>
                    <input type="hidden" name="account" value="{$account}"/>
                    <input type="hidden" name="command" value="delete"/>
                    <input type="hidden" name="forward" value="{@id}"/>
                    <input type="submit" value="Удалить"/>
                  </form>
                </td>
              </tr>
            </xsl:for-each>
          </table>
          <xsl:if test="perm/@forward">
            <form method="post" action="/web">
              <input type="hidden" name="action" value="Forward"/>
              <input type="hidden" name="cid" value="{@cid}"/>
              <input type="hidden" name="account" value="{$account}"/>
              <input type="hidden" name="command" value="add"/>
              <p>Новый адрес: <input name="forward"/> <input type="submit" value="Добавить"/></p>
            </form>
          </xsl:if>
        </xsl:if>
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
