<?xml version="1.0" encoding="UTF-8"?>
<!-- Web cabinet page of ActionAccount: the contract's mailboxes, creating and deleting them. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/data">
    <html>
      <head><title>Почтовые ящики</title></head>
      <body>
        <xsl:apply-templates select="menu"/>
        <h2>Почтовые ящики</h2>
        <xsl:if test="@error != ''"><p style="color:red"><xsl:value-of select="@error"/></p></xsl:if>
        <table border="1" cellpadding="4" cellspacing="0">
          <tr><th>Ящик</th><th>Статус</th><th>Квота</th><th>Период</th><th>Комментарий</th><xsl:if test="perm/@delete"><th></th></xsl:if></tr>
          <xsl:for-each select="accounts/row">
            <tr>
              <td><xsl:value-of select="@email"/></td>
              <td><xsl:value-of select="@status_label"/></td>
              <td><xsl:value-of select="@quota"/></td>
              <td><xsl:value-of select="@period"/></td>
              <td><xsl:value-of select="@comment"/></td>
              <xsl:if test="/data/perm/@delete">
                <td>
                  <form method="post" action="/web">
                    <input type="hidden" name="action" value="Account"/>
                    <input type="hidden" name="cid" value="{/data/@cid}"/>
                    <input type="hidden" name="command" value="delete"/>
                    <input type="hidden" name="account" value="{@id}"/>
                    <input type="submit" value="Удалить"/>
                  </form>
                </td>
              </xsl:if>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:if test="perm/@create">
          <h3>Новый ящик</h3>
          <form method="post" action="/web">
            <input type="hidden" name="action" value="Account"/>
            <input type="hidden" name="cid" value="{@cid}"/>
            <input type="hidden" name="command" value="create"/>
            <p>Имя: <input name="accountName"/> @
              <select name="domain">
                <xsl:for-each select="domain_list/item"><option value="{@id}"><xsl:value-of select="@title"/></option></xsl:for-each>
              </select>
            </p>
            <p>Пароль: <input type="password" name="accountPassword1"/></p>
            <p>Пароль ещё раз: <input type="password" name="accountPassword2"/></p>
            <input type="submit" value="Создать"/>
          </form>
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
