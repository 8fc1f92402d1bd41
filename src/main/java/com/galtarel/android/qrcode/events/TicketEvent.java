/*
 * Holds one ticket's seat location, seat and ticket types, entrance time, label flags and
 * reference number as public fields, and turns them into display text. The detail and type helpers
 * each collect their non-blank fields in a fixed order and join them with the caller's separator,
 * so a missing part drops out instead of leaving an empty slot between separators. getDateEntrance
 * formats the raw entrance time through Constant, and the two flag getters map nullable integers
 * to booleans.
 */
package com.galtarel.android.qrcode.events;

import android.text.TextUtils;

import com.galtarel.android.Constant;

import java.time.LocalDateTime;
import java.util.ArrayList;

public class TicketEvent {
    /**
     * The detail helpers emit the location parts in the order doorway, area, hallway, floor,
     * column, number, so reordering their checks changes the displayed text.
     */
    public String doorway;
    public String area;
    public String hallway;
    public String floor;
    public String column;
    public String number;
    public String seat_type;
    public String ticket_type;
    public int ticket_id;
    public int ticket_display_order;
    /**
     * Raw entrance time text; getDateEntrance returns an empty string when it is null or empty, or
     * when Constant.getDateTimeFromString gives null for it.
     */
    public String entrance_at;
    /**
     * Nullable Integer rather than int, so an absent value reads as false in getShowEntranceStamp
     * instead of failing on unboxing.
     */
    public Integer show_entrance_stamp;
    public Integer show_share_label;
    public String share_label_text_ja;
    public String share_label_text_en;
    /**
     * Shown by TicketEventAdapter only in scan mode, HTML-escaped and placed on its own line above
     * the location detail.
     */
    public String reference_number;
    /**
     * get detail
     *
     * @param prefix separator placed between the items
     */
    public String getDetail(String prefix) {
        ArrayList<CharSequence> list = new ArrayList<>(); // Create arrayList
        // A part is skipped when it is null, empty or the literal text null or NULL; other casings
        // such as Null pass through. Example: doorway East, area null, floor 2F and separator /
        // give East/2F.
        if (doorway != null && !doorway.equals("null") && !doorway.equals("NULL") && !doorway.isEmpty()) {
            list.add(doorway);
        }
        if (area != null && !area.equals("null") && !area.equals("NULL") && !area.isEmpty()) {
            list.add(area);
        }
        if (hallway != null && !hallway.equals("null") && !hallway.equals("NULL") && !hallway.isEmpty()) {
            list.add(hallway);
        }
        if (floor != null && !floor.equals("null") && !floor.equals("NULL") && !floor.isEmpty()) {
            list.add(floor);
        }
        if (column != null && !column.equals("null") && !column.equals("NULL") && !column.isEmpty()) {
            list.add(column);
        }
        if (number != null && !number.equals("null") && !number.equals("NULL") && !number.isEmpty()) {
            list.add(number);
        }
        // With every part skipped the list is empty and the joined result is an empty string,
        // never null.
        return TextUtils.join(prefix, list);    // Separate each item by the given separator
    }

    /**
     * get detail when self scan
     *
     * @param prefix separator placed between the items
     */
    public String getSelfScanDetail(String prefix) {
        // Uses the same filter, order and separator rule as getDetail, so for the same ticket both
        // return identical text.
        ArrayList<CharSequence> list = new ArrayList<>(); // Create arrayList
        if (doorway != null && !doorway.equals("null") && !doorway.equals("NULL") && !doorway.isEmpty()) {
            list.add(doorway);
        }
        if (area != null && !area.equals("null") && !area.equals("NULL") && !area.isEmpty()) {
            list.add(area);
        }
        if (hallway != null && !hallway.equals("null") && !hallway.equals("NULL") && !hallway.isEmpty()) {
            list.add(hallway);
        }
        if (floor != null && !floor.equals("null") && !floor.equals("NULL") && !floor.isEmpty()) {
            list.add(floor);
        }
        if (column != null && !column.equals("null") && !column.equals("NULL") && !column.isEmpty()) {
            list.add(column);
        }
        if (number != null && !number.equals("null") && !number.equals("NULL") && !number.isEmpty()) {
            list.add(number);
        }
        return TextUtils.join(prefix, list);    // Separate each item by the given separator
    }

    /**
     * get seat ticket type
     *
     * @param prefix separator placed between the items
     */
    public String getType(String prefix) {
        ArrayList<CharSequence> list = new ArrayList<>(); // Create arrayList
        // Seat type comes before ticket type; e.g. seat type S and ticket type Adult with
        // separator " | " give S | Adult, and with both blank the result is empty.
        if (seat_type != null && !seat_type.equals("null") && !seat_type.equals("NULL") && !seat_type.isEmpty()) {
            list.add(seat_type);
        }
        if (ticket_type != null && !ticket_type.equals("null") && !ticket_type.equals("NULL") && !ticket_type.isEmpty()) {
            list.add(ticket_type);
        }
        return TextUtils.join(prefix, list);    // Separate each item by the given separator
    }

    /**
     * get date entrance
     *
     * @param pattern date pattern
     * @return formatted date, or an empty string
     */
    public String getDateEntrance(String pattern) {
        if (entrance_at == null || entrance_at.isEmpty()) {
            return "";
        }
        // A null result from the parser is turned into an empty string here, so the formatter
        // below is never called with null.
        LocalDateTime localDateTime = Constant.getDateTimeFromString(entrance_at);
        if (localDateTime == null) {
            return "";
        }
        String strFullDatetime = Constant.getFullDateString(localDateTime, pattern);
        // A null or empty formatted string is also mapped to empty, so callers never receive null.
        return strFullDatetime != null && !strFullDatetime.isEmpty() ? strFullDatetime : "";
    }

    public boolean getShowEntranceStamp() {
        if (show_entrance_stamp == null) {
            return false;
        }
        // Only exactly 1 counts as true; 0, 2 or any other value gives false.
        return show_entrance_stamp == 1;
    }

    public boolean getShowShareLabel() {
        if (show_share_label == null) {
            return false;
        }
        // Same rule as getShowEntranceStamp: null or any value other than 1 gives false.
        return show_share_label == 1;
    }
}
