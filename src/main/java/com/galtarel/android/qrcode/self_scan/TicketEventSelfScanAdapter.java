/*
 * Shows the tickets of one seat, one row each, as the nested list inside a self-scan seat row.
 * Every bind first hides all optional views and then shows only the ones whose data the ticket
 * has. These are a reference number, self-scan details rendered as HTML in a WebView, an entrance
 * time, an entrance stamp and a share label. Separators and labels come from Context string
 * resources, and TicketEvent getters format the type, details and entrance date with them.
 */
package com.galtarel.android.qrcode.self_scan;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.Constant;
import com.galtarel.android.R;
import com.galtarel.android.qrcode.events.TicketEvent;

import java.util.List;

public class TicketEventSelfScanAdapter extends RecyclerView.Adapter<TicketEventSelfScanAdapter.TicketEventViewHolder> {
    private final Context mContext;
    /**
     * Held by reference, so item count and binding follow whatever the caller's list holds.
     */
    List<TicketEvent> ticketEventList;

    public TicketEventSelfScanAdapter(Context mContext, List<TicketEvent> ticketEventList, boolean isBought) {
        this.mContext = mContext;
        this.ticketEventList = ticketEventList;
    }

    public static class TicketEventViewHolder extends RecyclerView.ViewHolder {
        private final WebView tvTicketInfo;
        private final TextView tvSeatType;
        private final TextView tvReferenceNumber;
        private final ConstraintLayout llEntrance;
        private final TextView tvLabelEntrance;
        private final TextView tvEntrance;
        private final ImageView icEntranceStamp;
        private final TextView tvShowShareLabel;

        public TicketEventViewHolder(View view) {
            super(view);
            tvSeatType = view.findViewById(R.id.tv_seat_type);
            tvReferenceNumber = view.findViewById(R.id.tv_reference_number);
            tvTicketInfo = view.findViewById(R.id.tv_ticket_info);
            // Scroll bars are turned off so the embedded HTML shows as plain content inside the
            // row.
            tvTicketInfo.setVerticalScrollBarEnabled(false);
            tvTicketInfo.setHorizontalScrollBarEnabled(false);

            llEntrance = view.findViewById(R.id.ll_entrance);
            tvLabelEntrance = view.findViewById(R.id.tv_label_entrance);
            tvEntrance = view.findViewById(R.id.tv_entrance);
            icEntranceStamp = view.findViewById(R.id.ic_entrance_stamp);
            tvShowShareLabel = view.findViewById(R.id.tv_show_share_label);
        }
    }

    @Override
    public TicketEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_self_scan_row, parent, false);
        return new TicketEventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TicketEventViewHolder holder, int position) {
        // The optional views are hidden first and shown below only when this ticket has them, so a
        // recycled row shows no stale references, details, stamps or labels.
        TicketEvent ticketEvent = ticketEventList.get(position);
        holder.tvReferenceNumber.setVisibility(View.GONE);
        holder.tvTicketInfo.setVisibility(View.GONE);
        holder.llEntrance.setVisibility(View.GONE);
        holder.icEntranceStamp.setVisibility(View.GONE);
        holder.tvShowShareLabel.setVisibility(View.GONE);

        // The seat type view is not reset above, so it is always shown and is only set when
        // getType, given the slash separator, returns non-null.
        if (ticketEvent.getType(mContext.getString(R.string.slash)) != null) {
            holder.tvSeatType.setText(ticketEvent.getType(mContext.getString(R.string.slash)));
            Constant.adjustTextSize(holder.tvSeatType, false, 0);
        }

        String referenceNumber = ticketEvent.reference_number;
        if (referenceNumber != null && !referenceNumber.isEmpty()) {
            holder.tvReferenceNumber.setVisibility(View.VISIBLE);
            // HTML reference text is parsed in legacy mode and shown as is, without the label.
            // Plain text is shown as "label : value".
            if (Constant.isHtml(referenceNumber)) {
                CharSequence fromHtml = Html.fromHtml(referenceNumber, Html.FROM_HTML_MODE_LEGACY);
                holder.tvReferenceNumber.setText(fromHtml);
            } else {
                holder.tvReferenceNumber.setText(mContext.getString(R.string.event_lbl_reference_number) + " : " + referenceNumber);
            }
            Constant.adjustTextSize(holder.tvReferenceNumber, false, 0);
        }

        String selfScanDetail = ticketEvent.getSelfScanDetail(mContext.getString(R.string.slash));
        if (selfScanDetail != null && !selfScanDetail.isEmpty()) {
            holder.tvTicketInfo.setVisibility(View.VISIBLE);
            // The details are wrapped by Constant.wrappedHtml and loaded with no base URL, then
            // the WebView background is made transparent so the row's background shows through.
            holder.tvTicketInfo.loadDataWithBaseURL(null, Constant.wrappedHtml(selfScanDetail), "text/html", "utf-8", null);
            holder.tvTicketInfo.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        }

        // The entrance block needs both a non-empty entrance_at and a non-empty date from
        // getDateEntrance, which uses the half-width slash. If either is missing, the block stays
        // hidden.
        if (ticketEvent.entrance_at != null && !ticketEvent.entrance_at.isEmpty()) {
            if (ticketEvent.getDateEntrance(mContext.getString(R.string.slashHalfwidth)) != null && !ticketEvent.getDateEntrance(mContext.getString(R.string.slashHalfwidth)).isEmpty()) {
                holder.llEntrance.setVisibility(View.VISIBLE);
                holder.tvEntrance.setText(ticketEvent.getDateEntrance(mContext.getString(R.string.slashHalfwidth)));
                Constant.adjustTextSize(holder.tvLabelEntrance, false, 0);
                Constant.adjustTextSize(holder.tvEntrance, false, 0);
            }
        }

        // The null check comes before getShowEntranceStamp, so a ticket with no stamp flag shows
        // no stamp.
        if (ticketEvent.show_entrance_stamp != null && ticketEvent.getShowEntranceStamp()) {
            holder.icEntranceStamp.setVisibility(View.VISIBLE);
            Constant.adjustImageSize(holder.icEntranceStamp);
        }

        // English text is used when the app language setting is English, and Japanese text
        // otherwise. If the text for the current language is null, the label stays hidden even
        // when the flag is set.
        if (ticketEvent.getShowShareLabel()) {
            if (Constant.isSettingLangEn() && ticketEvent.share_label_text_en != null) {
                holder.tvShowShareLabel.setVisibility(View.VISIBLE);
                holder.tvShowShareLabel.setText(ticketEvent.share_label_text_en);
                Constant.adjustTextSize(holder.tvShowShareLabel, false, 0);
            } else if (!Constant.isSettingLangEn() && ticketEvent.share_label_text_ja != null) {
                holder.tvShowShareLabel.setVisibility(View.VISIBLE);
                holder.tvShowShareLabel.setText(ticketEvent.share_label_text_ja);
                Constant.adjustTextSize(holder.tvShowShareLabel, false, 0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return ticketEventList.size();
    }
}
