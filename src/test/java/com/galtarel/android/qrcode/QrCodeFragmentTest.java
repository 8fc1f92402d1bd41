/*
 * Robolectric tests for QrCodeFragment and the list adapters of the QR screen. Setup stores a user
 * id and an account name in shared preferences and registers the test on the default EventBus to
 * collect HideQrModel events. Each test then attaches a new fragment to a Host activity and reads
 * its view. The tests cover the QR content and its timestamp, which seat rows fall inside their
 * publish window, the self-scan display, the close and scanner buttons, the refresh countdown
 * stopping with the fragment, and recycled adapter rows clearing fields left from a previous seat.
 */
package com.galtarel.android.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galtarel.android.R;
import com.galtarel.android.qrcode.events.EventPmsAdapter;
import com.galtarel.android.qrcode.events.EventPmsScanAdapter;
import com.galtarel.android.qrcode.events.EventSeat;
import com.galtarel.android.qrcode.events.GroupTicketModel;
import com.galtarel.android.qrcode.events.TicketEvent;
import com.galtarel.android.qrcode.events.TicketEventAdapter;
import com.galtarel.android.qrcode.self_scan.SelfScanPmsAdapter;
import com.galtarel.android.qrcode.self_scan.TicketEventSelfScanAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import utils.sharepreference.ShareUtils;

@RunWith(RobolectricTestRunner.class)
public class QrCodeFragmentTest {
    /** A host that opens the scanner when asked, as the main screen does. */
    public static class Host extends AppCompatActivity implements QrCodeFragment.OnFragmentActionListener {
        /**
         * Set when the fragment asks the host to open the scanner, and read by the button test.
         */
        boolean scannerOpened;

        @Override
        public void onPressBtnOpenCamQr() {
            scannerOpened = true;
        }
    }

    /**
     * Format of the publish window times in the page JSON, e.g. 2030-03-05 18:00:00.
     */
    private static final DateTimeFormatter PAGE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * OPEN runs from one day ago to one day ahead, so now falls inside it; CLOSED ended a day ago,
     * so its seat must be filtered out.
     */
    private static final String OPEN = window(-1, 1), CLOSED = window(-2, -1);
    /**
     * JUnit creates a new test instance per method, so each test gets its own activity and event
     * list.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();
    private final List<HideQrModel> hideEvents = new ArrayList<>();

    /** The publish window of a seat (or of the self-scan display), in days from now. */
    private static String window(int startDays, int endDays) {
        // Times are relative to now, so the windows stay open or closed whenever the test runs.
        LocalDateTime now = LocalDateTime.now();
        return "\"seat_info_publish_start\":\"" + now.plusDays(startDays).format(PAGE)
                + "\",\"seat_info_publish_end\":\"" + now.plusDays(endDays).format(PAGE) + "\"";
    }

    /**
     * Builds one event seat as JSON, with a fixed event date and time, one ticket, and the given
     * window fields spliced in.
     */
    private static String seat(String venue, String window) {
        return "{\"venue_name\":\"" + venue + "\",\"event_start_date\":\"2030-03-05\",\"event_start_time\":\"18:00:00\","
                + window + ",\"tickets\":[{\"seat_type\":\"S席\",\"area\":\"A\",\"number\":\"12\"}]}";
    }

    @Before
    public void setUp() {
        // Clears sticky events left on the shared default bus by earlier tests.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        // The stored id is quoted, as a WebView script result would be; the QR test expects the
        // decoded text to carry it without quotes.
        ShareUtils.saveString(host, "KEY_SAVE_JS_USER_ID", "\"0a1b2c\"");
        ShareUtils.saveString(host, "KEY_SAVE_JS_ACCOUNT_NAME", "山田 太郎");
    }

    @After
    public void tearDown() {
        // Unregistering keeps the shared default bus from holding this instance after the test.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onHideQr(HideQrModel event) {
        hideEvents.add(event);
    }

