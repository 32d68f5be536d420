/*
 * Event raised for a changed mailbox. It passes userId, mid and cid to Event and keeps the mailbox
 * address, which is fixed once the event is constructed.
 */
package ru.seltevo.bgbilling.modules.email.server.event;

import ru.seltevo.bgbilling.kernel.event.Event;

/**
 * Почтовый аккаунт изменён.
 */
public class AccountUpdateEvent
    extends Event
{
    private final String address;

    public AccountUpdateEvent( int userId, int mid, int cid, String address )
    {
        super( userId, mid, cid );
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }
}
