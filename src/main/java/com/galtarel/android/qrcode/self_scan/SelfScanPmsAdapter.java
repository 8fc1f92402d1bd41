/*
 * Shows one row per EventSeat with the artist name, a one-line event summary and a nested vertical
 * list of that seat's tickets. onBindViewHolder builds the summary by appending the start date,
 * day of week, doors-open time and start time in that order, each only when its field is non-null.
 * It then hands the seat's tickets to setItemRecycle, which fills the nested list with a
 * TicketEventSelfScanAdapter. The Context supplies the localized labels and separators and is
 * passed on to the nested adapter.
 */
package com.galtarel.android.qrcode.self_scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.Constant;
import com.galtarel.android.R;
import com.galtarel.android.qrcode.events.EventSeat;
import com.galtarel.android.qrcode.events.TicketEvent;

import java.util.List;

public class SelfScanPmsAdapter extends RecyclerView.Adapter<SelfScanPmsAdapter.EventPmsViewHolder> {
    /**
     * Stored as given, not copied, so getItemCount and binding always read the caller's current
     * list.
     */
    private final List<EventSeat> eventSeatList;
    private final Context mContext;

    public SelfScanPmsAdapter(Context mContext, List<EventSeat> eventSeatList) {
        this.mContext = mContext;
        this.eventSeatList = eventSeatList;
    }

    public static class EventPmsViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView ticketRcl;
        private final TextView tvArtistName;
        private final TextView tvEventInfo;

        public EventPmsViewHolder(View view) {
            super(view);
            ticketRcl = view.findViewById(R.id.rcl_self_scan_ticket);
            tvArtistName = view.findViewById(R.id.tv_artist_name);
            tvEventInfo = view.findViewById(R.id.tv_event_info);
        }
    }

    @Override
    public EventPmsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.self_scan_row, parent, false);
        return new EventPmsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventPmsViewHolder holder, int position) {
        EventSeat eventSeat = eventSeatList.get(position);

        String eventDetail = "";
        // Each "-" becomes the separator, then every separator followed by "0" loses that zero, so
        // a month or day part "05" is shown as "5".
        if (eventSeat.event_start_date != null) {
            String slashHalfwidth = mContext.getString(R.string.slashHalfwidth);
            eventDetail = eventDetail + eventSeat.event_start_date.replace("-", slashHalfwidth).replaceAll(slashHalfwidth+"0", slashHalfwidth);
        }
        // The day of week is appended directly after the date, with no space or separator.
        if (eventSeat.event_start_date != null) {
            eventDetail = eventDetail + Constant.getDayOfWeek(eventSeat.event_start_date);
        }
        if (eventSeat.doors_open_time != null) {
            eventDetail = eventDetail + mContext.getString(R.string.event_lbl_opening);
            eventDetail = eventDetail + " " + Constant.getTimeStringFromOnlyTime(eventSeat.doors_open_time);
        }
        // The slash is prepended even when no doors-open time was written, so the summary can then
        // read date, slash, start time.
        if (eventSeat.event_start_time != null) {
            eventDetail = eventDetail + mContext.getString(R.string.slash) + mContext.getString(R.string.ss_lbl_start_time);
            eventDetail = eventDetail + " " + Constant.getTimeStringFromOnlyTime(eventSeat.event_start_time);
        }

        holder.tvEventInfo.setText(eventDetail);
        // Text size is adjusted after setText, so it works on the final string.
        Constant.adjustTextSize(holder.tvEventInfo, false, 0);

        if (eventSeat.artist_name != null) {
            holder.tvArtistName.setText(eventSeat.artist_name);
            Constant.adjustTextSize(holder.tvArtistName, false, 0);
        } else {
            // Clearing here keeps a recycled row from showing the previous seat's artist.
            holder.tvArtistName.setText("");
        }

        // The seat's tickets list must not be null, since setItemRecycle calls isEmpty on it.
        setItemRecycle(holder.ticketRcl, eventSeatList.get(position).tickets);
    }

    @Override
    public int getItemCount() {
        return eventSeatList.size();
    }

    /**
     * An empty list hides the nested list, so a recycled row does not show the previous seat's
     * tickets. A new nested adapter and layout manager are created on every bind.
     */
    private void setItemRecycle(RecyclerView ticketRcl, List<TicketEvent> ticketEvents) {
        if (!ticketEvents.isEmpty()) {
            ticketRcl.setVisibility(View.VISIBLE);
            TicketEventSelfScanAdapter ticketEventAdapter = new TicketEventSelfScanAdapter(mContext, ticketEvents, false);
            ticketRcl.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,false));
            ticketRcl.setAdapter(ticketEventAdapter);
        } else {
            ticketRcl.setVisibility(View.GONE);
        }
    }
}