    private View show() {
        QrCodeFragment fragment = new QrCodeFragment();
        // commitNow runs the transaction at once, so the view exists when requireView is called.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    private static int items(View root, int recyclerId) {
        // The adapter's item count is the number of rows that passed the fragment's filtering.
        return ((RecyclerView) root.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    @Test
    public void showsQrOfTheEncodedIdAndSecondAccountNameAndSeatsInTheirWindow() throws Exception {
        ShareUtils.saveString(host, "KEY_SAVE_JSON_EVENT_SEATS", "{\"retrieved_at\":\"2030-03-05 12:00:00\",\"events\":["
                + seat("Hall A", OPEN) + "," + seat("Hall B", CLOSED) + "]}");
        // Seconds since the epoch, taken before and after the show, bracket the timestamp that
        // must appear inside the QR.
        long before = System.currentTimeMillis() / 1000;
        View root = show();
        long after = System.currentTimeMillis() / 1000;

        Bitmap qr = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.img_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE tells the ZXing reader that the image holds only the code, so it reads the
        // bitmap without searching for the code within a larger scene.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        StringBuilder decoded = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Each QR character is mapped back through a fixed substitution table: its index in
            // the second string picks the character at the same index in the first, and a
            // character outside the table gives index -1, so charAt throws.
            decoded.append("1234567890abcdef.".charAt("EgPc2TnH5q3Y7f9V.".indexOf(c)));
        }
        // The decoded text must be the user id without quotes, then a dot, then the generation
        // time in seconds.
        assertTrue(decoded.toString(), decoded.toString().startsWith("0a1b2c."));
        long second = Long.parseLong(decoded.substring("0a1b2c.".length()));
        assertTrue(second >= before && second <= after);

        assertEquals("山田 太郎", ((TextView) root.findViewById(R.id.tv_account_name)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_list_event_seat).getVisibility());
        // Only the Hall A seat lies inside its window, so the list has one row.
        assertEquals(1, items(root, R.id.rcl_event_seat));
        // English labels on an English device (Robolectric's default)
        assertEquals("\u203BAs of 2030/3/5(Tue)12:00", ((TextView) root.findViewById(R.id.tv_retrieved_at)).getText().toString());
    }

    @Test
    public void showsTheSelfScanDisplayWhileItsWindowIsOpen() {
        // The display's own window uses self_scan_modal_text field names, made by renaming the
        // seat_info keys of OPEN.
        ShareUtils.saveString(host, "KEY_SAVE_JSON_SELF_SCAN_DISPLAY_DATA", "{"
                + OPEN.replace("seat_info", "self_scan_modal_text") + ",\"events\":["
                + seat("Hall A", OPEN) + "," + seat("Hall B", CLOSED) + "]}");
        View root = show();

        assertEquals(View.VISIBLE, root.findViewById(R.id.ll_list_self_scan).getVisibility());
        // While the self-scan display is open, the QR and reload area is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.ll_qr_and_reload).getVisibility());
        assertEquals(1, items(root, R.id.rcl_self_scan));
        // Here the account name is followed by a space and the lbl_mr string.
        assertEquals("山田 太郎 " + host.getString(R.string.lbl_mr),
                ((TextView) root.findViewById(R.id.tv_account_name)).getText().toString());
    }

    @Test
    public void closeAndQrButtonsPostTheirEvents() {
        View root = show();

        // The close button posts a HideQrModel with isQrShowing set.
        root.findViewById(R.id.btn_close_qr).performClick();
        assertEquals(1, hideEvents.size());
        assertTrue(hideEvents.get(0).isQrShowing);

        // The scanner button posts a second event and calls the host's onPressBtnOpenCamQr.
        root.findViewById(R.id.ll_btn_qr).performClick();
        assertEquals(2, hideEvents.size());
        assertTrue(host.scannerOpened);
    }

    @Test
    public void theCountdownStopsWithTheScreen() {
        QrCodeFragment fragment = new QrCodeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The bar is read from the fragment's field up front, so it can still be checked after the
        // fragment is removed.
        ProgressBar bar = fragment.progressBar;
        ShadowLooper.idleMainLooper(); // laid out: the countdown starts
        // Refresh restarts the countdown, so the progress checked below follows from this restart,
        // not from the start at layout.
        fragment.requireView().findViewById(R.id.btn_refresh_qr).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(599, bar.getProgress()); // one step each 100 ms

        // Once the fragment is removed, a further second must leave the progress unchanged, which
        // shows the countdown stopped.
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(599, bar.getProgress());
    }

    /** A row bound to the first seat, then recycled for the second. */
    private <T extends RecyclerView.ViewHolder> View recycled(RecyclerView.Adapter<T> adapter) {
        // A FrameLayout serves as the parent for inflation, and view type 0 is used for every
        // adapter here.
        T holder = adapter.onCreateViewHolder(new FrameLayout(host), 0);
        adapter.onBindViewHolder(holder, 0);
        // Binding the second item to the same holder checks that the adapter resets what it set
        // for the first.
        adapter.onBindViewHolder(holder, 1);
        return holder.itemView;
    }

    private static <T> T parse(String json, TypeToken<T> type) {
        // Single quotes in the literals become double quotes before Gson parses them, which keeps
        // the JSON readable inside Java strings.
        return new Gson().fromJson(json.replace('\'', '"'), type.getType());
    }

    @Test
    public void aRecycledRowShowsNoArtistNoteOrTicketsOfTheSeatBefore() {
        // The first seat has an artist, a note and two tickets; the second has none of these and
        // an empty ticket list.
        List<EventSeat> seats = parse("[{'artist_name':'Band','seat_info_publish_additional_text':'note','tickets':["
                + "{'seat_type':'S席','area':'A'},{'seat_type':'S席','area':'B'}]},{'tickets':[]}]", new TypeToken<List<EventSeat>>() {});
        View seatRow = recycled(new EventPmsAdapter(host, seats));
        assertEquals(View.GONE, seatRow.findViewById(R.id.tv_publish_additional_text).getVisibility());
        assertEquals(View.GONE, seatRow.findViewById(R.id.rcl_ticket).getVisibility());
        View scanRow = recycled(new EventPmsScanAdapter(host, seats, true));
        assertEquals(View.GONE, scanRow.findViewById(R.id.tv_publish_additional_text).getVisibility());
        assertEquals(View.GONE, scanRow.findViewById(R.id.rcl_ticket).getVisibility());
        assertEquals("", ((TextView) scanRow.findViewById(R.id.tv_artist_name)).getText().toString());
        assertEquals(View.GONE, recycled(new SelfScanPmsAdapter(host, seats)).findViewById(R.id.rcl_self_scan_ticket).getVisibility());
        // The first ticket has a reference number and the second has none, so after recycling the
        // field must be hidden.
        List<TicketEvent> tickets = parse("[{'reference_number':'12'},{}]", new TypeToken<List<TicketEvent>>() {});
        assertEquals(View.GONE, recycled(new TicketEventSelfScanAdapter(host, tickets, false)).findViewById(R.id.tv_reference_number).getVisibility());

        // two tickets a group: the second gets a page of its own under the first, once
        List<GroupTicketModel> groups = new ArrayList<>();
        for (String type : new String[]{"S席", "A席"}) {
            // Both groups share the first seat's two tickets.
            groups.add(new GroupTicketModel(type, seats.get(0).tickets));
        }
        View groupRow = recycled(new TicketEventAdapter(host, groups, false));
        // The count stays at two after the second bind, so rebinding does not add the extra page
        // again.
        assertEquals(2, ((ViewGroup) groupRow.findViewById(R.id.ll_ticket_info)).getChildCount());
    }
}
