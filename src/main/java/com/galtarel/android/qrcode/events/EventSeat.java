/*
 * Holds one event's data: id, venue, names, start and door times as strings, the seat-information
 * publish window, and its tickets. The adapters read the date, time, venue or artist, additional
 * text and tickets.
 */
package com.galtarel.android.qrcode.events;

import java.util.ArrayList;

public class EventSeat {
    public int event_id;
    public String venue_name;
    public String seat_info_publish_additional_text;
    public String event_start_date;
    public String event_start_time;
    public String doors_open_time;
    public String event_name;
    public String artist_name;
    public String tour_name;
    public String seat_info_publish_start;
    public String seat_info_publish_end;
    public ArrayList<TicketEvent> tickets;
}
