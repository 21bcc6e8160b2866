/*
 * Drives MainActivity and MainService on Robolectric through Host, against local PeerStub servers
 * or raw sockets that answer one status request. Each test builds a Host from a saved peer list
 * and acts through the toolbar menu, dialogs, list long clicks or the refresh button. It then
 * calls pump so that query threads finish and their events reach the main looper before the list
 * rows are checked. Row 0 is the info row, and the peers follow from row 1. Tests that check
 * events register this object on the default EventBus after Host has reset it, so onMessageEvent
 * records each event as its type followed by its message.
 */
package net.velvatec.flexmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type and message are joined with no separator, so type 1 with message Threads=1 is
        // stored as 1Threads=1.
        events.add(event.type + event.message);
    }

    private Path file(String text) throws IOException {
        // Each call writes a new file in the temporary folder, so every peer answers with its own
        // text.
        return Files.writeString(tmp.newFile().toPath(), text);
    }

    private String peer(String text) throws Exception {
        // Starts a PeerStub on a free local port that serves this text, and returns its
        // localhost:port address.
        return Host.peer(file(text));
    }

    private void menu(Host host, int id) {
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private void insert(Host host, String text, int button) {
        menu(host, R.id.action_insert);
        // The insert dialog is the latest AlertDialog shown, and its custom view is the EditText
        // that the address is typed into.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        click(dialog, button);
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posted to the main thread before the caller
        // reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog longClick(Host host, int row) {
        ListView list = host.list();
        // Calls the listener directly, with the row as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        // Null when the long click opened no dialog, as for the info row.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startShowsToolbarInfoRowAndQueriesSavedList() throws Exception {
        String a = peer("unit1 model=1 connected=2\n");
        // The saved list is the peer, then bad, then an empty line; only the peer gets a row after
        // the info row.
        Host host = new Host(a + "\nbad\n");
        assertEquals("flexMonitor", host.activity.getSupportActionBar().getTitle());
        Toolbar toolbar = host.activity.findViewById(R.id.toolbar);
        assertEquals("Insert", toolbar.getMenu().findItem(R.id.action_insert).getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_toggle));
        assertEquals(2, host.list().getCount());
        assertEquals("For Flex2:520", host.cell(0, "address"));
        assertEquals("1.0.1", host.cell(0, "ip"));
        assertEquals(a, host.cell(1, "address"));
        // Before pump no reply has arrived, so the row still shows connecting...
        assertEquals("connecting...", host.cell(1, "ip"));
        host.pump();
        assertEquals("1@127.0.0.1", host.cell(1, "ip"));
    }

    @Test
    public void insertAddsLowercasedHostAndQueriesIt() throws Exception {
        String a = peer("fw=2.0\n");
        Host host = new Host("");
        // Typed in upper case; the row shows the lowercase form, which equals a.
        insert(host, a.toUpperCase(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a, host.cell(1, "address"));
        assertEquals("connecting...", host.cell(1, "ip"));
        host.pump();
        assertEquals("fw=2.0\n", host.cell(1, "status"));
    }

    @Test
    public void insertRejectsBadAndDuplicateAddressesAndCancel() throws Exception {
        Host host = new Host("");
        // Empty text, a two-letter host, no colon, an empty host, port 0 and a non-numeric port
        // are each rejected, which leaves only the info row.
        for (String bad : new String[]{"", "ab:12", "host80x", ":12345", "host:0", "host:ab"})
            insert(host, bad, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, host.list().getCount());
        insert(host, "Host:80", DialogInterface.BUTTON_POSITIVE);
        // Differs from Host:80 only in case, so it counts as a duplicate and is not added.
        insert(host, "HOST:80", DialogInterface.BUTTON_POSITIVE);
        // The negative button cancels, so the count of 2 is the info row plus the first host:80.
        insert(host, "other:80", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, host.list().getCount());
    }

    @Test
    public void queryCountsThreadsAndPostsReply() throws Exception {
        String a = peer("unit1 model=1 connected=2\n");
        Host host = new Host(a);
        // Registered after Host is built, because the Host constructor clears the default bus.
        EventBus.getDefault().register(this);
        host.pump();
        // For one peer, the thread count rises to 1, the reply comes as type 0, the count drops to
        // 0, and type 2 with an empty message ends the round.
        assertEquals(List.of("1Threads=1", "0unit1 model=1 connected=2\n", "1Threads=0", "2"), events);
        assertEquals("flexMonitor", host.activity.getSupportActionBar().getTitle());
        // A sticky restart hands the service no intent.
        host.service.onStartCommand(null, 0, 99);
        // Still the four events of the first round.
        assertEquals(4, events.size());
    }

    @Test
    public void replyDropsShortAndModel0LinesAndCountsConnectedUnits() throws Exception {
        // ab is too short and unit2 has model=0, so both are dropped, while unit3 with
        // connected=0, unit4 with no connected field, and fw=1.2 are kept.
        Host host = new Host(peer("ab\nunit1 model=1 connected=2\nunit2 model=0 connected=1\n"
                + "unit3 connected=0 model=1\nunit4 model=1\nfw=1.2\n"));
        host.pump();
        assertEquals("unit1 model=1 connected=2\nunit3 connected=0 model=1\nunit4 model=1\nfw=1.2\n",
                host.cell(1, "status"));
        // The kept lines count as 2 connected units, shown before the @.
        assertEquals("2@127.0.0.1", host.cell(1, "ip"));
        // One peer: every line is seen once, and a line seen once is never common.
        assertEquals("", host.cell(0, "status"));
    }

    @Test
    public void roundEndMovesMostFrequentLinesToInfoRow() throws Exception {
        String common = "zz all\naa all\n";
        // All three peers send both common lines, two of them send "two", and one sends "one".
        Host host = new Host(peer(common + "two\none\n") + "\n" + peer(common + "two\n") + "\n" + peer(common));
        host.pump();
        assertEquals("flexMonitor", host.activity.getSupportActionBar().getTitle());
        // Only the lines that the most peers sent move to the info row, sorted, so aa comes before
        // zz although the peers send zz first.
        assertEquals("aa all\nzz all\n", host.cell(0, "status"));
        assertEquals("two\none\n", host.cell(1, "status"));
        // "two" came from two of the three peers, which is not the most, so it stays in each row
        // that sent it.
        assertEquals("two\n", host.cell(2, "status"));
        // The third peer sent only common lines, so nothing is left for its row.
        assertEquals("", host.cell(3, "status"));
    }

    @Test
    public void unreachablePeerShowsNetworkErrorAndRoundStillEnds() throws Exception {
        // Nothing listens on a port from freePort, so the first peer refuses the connection.
        Host host = new Host("localhost:" + Host.freePort() + "\n" + peer("fw=1.2\n"));
        host.pump();
        // A failed connection shows count 0 and NETWORK ERROR, with the exception text in the
        // status column.
        assertEquals("0@NETWORK ERROR", host.cell(1, "ip"));
        assertTrue(host.cell(1, "status").startsWith("Connection refused"));
        // The other peer's reply still arrives, and the round still ends.
        assertEquals("fw=1.2\n", host.cell(2, "status"));
        assertEquals("flexMonitor", host.activity.getSupportActionBar().getTitle());
    }

    /** A peer that answers one request with header and body; with hold it then keeps the connection open. */
    private String rawPeer(byte[] header, byte[] body, boolean hold) throws IOException {
        // Backlog 1 on loopback; the thread's try-with-resources closes the server after its one
        // connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket sock = server.accept(); OutputStream out = sock.getOutputStream()) {
                // The 16-byte request is read and dropped without being checked.
                sock.getInputStream().readNBytes(16);
                out.write(header);
                out.write(body);
                // With hold, this read blocks until the client closes, so the socket stays open
                // after the reply.
                if (hold) sock.getInputStream().read();
            } catch (IOException ignored) {
            }
        }).start();
        return "localhost:" + server.getLocalPort();
    }

    @Test
    public void peerClosingBeforeWholeBodyGivesNetworkError() throws Exception {
        // The header announces 100 body bytes, but the peer sends only 10 and then closes.
        Host host = new Host(rawPeer(Globe.MakeHeader((byte) 0xc9, new byte[100]), new byte[10], false));
        host.pump();
        assertEquals("0@NETWORK ERROR", host.cell(1, "ip"));
        assertEquals("connection closed\n", host.cell(1, "status"));
    }

    @Test
    public void peerKeepingConnectionOpenAfterOneReplyStillEndsRound() throws Exception {
        byte[] body = "fw=1.2\n".getBytes();
        Host host = new Host(rawPeer(Globe.MakeHeader((byte) 0xc9, body), body, true));
        // The peer holds the socket open, yet pump returns and the round ends with the reply
        // shown.
        host.pump();
        assertEquals("flexMonitor", host.activity.getSupportActionBar().getTitle());
        assertEquals("fw=1.2\n", host.cell(1, "status"));
        assertEquals("0@127.0.0.1", host.cell(1, "ip"));
    }

    @Test
    public void badFramesAreDropped() throws Exception {
        // The body is longer than 65535 bytes, so its header is dropped and the next 16 bytes are read
        // as the second reply: a header with the wrong magic, code 0xc9 and a body of 4 bytes.
        byte[] reply = new byte[70000];
        Arrays.fill(reply, (byte) 'x');
        System.arraycopy(new byte[]{0x11, 0x22, 1, (byte) 0xc9, 0, 0, 0, 0, 0, 0, 0, 4}, 0, reply, 0, 12);
        Path status = tmp.newFile().toPath();
        Files.write(status, reply);
        Host host = new Host(Host.peer(status));
        EventBus.getDefault().register(this);
        host.pump();
        // No type 0 event: both frames are dropped, yet the thread-count and round-end events
        // still come.
        assertEquals(List.of("1Threads=1", "1Threads=0", "2"), events);
        assertEquals("connecting...", host.cell(1, "ip"));
    }

    @Test
    public void serviceSkipsShortHostAndRoundStillEnds() throws Exception {
        // The host abc has three letters; the round still posts its thread count and end, and no
        // reply.
        Host host = new Host("abc:80");
        EventBus.getDefault().register(this);
        host.pump();
        assertEquals(List.of("1Threads=1", "1Threads=0", "2"), events);
        assertEquals("connecting...", host.cell(1, "ip"));
    }

    @Test
    public void refreshButtonQueriesEveryPeerAgain() throws Exception {
        // PeerStub reads the status file on every connection, so rewriting it between rounds
        // changes the next reply.
        Path status = file("fw=1.0\n");
        Host host = new Host(Host.peer(status));
        host.pump();
        Files.writeString(status, "fw=2.0\n");
        host.activity.findViewById(R.id.fab).performClick();
        // The refresh click resets the row to connecting... at once, before any reply.
        assertEquals("connecting...", host.cell(1, "ip"));
        host.pump();
        assertEquals("fw=2.0\n", host.cell(1, "status"));
        assertEquals("0@127.0.0.1", host.cell(1, "ip"));
    }

    @Test
    public void detailModeShowsEveryLineAndCountsNothing() throws Exception {
        String text = "ab\nunit1 model=1 connected=2\nunit2 model=0 connected=1\n";
        Host host = new Host(peer(text) + "\n" + peer(text));
        host.pump();
        menu(host, R.id.action_toggle);
        // Pumps again so the rows come from a round in detail mode.
        host.pump();
        for (int row = 1; row <= 2; row++) {
            // In detail mode the model=0 line stays, and only ab, the short line, is dropped.
            assertEquals("unit1 model=1 connected=2\nunit2 model=0 connected=1\n", host.cell(row, "status"));
            // Nothing is counted, so the count is 0 although unit1 has connected=2.
            assertEquals("0@127.0.0.1", host.cell(row, "ip"));
        }
        // Both peers send the same lines, yet none moves to the info row.
        assertEquals("", host.cell(0, "status"));
    }

    @Test
    public void longClickDeletesPeerOnlyAfterOk() throws Exception {
        // pump is never called, so no query runs during the long clicks.
        Host host = new Host("localhost:1");
        // Long-clicking the info row opens no delete dialog.
        assertNull(longClick(host, 0));
        AlertDialog dialog = longClick(host, 1);
        assertEquals("Are you sure to delete this host?", shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, host.list().getCount());
        // A fresh long click followed by OK removes the peer.
        click(longClick(host, 1), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, host.list().getCount());
    }

    @Test
    public void destroySavesPeersAndNextStartRestoresThem() throws Exception {
        Host host = new Host("localhost:1\n");
        insert(host, "localhost:2", DialogInterface.BUTTON_POSITIVE);
        // Destroying the activity writes the list back to address_list, with a newline after each
        // address.
        host.controller.pause().stop().destroy();
        assertEquals("localhost:1\nlocalhost:2\n", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Settings", 0).getString("address_list", null));
        // null leaves the saved list as the first activity stored it, so both peers come back
        // after the info row.
        Host next = new Host(null);
        assertEquals(3, next.list().getCount());
        assertEquals("localhost:2", next.cell(2, "address"));
    }
}
