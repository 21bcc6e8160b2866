/*
 * EventBus message: type 0 is a host reply (address, ip, message), type 1 a title, type 2 a
 * round's end.
 */
package net.velvatec.flexmonitor;

public class MessageEvent {
    String address;
    String ip;
    String message;
    int type;

    MessageEvent() {
        type = 0;
        address = "";
        message = "";
    }

    MessageEvent(int t, String host, String msg) {
        type = t;
        address = host;
        message = msg;
    }
}
