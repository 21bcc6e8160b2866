/*
 * Shows one list row per host:port, asks MainService to query each host, and folds the replies the
 * service posts over EventBus back into the rows. A fixed info row, keyed by infoIP, holds the app
 * version. After each round it also holds the reply lines seen most often across hosts, and those
 * lines are then stripped from every host row so each row shows what is left. Addresses are read
 * from the "Settings" preferences in onCreate and written back in onDestroy. reQuery clears the
 * line counts at the start of a round, and updatePeer fills them as replies arrive.
 */
package net.velvatec.flexmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * When true, updatePeer shows every reply line and counts nothing; the options menu toggles it
     * and then re-queries all hosts.
     */
    private boolean ShowDetails;
    private SimpleAdapter peerAdapter;
    /**
     * Backing data of peerAdapter: each row map holds "address", "status" (reply lines) and "ip"
     * (connection text); after changing it, notifyDataSetChanged must run for the list to redraw.
     */
    private ArrayList<HashMap<String, Object>> peerList;
    /**
     * Reply line → how often it appeared in host replies during the current round.
     */
    private HashMap<String, Integer> collectMap;
    /**
     * Lines chosen by CollectToExtract; they are listed in the info row and removed from host
     * rows.
     */
    private HashMap<String, Integer> extractMap;

    private String version = "unknow";
    /**
     * Address of the info row; it passes insertAddress's checks (colon at index 9, port 520) but
     * is never sent to the service, never offered for deletion and never saved.
     */
    private final static String infoIP = "For Flex2:520";
    private final static String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try{
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            // Gives versionName.versionCode, e.g. versionName 1.2 and code 7 give "1.2.7"; the
            // field keeps "unknow" if the lookup fails.
            version=String.format(Locale.getDefault(),"%s.%d", pInfo.versionName, pInfo.versionCode);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        collectMap = new HashMap<>();
        extractMap = new HashMap<>();

        peerList = new ArrayList<>();
        // The adapter reads peerList directly, so edits to the list or its maps show up after
        // notifyDataSetChanged.
        peerAdapter = new SimpleAdapter(getBaseContext(), peerList, R.layout.peer_item,
                new String[]{"address", "status", "ip", },
                new int[]{R.id.address, R.id.status, R.id.ip});

        ListView peerview = findViewById(R.id.peerview);
        peerview.setAdapter(peerAdapter);
        peerview.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener(){
            public boolean onItemLongClick(AdapterView parent, View v, final int pos, long id) {
                String addr = (String)peerList.get(pos).get("address");
                // The info row cannot be deleted; a long-click on it does nothing.
                if(!addr.equals(infoIP)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                    builder.setTitle("Are you sure to delete this host?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteAddress(pos);
                                }
                            })
                            .setNegativeButton("CANCEL", null)
                            .create();
                    builder.show();
                }
                return false;
            }
        }
        );

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // Inserted first, so the info row sits at position 0; a saved copy cannot add a second one
        // because insertAddress rejects duplicates.
        insertAddress(infoIP);

        // The list is saved newline-terminated; split drops the trailing empty string, and an
        // empty setting yields one empty string that insertAddress rejects by length.
        String addrs[] = getSharedPreferences("Settings", MODE_PRIVATE).getString("address_list", "").split("\n");
        for (String addr : addrs) {
            insertAddress(addr);
        }

    }

    /**
     * Removes only the row; a query still running for it posts replies that then match no row, and
     * the address is left out at the next save in onDestroy.
     */
    public void deleteAddress(int pos) {
        peerList.remove(pos);
        peerAdapter.notifyDataSetChanged();
    }

    /**
     * Joins extractMap's keys in sorted order, one per line, giving the text for the info row.
     */
    private String getExtractMap() {
        String s="";
        for (String key : new TreeSet<>(extractMap.keySet())) {
            s += String.format("%s\n", key);
        }
        return s;
    }

    /**
     * Keeps only the lines whose count equals the highest count, with the bar raised to at least 2
     * so a line counted once is never extracted. Example: {a=3, b=3, c=1} gives a and b; {a=1,
     * c=1} gives nothing because max becomes 2; an empty collectMap gives nothing.
     */
    private void CollectToExtract(){
        int max = 0;
        for (String key : collectMap.keySet()) {
            int n = collectMap.get(key);
            if (n > max)
                max = n;
        }
        if (max<2) max = 2;
        extractMap.clear();
        for (String key : collectMap.keySet()) {
            int n = collectMap.get(key);
            if (n == max )
                extractMap.put(key, n);
        }
    }

    /**
     * Lines under 3 characters are dropped. In detail mode every line is shown and nothing is
     * counted. Otherwise "model=0" lines are hidden, and lines holding both "connected=" and
     * "model=1" are counted into kon, shown as "kon@ip". The info row's own lines are not counted.
     * A row matches when addr equals the row's address.
     */
    private void updatePeer(String addr, String ip, String msg) {
        String[] ss = msg.split("\n");
        String s = "";
        int kon = 0; //connected
        for (String line : ss) {
            if(line.length()<3) continue;
            if (ShowDetails) {
                s += line + '\n';
                continue;
            }
            if (line.contains("model=0")) continue;
            if (line.contains("connected=") && line.contains("model=1")) kon++;
            Integer n = collectMap.get(line);
            if (n == null) n = 0;
            if (!addr.equals(infoIP)) collectMap.put(line, n + 1);
            s += line + '\n';
        }
        String k = String.format(Locale.getDefault(),"%d",kon);
        int cnt = peerList.size();
        for (int i = 0; i < cnt; i++) {
            HashMap<String, Object> peer = peerList.get(i);
            // Every row with a matching address is updated; a reply for an address deleted
            // meanwhile changes nothing.
            if (addr.equals(peer.get("address"))) {
                peer.replace("status", s);
                if(!addr.equals(infoIP))
                    peer.replace("ip", k+"@"+ip);
                else
                    peer.replace("ip", version);
                peerList.set(i, peer);
                peerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rewrites each host row's status without the extracted lines. It does not refresh the
     * adapter; the updatePeer call that follows in onMessageEvent does.
     */
    private void extractAllMap() {
        int cnt = peerList.size();
        for (int i = 0; i < cnt; i++) {
            HashMap<String, Object> peer = peerList.get(i);
            if(!peer.get("address").equals(infoIP)) {
                String ss = (String) peer.get("status");
                String ds = "";
                for (String line : ss.split("\n")) {
                    if (!extractMap.containsKey(line))
                        ds += line + '\n';
                }
                peer.replace("status", ds);
            }
            peerList.set(i, peer);
        }
    }

    /**
     * Runs on the main thread although the service posts from worker threads, so rows and maps are
     * touched only here. Type 0 is one host's reply, type 1 the thread-count title, and type 2 the
     * end of a round, sent once the service's thread count drops to zero.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

        switch (event.type) {
            case 0: ///string reply
                updatePeer(event.address, event.ip, event.message);
                break;
            case 1: ///count of peer
                setTitle(event.message);
                break;
            // Order matters: extraction needs the round's full counts, host rows are stripped
            // next, and only then is the info row filled with the extracted lines.
            case 2:
                setTitle("flexMonitor");
                CollectToExtract();
                extractAllMap();
                updatePeer(infoIP, "", getExtractMap() );
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new round by clearing the counts and asking the service to query each host row. The
     * service ignores addresses whose thread is still running, so repeated taps don't open a
     * second connection to a host.
     */
    private void reQuery() {

        collectMap.clear();

        int cnt = peerList.size();
        for (int i = 0; i < cnt; i++) {
            HashMap<String, Object> m = peerList.get(i);
            String addr = (String) m.get("address");
            if(addr.equals(infoIP)) continue;
            Intent intent = new Intent(MainActivity.this, MainService.class);
            intent.putExtra("address", addr);
            startService(intent);
        }
    }

    /**
     * Validates and adds one address, then starts its query at once. An address is rejected if it
     * has fewer than 6 characters, has no colon or a colon at index 0, or has a port that doesn't
     * parse to a positive int. For example, "myhost", "host:0" and "host:x" are dropped, while
     * "myhost:80" is added. Host addresses are lower-cased before the duplicate check, so
     * "MyHost:80" and "myhost:80" end up as one row.
     */
    private void insertAddress(String addr) {

        if (addr.length() < 6) return;
        int pos = addr.indexOf(":");
        if (pos < 1) return;
        int port = 0;
        try{
            port = Integer.parseInt(addr.substring(pos+1));
        } catch (Exception ignored){
        }
        if (port<=0) return;
        if(!addr.equals(infoIP))
            addr = addr.toLowerCase();
        int cnt = peerList.size();
        if (cnt > 0)
            for (int i = 0; i < cnt; i++) {
                HashMap<String, Object> m = peerList.get(i);
                if (m.get("address").equals(addr))
                    return;
            }
        HashMap<String, Object> m = new HashMap<>();
        m.put("address", addr);
        if(!addr.equals(infoIP))
            m.put("ip", "connecting..." );
        else
            m.put("ip", version);
        m.put("status", "");
        peerList.add(m);
        peerAdapter.notifyDataSetChanged();
        if(addr.equals(infoIP)) return;
        Intent intent = new Intent(MainActivity.this, MainService.class);
        intent.putExtra("address", addr);
        startService(intent);

    }

    /**
     * The floating button resets every host row to "connecting..." and re-queries all hosts.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.fab) {
            setAllConnecting();
            reQuery();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events posted while the activity is stopped are not delivered to it, so replies arriving
        // then never reach the rows.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Saves host addresses one per line with a trailing newline, leaving out the info row;
        // onCreate reads the same key back.
        String addrs = "";
        int cnt = peerList.size();
        for (int i = 0; i < cnt; i++) {
            String addr = (String) peerList.get(i).get("address");
            if(addr.equals(infoIP)) continue;
            addrs += addr + '\n';
        }
        Log.v(TAG,"save "+addrs);
        SharedPreferences.Editor mEditor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
        mEditor.putString("address_list", addrs);
        mEditor.apply();

    }

    private void setAllConnecting() {
        int cnt = peerList.size();
        for (int i = 0; i < cnt; i++) {
            HashMap<String, Object> m = peerList.get(i);
            // Host rows only; the info row keeps showing the version.
            if(!m.get("address").equals(infoIP))
                m.replace("ip", "connecting..." );
        }
        peerAdapter.notifyDataSetChanged();
    }

    /**
     * insertAddress applies all the checks, so invalid input is dropped with no message.
     */
    private void insertHost() {
        final EditText textInput = new EditText(this);
        textInput.setHint("host:port");
        textInput.setSingleLine();
        textInput.setMaxLines(1);
        new AlertDialog.Builder(this).
                setTitle("Insert").setMessage("Please insert domain name and listen port").
                setView(textInput).
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String addr = textInput.getText().toString();
                                insertAddress(addr);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
        /*    NOP             */
                            }
                        }).
                show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_insert)
            insertHost();
        if (id == R.id.action_toggle) {
            // Re-queries so every row is rebuilt under the new mode; in detail mode nothing is
            // counted, so the info row is empty after the round.
            ShowDetails = !ShowDetails;
            setAllConnecting();
            reQuery();
        }
        return super.onOptionsItemSelected(item);
    }


}
