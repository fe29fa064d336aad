package app.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chat.ChatService;
import app.ui.theme.NetworkUtils;

import org.telnovik.services.TwitchIRCService;

/**
 * Registered by the bound chat service for connectivity changes: a lost network posts the
 * disconnect notices, a network that comes back while the chat is down reconnects it.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    public final ChatService chatService;
    public final TwitchIRCService service;

    public ConnectivityChangeReceiver(ChatService chatService, TwitchIRCService service) {
        this.chatService = chatService;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registering only repeats the current state; the
        // binder's reconnect opens the first connection.
        if (isInitialStickyBroadcast() || chatService == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(service)) {
            chatService.appendDisconnectNotices();
        } else if (!chatService.active.get()) {
            chatService.reconnect();
        }
    }
}
