/*
 * Background thread that keeps one TLS chat connection on port 443 and passes every received line
 * it forwards to a ChatService. init must run before start, because run reads the listener,
 * context, running flag and capability text that init sets. run connects, checks that the
 * certificate matches the host name and logs in: PASS only for a non-anonymous token, then NICK
 * and three CAP REQ lines. It then loops on readLine, activating the listener and joining once the
 * tags capability line appears. stopReading and disconnect only clear the running flag, which
 * decides whether a closed or failed connection asks the listener to reconnect, while sendMessage
 * writes commands through the writer that run creates.
 */
package app.chat;

import android.content.Context;
import android.os.Looper;

import executor.AppExecutors;

import okhttp3.Response;

import app.chat.emoticon.AppSettings;
import app.net.api.HttpRequests;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class IrcConnectionThread extends Thread {
    public ChatService listener;
    /**
     * Cleared by stopReading or disconnect and checked once per received line, so a stop takes
     * effect when the next line arrives or the read times out. It also decides whether the end of
     * the connection triggers handleReconnect.
     */
    public AtomicBoolean running;
    public Context context;
    public BufferedReader reader;
    public String tagsCapability;
    /**
     * Volatile because run assigns it on this thread while sendMessage may use it from the
     * caller's thread or an executor thread. It stays null until run has opened the socket.
     */
    public volatile BufferedWriter writer;

    /**
     * Lets the Runnable in sendMessage read the writer field when it executes, not the value it
     * had when the task was submitted.
     */
    public static BufferedWriter getWriter(IrcConnectionThread thread) {
        return thread.writer;
    }

    public void stopReading() {
        if(running!=null){
            running.set(false);
        }
    }
    @Override
    public void run() {
        try {
            final SSLContext sc = SSLContext.getInstance("TLSv1.2");
            // default trust managers: the server certificate is checked against the system store
            sc.init(null, null, null);
            SSLSocketFactory factory = sc.getSocketFactory();
            SSLSocket sslsock = (SSLSocket) factory.createSocket("irc.chat.twitch.tv", 443);
            // The handshake is forced here so the session exists for the check below. The default
            // hostname verifier confirms that the certificate names the host; on a mismatch the
            // socket is closed and the exception lands in the catch, which reconnects while
            // running is set.
            sslsock.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("irc.chat.twitch.tv", sslsock.getSession())) {
                sslsock.close();
                throw new SSLPeerUnverifiedException("Host name does not match certificate");
            }
            // 3600000 ms is 60 × 60 × 1000, one hour. If no line arrives for that long, readLine
            // throws and the catch reconnects when running is still set.
            sslsock.setSoTimeout(3600000);
            InputStreamReader in = new InputStreamReader(sslsock.getInputStream(), "UTF-8");
            OutputStreamWriter out = new OutputStreamWriter(sslsock.getOutputStream(), "UTF-8");
            writer = new BufferedWriter(out);
            reader = new BufferedReader(in);

            String token = "oauth:" + AppSettings.getInstance(context).getToken();

            // A stored token equal to "anonymous" in any letter case skips both the user request
            // and the PASS line, so the login is NICK plus the capability requests only. Any other
            // token is sent as the password.
            if(AppSettings.getInstance(context).getToken().equalsIgnoreCase("anonymous") == false) {
                if(null!=context) {
                    HttpRequests.requestUser(AppSettings.getInstance(context).getUserName(), new HttpRequests.ResponseCallback() {
                        @Override
                        public void onResponse(Response response) {
                            // The response is closed without reading its body, which releases the
                            // call's resources.
                            response.close();
                        }

                        @Override
                        public void onFailure(IOException error) {
                            // do nothing
                        }
                    }, context);
                }
                // PASS has to precede NICK for the server to apply the password to this
                // registration.
                writer.write("PASS " + token + "\r\n");
            }
            writer.write("NICK " + AppSettings.getInstance(context).getUserName() + "\r\n");
            writer.write("CAP REQ :twitch.tv/commands\r\n");
            writer.write("CAP REQ :twitch.tv/membership\r\n");
            writer.write("CAP REQ :twitch.tv/tags\r\n");
            // Nothing leaves the buffered writer before this flush, so all login lines are sent
            // together.
            writer.flush();
            String line;
            // If the stream ends before any line arrives, the else branch marks the listener
            // inactive and reconnects without checking running.
            if (reader != null && (line = reader.readLine()) != null) {
                while ((line = reader.readLine()) != null) {
                    if(!running.get()) {
                        break;
                    }
                    listener.handleIrcLine(line);

                    // tagsCapability is ":twitch.tv/tags", text found in the server's
                    // acknowledgement of the tags request. Once it is seen, the listener is
                    // activated, joinChannel(null) runs and the inner loop forwards every later
                    // line.
                    if (line.contains(tagsCapability)) {
                        listener.setActive(true);
                        listener.joinChannel(null);

                        while ((line = reader.readLine()) != null) {
                            if(!running.get()) {
                                break;
                            }
                            listener.handleIrcLine(line);
                        }
                    }
                }
                // Reached when readLine returns null or a loop breaks on a cleared flag. Reconnect
                // is requested only in the first case, because a deliberate stop leaves running
                // false.
                reader.close();
                writer.close();
                if(running.get()) {
                    listener.handleReconnect();
                }
            } else {
                listener.setActive(false);
                listener.handleReconnect();
            }
        } catch (Exception e) {
            // reader or writer can still be null if the failure came first. Close errors are
            // dropped; a thread stopped on purpose does not reconnect.
            try {
                reader.close();
                writer.close();
            } catch (Exception e1) {

            }
            if (running.get())
            listener.handleReconnect();
        }
    }

    /**
     * Must be called before start: run uses running, listener and tagsCapability without null
     * checks and reads AppSettings through context. The flag starts true.
     */
    public void init(ChatService service, Context context) {
        this.context = context;
        listener = service;
        running = new AtomicBoolean(true);
        tagsCapability = ":twitch.tv/tags";
    }

    /**
     * Same effect as stopReading: the socket stays open, so run stops only at its next line or
     * read timeout, then closes the streams without reconnecting.
     */
    public void disconnect() {
        if(running!=null) {
            running.set(false);
        }
    }

    /**
     * Sends one command per call, chosen in the order join, part, pong, then PRIVMSG. channel
     * supplies the argument of JOIN, PART and PONG, and message is used only for PRIVMSG.
     */
    public void sendMessage(String channel, String message, boolean join,
                            boolean part, boolean pong) {
        final String curChannel = channel;
        String formattedMessage = "PRIVMSG " + curChannel + " :" + message;
        // Caps the PRIVMSG line at 500 characters before the CRLF is added. With channel "#abc"
        // the prefix "PRIVMSG #abc :" takes 14, so a 600-character message keeps its first 486.
        if (formattedMessage.length() > 500) {
            formattedMessage = formattedMessage.substring(0, 500);
        }
        final String sendMessage = formattedMessage;
        // Android forbids network writes on the main thread, so from there the same command is
        // handed to AppExecutors. On any other thread it is written directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Make network request on a background thread
            final boolean joinFinal = join;
            final boolean partFinal = part;
            final boolean pongFinal = pong;
            AppExecutors.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // A failed write or flush, including one on a writer that is still null before
                    // run has connected, is dropped, and the caller is not told.
                    try {
                        if (joinFinal) {
                            getWriter(IrcConnectionThread.this).write("JOIN " + curChannel + "\r\n");
                        } else if (partFinal) {
                            getWriter(IrcConnectionThread.this).write("PART " + curChannel + "\r\n");
                        } else if (pongFinal) {
                            getWriter(IrcConnectionThread.this).write("PONG " + curChannel + "\r\n");
                        } else {
                            getWriter(IrcConnectionThread.this).write(sendMessage + "\r\n");
                        }
                        getWriter(IrcConnectionThread.this).flush();
                    } catch (Exception wx) {
                    }
                }
            });
        }
        else
        {
            // This path blocks the calling thread until the flush completes.
            try {
                if (join) {
                    writer.write("JOIN " + curChannel + "\r\n");
                } else if (part) {
                    writer.write("PART " + curChannel + "\r\n");
                } else if (pong) {
                    writer.write("PONG " + curChannel + "\r\n");
                } else {
                    writer.write(sendMessage + "\r\n");
                }
                writer.flush();
            } catch (Exception wx) {
            }
        }

    }
}
