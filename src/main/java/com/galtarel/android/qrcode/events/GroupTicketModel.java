/*
 * Pairs a group label with the tickets that share it; the adapters build one entry per distinct
 * seat/ticket label.
 */
package com.galtarel.android.qrcode.events;

import java.util.ArrayList;

public class GroupTicketModel {
    public ArrayList<TicketEvent> ticketEvents;
    public String type;

    public GroupTicketModel(String type, ArrayList<TicketEvent> ticketEvents) {
        this.ticketEvents = ticketEvents;
        this.type = type;
    }
}
