/* Stand-in of the billing kernel's client (not the real kernel): only what the email module's panels call. */
package ru.seltevo.common.client;

/**
 * Buttons whose action commands are "restore", "ok", "cancel" and "help".
 */
public class BGButtonPanelRestoreOkCancelHelp
    extends BGButtonPanelOkCancel
{
    public BGButtonPanelRestoreOkCancelHelp()
    {
        super( "restore", "Восстановить", "ok", "OK", "cancel", "Отмена", "help", "Помощь" );
    }
}
