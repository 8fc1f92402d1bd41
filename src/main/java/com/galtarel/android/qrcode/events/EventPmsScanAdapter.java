/*
 * Binds EventSeat items to scan-screen rows that show the artist name, a start line, an optional
 * note and a nested ticket list. The start line joins a reformatted date, a day of week from
 * Constant, a start-time label and the formatted time. Each bind groups tickets by their seat-type
 * and ticket-type label, in first-seen order, into GroupTicketModel entries. These are shown by a
 * nested TicketEventAdapter that receives this adapter's isScan flag. Rows with no labelled
 * tickets hide the nested list.
 */
package com.galtarel.android.qrcode.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.Constant;
import com.galtarel.android.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class EventPmsScanAdapter extends RecyclerView.Adapter<EventPmsScanAdapter.EventPmsViewHolder> {
    private final Context mContext;
    private final List<EventSeat> eventSeatList;
    /**
     * Fixed at construction and handed unchanged to every nested TicketEventAdapter.
     */
    private final boolean isScan;

    public EventPmsScanAdapter(Context mContext, List<EventSeat> eventSeats, boolean isScan) {
        this.mContext = mContext;
        this.eventSeatList = eventSeats;
        this.isScan = isScan;
    }

    @NonNull
    @Override
    public EventPmsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_seat_scan_row, parent, false);
        return new EventPmsViewHolder(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull EventPmsViewHolder holder, int position) {
        EventSeat item = eventSeatList.get(position);

        // Artist Name
        if (item.artist_name != null) {
            holder.tvArtistName.setText(item.artist_name);

        } else {
            // Reset because holders are reused; otherwise a recycled row would show an earlier
            // artist.
            holder.tvArtistName.setText("");
        }

        // Event Start Date
        String infoStart = "";
        if (item.event_start_date != null) {
            String slashHalfwidth = mContext.getString(R.string.slashHalfwidth);
            // Replaces each dash with the slashHalfwidth string, then drops a zero that directly
            // follows it. With "/", a part "-07" becomes "/7". The pattern is treated as a regular
            // expression.
            String startDate = item.event_start_date.replace("-", slashHalfwidth);
            startDate = startDate.replaceAll(slashHalfwidth + "0", slashHalfwidth);
            infoStart += startDate;
        }

        // Day Of Week
        if (item.event_start_date != null) {
            infoStart += Constant.getDayOfWeek(item.event_start_date);
        }
        // Appended on every bind, whether or not a date or time was found.
        infoStart += mContext.getString(R.string.event_lbl_start_time);

        // Start time
        if (item.event_start_time != null) {
            infoStart += " " + Constant.getTimeStringFromOnlyTime(item.event_start_time);
        }

        holder.tvInfoStart.setText(infoStart);

        // Additional text
        if (item.seat_info_publish_additional_text != null && !item.seat_info_publish_additional_text.isEmpty()) {
            holder.tvPublishAdditionalText.setVisibility(View.VISIBLE);
            holder.tvPublishAdditionalText.setText(mContext.getString(R.string.event_txt_note_seat_additional_text));
        } else {
            holder.tvPublishAdditionalText.setVisibility(View.GONE);
        }

        //Ticket
        setItemRecycle(holder.ticketRcl, eventSeatList.get(position).tickets, this.isScan);
    }

    @Override
    public int getItemCount() {
        return eventSeatList.size();
    }

    public static class EventPmsViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView ticketRcl;
        private final TextView tvInfoStart;
        private final TextView tvArtistName;
        private final TextView tvPublishAdditionalText;

        /**
         * Looks up the row's child views once, when the holder is created.
         */
        public EventPmsViewHolder(@NonNull View itemView) {
            super(itemView);
            ticketRcl = itemView.findViewById(R.id.rcl_ticket);
            tvInfoStart = itemView.findViewById(R.id.tv_info_start);
            tvArtistName = itemView.findViewById(R.id.tv_artist_name);
            tvPublishAdditionalText = itemView.findViewById(R.id.tv_publish_additional_text);
        }
    }

    /**
     * Called on each bind. It builds new groups, a new adapter and a new layout manager for that
     * row. The ticket list must not be null.
     */
    private void setItemRecycle(RecyclerView view, List<TicketEvent> ticketEvents, boolean isScan) {
        // Group tickets by seat type / ticket type, keeping first-seen order
        LinkedHashMap<String, ArrayList<TicketEvent>> obGroup = new LinkedHashMap<>();
        for (int i = 0; i < ticketEvents.size(); i++) {
            TicketEvent modelItem = ticketEvents.get(i);
            List<String> arrName = new ArrayList<>();

            // Ignores null, empty, "null" and "NULL" labels. A ticket with only seat type "S"
            // groups under "S". One with seat "S" and ticket "T" groups under S, the slash string
            // and T.
            if (modelItem.seat_type != null && !modelItem.seat_type.equals("null") && !modelItem.seat_type.equals("NULL") && !modelItem.seat_type.isEmpty()) {
                arrName.add(modelItem.seat_type);
            }

            if (modelItem.ticket_type != null && !modelItem.ticket_type.equals("null") && !modelItem.ticket_type.equals("NULL") && !modelItem.ticket_type.isEmpty()) {
                arrName.add(modelItem.ticket_type);
            }
            String groupBy = TextUtils.join(mContext.getString(R.string.slash), arrName);

            // A ticket without any usable label is dropped from the nested list.
            if (!groupBy.isEmpty()) {
                // The first ticket with a key creates its list, and later tickets with that key
                // are added to the same list.
                if (obGroup.get(groupBy) == null) {
                    ArrayList<TicketEvent> ticketEventArrayList = new ArrayList<>();
                    ticketEventArrayList.add(modelItem);
                    obGroup.put(groupBy, ticketEventArrayList);
                } else {
                    ArrayList<TicketEvent> ticketItems = obGroup.get(groupBy);
                    Objects.requireNonNull(ticketItems).add(modelItem);
                }
            }
        }

        if (!obGroup.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            final ArrayList<GroupTicketModel> groupTickets = new ArrayList<>();
            for (int i = 0; i < obGroup.size(); i++) {
                // Insertion order is kept by LinkedHashMap, so groups appear in the order their
                // first ticket appeared.
                String typeName = obGroup.keySet().toArray()[i].toString();
                GroupTicketModel groupTicketModel = new GroupTicketModel(typeName, obGroup.get(typeName));
                groupTickets.add(groupTicketModel);
            }
            // The isScan value received from onBindViewHolder decides how the nested adapter is
            // created.
            TicketEventAdapter ticketEventAdapter =
                    new TicketEventAdapter(mContext, groupTickets, isScan);
            LinearLayoutManager eventSeatLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
            view.setLayoutManager(eventSeatLayoutManager);
            view.setAdapter(ticketEventAdapter);
        } else {
            // Used when no ticket has a label or the list is empty.
            view.setVisibility(View.GONE);
        }
    }
}
