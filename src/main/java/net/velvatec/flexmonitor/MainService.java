/*
 * Queries each host on its own worker thread and reports back through EventBus. onStartCommand
 * starts one thread per address not already in threadHashMap and names the thread after the
 * address, which run reads back as its target. incTask and decTask keep a synchronized count of
 * running threads and post it as a type 1 event. When the count returns to zero, decTask posts a
 * type 2 event, which closes the round in MainActivity. Each thread sends one header with an empty
 * body and posts every matching reply body, or the error text, as a type 0 event.
 */
package net.velvatec.flexmonitor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainService extends Service implements Runnable {

    /**
     * Changed only by the synchronized incTask and decTask.
     */
    private int taskCount = 0;
    // Worker threads remove their entries while the main thread reads and adds them.
    private ConcurrentHashMap<String, Thread> threadHashMap;
    private final String TAG="MainService";

    public MainService() {
    }

    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");
        threadHashMap = new ConcurrentHashMap<>();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStart");
        // A sticky restart brings no intent, so there is no address to query.
        if (intent == null) return super.onStartCommand(null, flags, startId);
        String addr = intent.getStringExtra("address");
        // A second request for an address whose thread is still running is ignored.
        if (!threadHashMap.containsKey(addr)) {
            Thread thread = new Thread(this, addr);
            // Counted and recorded before it runs, so a thread that ends at once neither ends the
            // round before the next one starts nor leaves its address behind.
            threadHashMap.put(addr, thread);
            incTask();
            thread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private synchronized void incTask(){
        ++taskCount;
        MessageEvent mevent = new MessageEvent();
        mevent.type = 1;
        mevent.address = "";
        mevent.message = String.format(Locale.getDefault(),"Threads=%d", taskCount);
        EventBus.getDefault().post(mevent);
    }

    private synchronized void decTask(){
        --taskCount;
        MessageEvent mevent = new MessageEvent();
        mevent.type = 1;
        mevent.address = "";
        mevent.message = String.format(Locale.getDefault(),"Threads=%d", taskCount);
        EventBus.getDefault().post(mevent);
        // Only reaching zero ends a round; with three hosts started, the type 2 event follows the
        // third decTask.
        if(taskCount == 0){
            MessageEvent me = new MessageEvent();
            me.type = 2;
            me.address = "";
            me.message = "";
            EventBus.getDefault().post(me);
        }
    }

    public void run() {

        // The thread name holds the host:port set in onStartCommand.
        String addr = Thread.currentThread().getName();
        MessageEvent event = new MessageEvent();
        event.address = addr;
        event.type = 0;
        // do/while(false) lets each check break straight to the cleanup after it, so the address
        // is removed and the count decremented whether the query succeeded, failed or was skipped.
        do {
            int pos = addr.indexOf(":");
            // Needs at least five characters before the colon; for an address such as "abcd:80"
            // the thread ends without posting a type 0 event.
            if (pos <= 4) {
                break;
            }
            String host = addr.substring(0, pos);
            int port = 0;
            try{
                port = Integer.parseInt(addr.substring(pos+1));
            } catch (Exception e){
                Log.e(TAG,"parse int error");
            }
            if (port<=0) break;
            Socket sock = null;
            try {
                InetAddress server = InetAddress.getByName(host);
                event.ip = server.getHostAddress();
                sock = new Socket(server, port);
                // A peer that keeps the connection open after its reply must not block a read forever.
                sock.setSoTimeout(5000);
                InputStream sock_istream = sock.getInputStream();
                OutputStream sock_ostream = sock.getOutputStream();

                // Command 0xc9 with an empty body; reply headers are read back into the same
                // array.
                byte[] header = Globe.MakeHeader((byte) 0xc9, new byte[0]);
                // Largest body accepted; a larger declared length fails that attempt.
                byte[] body = new byte[65535];

                String sv = String.format("%02x %02x %02x %02x %02x %02x %02x %02x", header[0] & 0xFF, header[1] & 0xFF, header[2] & 0xFF, header[3] & 0xFF, header[4] & 0xFF, header[5] & 0xFF, header[6] & 0xFF, header[7] & 0xFF);
                Log.v(TAG, "send to " + addr + " " + sv);
                sock_ostream.write(header, 0, header.length);
                sock_ostream.flush();

                int done;
                // At most two reply headers are read, and a failed check still uses up an attempt.
                // A peer that replies once and closes yields one event; a silent one costs up to
                // two 5-second timeouts.
                for (done = 0; done < 2; ++done) {

                    int byten = 0;
                    int nch = 16;
                    // A short read of fewer than 16 bytes, or none before the timeout, counts as a
                    // failed attempt.
                    try {
                        byten = sock_istream.read(header, 0, nch);
                    } catch (SocketTimeoutException ignored) {
                    }
                    if (byten != nch) {
                        Log.v(TAG, "header size != " + nch);
                        continue;
                    }
                    if (header[0] != (byte) 0xDD || header[1] != (byte) 0xBB) {
                        Log.v(TAG, "wrong magic word");
                        continue;
                    }
                    // Sign-extended, like (byte) 0xc9 in the comparison below, so the two match.
                    int cmd = header[3];
                    // Bytes 8–11 hold the body length, big-endian, in the layout MakeHeader
                    // writes.
                    nch = ByteBuffer.wrap(header, 8, 4).getInt();
                    if (nch < 0 || nch > body.length) {
                        Log.v(TAG, "body size out of range: " + nch);
                        continue;
                    }
                    int leftn = nch;
                    // read may return fewer bytes than asked, so it loops until the declared
                    // length has arrived; a timeout here throws and takes the error path.
                    for (int offset = 0; leftn > 0; ) {
                        int nn = sock_istream.read(body, offset, leftn);
                        // peer closed the connection before the whole body arrived
                        if (nn < 0) throw new EOFException("connection closed");
                        leftn -= nn;
                        offset += nn;
                    }
                    // Bodies with any other command are read and dropped, so the next header read
                    // starts at a header boundary.
                    if (cmd == (byte) 0xc9) {
                        sv = String.format("[%d] %02x %02x %02x %02x", nch, body[0], body[1], body[2], body[3]);
                        Log.v(TAG, "received " + addr + " " + sv);
                        // Decoded with the platform default charset.
                        event.message = new String(Arrays.copyOfRange(body, 0, nch));
                        EventBus.getDefault().post(event);
                    }
                }

                sock.close();

            } catch (Exception e) {
                try {
                    if (sock != null) sock.close();
                } catch (Exception ignored) {
                }
                // The activity shows the exception text as the row's status and "NETWORK ERROR"
                // after the count.
                event.message = e.getMessage();
                event.ip = "NETWORK ERROR";
                EventBus.getDefault().post(event);
            }

        } while (false);

        threadHashMap.remove(addr);

        decTask();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.type) {

        }
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "onRebind");
        super.onRebind(intent);
    }

}
