/*
 * Binder given to clients of TwitchIRCService that exposes the service object, and whose
 * reconnect() asks that service to set up a new IRC connection.
 */
package app.chat;

import android.os.Binder;

import org.telnovik.services.TwitchIRCService;

public class IrcBinder extends Binder {
    public final TwitchIRCService service;

    public IrcBinder(TwitchIRCService service) {
        this.service = service;
    }

    public TwitchIRCService getService() {
        return this.service;
    }

    public void reconnect() {
        service.setupNewIRCConnection();
    }
}
