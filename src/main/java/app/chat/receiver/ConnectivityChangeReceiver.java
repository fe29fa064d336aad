/*
 * Passes each connectivity broadcast straight to ChatService.handleReconnect, which decides how
 * the chat reacts; the receiver keeps no state beyond the references it was built with.
 */
package app.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chat.ChatService;

import org.telnovik.services.TwitchIRCService;

/**
 * Hands a change of network connectivity to the chat connection, which reconnects or appends
 * disconnect notices. The sticky broadcast delivered on registering is skipped.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private final ChatService chatService;
    private final TwitchIRCService service;

    public ConnectivityChangeReceiver(ChatService chatService, TwitchIRCService service) {
        this.chatService = chatService;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isInitialStickyBroadcast is true for the cached broadcast replayed at registration, so
        // registering does not itself trigger a reconnect; a null chatService turns every
        // broadcast into a no-op.
        if (isInitialStickyBroadcast() || chatService == null) return;
        chatService.handleReconnect();
    }
}
