/*
 * Binds a list of ticket groups to RecyclerView rows, each showing the group's type and its
 * tickets' location details rendered as small HTML pages in WebViews. For each row the text of the
 * first ticket that yields content goes into the holder's fixed WebView, and every later ticket
 * gets a freshly created WebView appended to llTicketInfo, after views appended by an earlier bind
 * of the recycled holder are removed. layoutHtml wraps escaped text in a page with a bundled font,
 * centred text and a screen-dependent size, and loadDataWithBaseURL loads it. In scan mode text is
 * white and reference numbers are prefixed.
 */
package com.galtarel.android.qrcode.events;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.Constant;
import com.galtarel.android.R;

import java.util.List;

public class TicketEventAdapter extends RecyclerView.Adapter<TicketEventAdapter.TicketEventViewHolder> {
    private final Context mContext;
    /**
     * Kept by reference; getItemCount and onBindViewHolder read it directly, so later changes the
     * caller makes to this list are what the adapter sees.
     */
    private final List<GroupTicketModel> ticketEventList;
    /**
     * Scan mode turns the seat type text and the HTML text white and shows reference numbers
     * before the detail.
     */
    private final boolean isScan;

    public TicketEventAdapter(Context context, List<GroupTicketModel> ticketEventList, boolean isScan) {
        this.mContext = context;
        this.ticketEventList = ticketEventList;
        this.isScan = isScan;
    }

    @NonNull
    @Override
    public TicketEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ticket_event_row, parent, false);

        return new TicketEventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TicketEventViewHolder holder, int position) {
        GroupTicketModel group = ticketEventList.get(position);
        if (isScan) {
            // Set only in scan mode; otherwise the text color is never touched here and keeps the
            // layout's color.
            holder.tvSeatType.setTextColor(mContext.getColor(R.color.whiteColor));
        }

        if (group.type != null) {
            holder.tvSeatType.setText(group.type);
        } else {
            // Cleared explicitly because the holder may be reused and would otherwise keep an
            // earlier group's type.
            holder.tvSeatType.setText("");
        }
        // drop the pages that an earlier bind of this row added under the first
        holder.llTicketInfo.removeViews(1, holder.llTicketInfo.getChildCount() - 1);

        if (group.ticketEvents != null && !group.ticketEvents.isEmpty()) {
            String strColor = "";
            int colorHandler = ContextCompat.getColor(mContext, R.color.whiteColor);
            // Extract RGB value from color code
            if (isScan) {
                // Masks off the alpha byte to get a CSS hex color; e.g. 0xFF1A2B3C becomes
                // #1A2B3C. When isScan is false strColor stays empty, the CSS reads color:; and
                // the page's default text color applies.
                strColor = String.format("#%06X", 0xFFFFFF & colorHandler);
            }
            StringBuilder strInfo = new StringBuilder();
            for (TicketEvent event : group.ticketEvents) {
                String reference_number = event.reference_number;
                // add details
                if (strInfo.length() == 0) {
                    if (isScan && reference_number != null && !reference_number.isEmpty()) {
                        // The reference value is HTML-escaped because the result is loaded as
                        // HTML; the br tag appended next is real markup and is left unescaped.
                        String refer_number = mContext.getString(R.string.event_lbl_reference_number) + " : " + TextUtils.htmlEncode(reference_number);
                        strInfo.append(refer_number);
                        strInfo.append("<br>");
                        strInfo.append(TextUtils.htmlEncode(event.getDetail(mContext.getString(R.string.slash))));
                    } else {
                        strInfo.append(TextUtils.htmlEncode(event.getDetail(mContext.getString(R.string.slash))));
                    }
                } else {
                    // Every ticket after the first gets a new WebView that is added to
                    // llTicketInfo, after the views of an earlier bind were removed above.
                    WebView webView = new WebView(mContext);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setHorizontalScrollBarEnabled(false);
                    webView.setBackground(null);
                    webView.setLayoutParams(params);
                    // The detail is escaped before wrapping so characters such as < or & in
                    // location text show literally instead of being parsed as markup.
                    loadDataWithBaseURL(webView, layoutHtml(TextUtils.htmlEncode(event.getDetail(mContext.getString(R.string.slash))), strColor));
                    webView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));

                    if (isScan && reference_number != null && !reference_number.isEmpty()) {
                        String refer_number = mContext.getString(R.string.event_lbl_reference_number) + " : " + TextUtils.htmlEncode(reference_number);
                        StringBuilder refInfo = new StringBuilder();
                        refInfo.append(refer_number);
                        refInfo.append("<br>").append(TextUtils.htmlEncode(event.getDetail(mContext.getString(R.string.slash))));
                        // In scan mode with a reference, this second load replaces the detail-only
                        // page loaded above, so the view shows the reference line followed by the
                        // detail.
                        loadDataWithBaseURL(webView, layoutHtml(refInfo.toString().trim(), strColor));
                    }

                    holder.llTicketInfo.addView(webView);
                }
            }
            // The only way strInfo stays empty is if the first ticket has no reference shown and
            // an empty detail.
            if (!strInfo.toString().isEmpty()) {
                holder.tvTicketInfo.setVisibility(View.VISIBLE);
                // strInfo is passed as a CharSequence; the string concatenation in layoutHtml uses
                // its current text.
                loadDataWithBaseURL(holder.tvTicketInfo, layoutHtml(strInfo, strColor));
                holder.tvTicketInfo.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
            } else {
                holder.tvTicketInfo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.ticketEventList.size();
    }

    public static class TicketEventViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvSeatType;
        private final WebView tvTicketInfo;
        private final LinearLayout llTicketInfo;

        public TicketEventViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tvSeatType = itemView.findViewById(R.id.tv_seat_type);
            this.tvTicketInfo = itemView.findViewById(R.id.tv_ticket_info);
            // Scrollbars are turned off once per holder here; the WebViews added during each bind
            // turn off their own.
            tvTicketInfo.setVerticalScrollBarEnabled(false);
            tvTicketInfo.setHorizontalScrollBarEnabled(false);
            this.llTicketInfo = itemView.findViewById(R.id.ll_ticket_info);
        }
    }

    /**
     * Builds the full page; str is inserted as-is, so callers must escape user text and add only
     * markup they intend, such as the br tag. fontSize is a double, so the CSS reads 13.0px, or
     * 9.1px when Constant.isSmallScreen() is true.
     */
    String layoutHtml(CharSequence str, String strColor) {
        double fontSize = 13;
        if (Constant.isSmallScreen()) {
            fontSize = 9.1;
        }
        return "<html><head><style>@font-face " +
                "{ " +
                "  font-family: 'MyFont'; " +
                "  src: url(\"file:///android_asset/fonts/notosansjp_medium.ttf\");" +
                "}" +
                "body{" +
                "margin:0;" +
                "padding:0;" +
                "text-align: center;" +
                "color:" + strColor + ";" +
                "font-size: " + fontSize + "px;" +
                "font-family: 'MyFont';" +
                "}" +
                "</style></head><body>"
                + str + "</body></html>";
    }

    void loadDataWithBaseURL(WebView webView, String html) {
        // Base and history URLs are null and the data is declared as UTF-8 HTML, so non-ASCII text
        // in the page is decoded as UTF-8.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
