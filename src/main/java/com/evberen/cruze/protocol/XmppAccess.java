/*
 * Keeps one XMPP-over-TCP client session alive for the app and reports its state to the
 * XmppProtocol passed in. xmppConnect starts a pooled AsyncTask whose connect call makes up to
 * three TCP attempts, logs in, installs the stanza and connection listeners through setConnection,
 * enables ping keepalive and publishes the result through xp.xmppServerConnectionStatusUpdate.
 * Three Timer pairs share the object's state: a one-shot 60-second connect watchdog, a presence
 * timer that re-arms itself every minute, and a reconnect timer that calls xmppReset. The flags
 * connectionStatus, initiated and keepConnection are read and written from the caller's thread,
 * the worker thread, timer threads and Smack callbacks. Incoming chat bodies go to
 * xp.iLyfRemoteMessageHandler, and outgoing text goes through sendMessage.
 */
package com.evberen.cruze.protocol;

import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;

import com.evberen.cruze.background.BleService;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;

public class XmppAccess {

    // The system property cruze.xmpp.host points the app at another server, e.g. a local one.
    public static final String HOST = System.getProperty("cruze.xmpp.host", "talk.google.com");

    /**
     * Each Timer owns its own thread; every reschedule cancels the old Timer and task and builds
     * new ones, because a cancelled Timer can no longer schedule.
     */
    private TimerTask presenceTask;
    private Timer presenceTimer;

    private TimerTask connectTask;
    private Timer connectTimer;

    private TimerTask reconnectTask;
    private Timer reconnectTimer;

    Roster roster;
    ArrayList<String> users;
    /**
     * Null until setConnection installs a logged-in connection, and set back to null by
     * xmppDisconnect and by failed attempts, so most users check both the reference and its
     * content.
     */
    private AtomicReference<AbstractXMPPConnection> connection = null;
    /**
     * Read by the worker thread and by xmppReset for every reconnect; only the two-argument
     * xmppConnect assigns them.
     */
    public String USERNAME;
    public String PASSWORD;

    public static final int PORT = 5222;
    public static final String SERVICE = "gmail.com";
    public static final String TAG = "Remote";

    /**
     * connectionStatus is true while logged in, initiated is true while connect is running, and
     * keepConnection is true from xmppConnect until xmppDisconnect tears down a live connection;
     * only the connect watchdog reads keepConnection.
     */
    boolean connectionStatus = false;
    boolean initiated = false;
    boolean keepConnection = false;

    private StanzaListener packetListener;
    private ConnectionListener connectionListener;
    XmppProtocol xp;

    /**
     * Cleared by onPostExecute on the main thread once the attempt finishes.
     */
    private XMPPConnectionThread xmppThread = null;

    public XmppAccess(XmppProtocol x)
    {
        xp = x;
    }

    /**
     * Reuses USERNAME and PASSWORD exactly as a previous call left them.
     */
    public void xmppConnect()
    {
        connectionStatus = false;
        keepConnection = true;
        xmppThread = new XMPPConnectionThread();
        xmppThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The watchdog is armed after the worker starts, so if connect is still running after 60
        // s, initiated is still true and the watchdog does nothing.
        setConnectTimer();
    }

    public void xmppConnect(String usr, String password)
    {
        USERNAME = usr;
        PASSWORD = password;
        connectionStatus = false;
        keepConnection = true;
        xmppThread = new XMPPConnectionThread();
        xmppThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        setConnectTimer();
    }

    /**
     * Unregisters this object's ping listener, then uses reflection to remove this connection's
     * PingManager from Smack's static INSTANCES map and shut down that manager's executor. It
     * reads the connection field, so it must run before that field is cleared, and any reflection
     * failure is rethrown as a RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private void killPingThread(){
        try {
            // Making instance of PingManager to properly remove off listener
            PingManager pm = PingManager.getInstanceFor(connection.get());
            // removing listener (Preferably before doing anything with a thread)
            pm.unregisterPingFailedListener(pingFailedListener);
            // Accessing private field INSTANCES using reflection.
            Field instancesField = PingManager.class.getDeclaredField("INSTANCES");
            instancesField.setAccessible(true);
            // INSTANCES is a static field, so it is read with a null target.
            Map<AbstractXMPPConnection, PingManager> INSTANCES = (Map<AbstractXMPPConnection, PingManager>) instancesField.get(null);
            // Removing PingManager from above list
            PingManager pingManager = INSTANCES.remove(connection.get());
            // if pingManager is null that mean it'a already killed. Don't need to do more.
            if (pingManager != null){
                // getting private ExecutorService and shutting down.
                Field executorServiceField = PingManager.class.getDeclaredField("executorService");
                executorServiceField.setAccessible(true);
                ScheduledExecutorService executorService = (ScheduledExecutorService)executorServiceField.get(pingManager);
                // shutdown makes the executor refuse further ping tasks for this manager.
                executorService.shutdown();
            }
        } catch (Exception e) {
            throw new RuntimeException("Reflection error.", e);
        }
    }

    /**
     * The pending reconnect is cancelled first so a queued xmppReset cannot reopen the session
     * being closed. Listeners are removed before disconnect, so the resulting close event no
     * longer reaches connectionListener and no status update comes from it. A
     * NetworkOnMainThreadException from disconnect is swallowed and the field is still cleared,
     * which also stops the presence chain on its next run.
     */
    public void xmppDisconnect()
    {
        cancelReconnectTimer();
        if(connection != null && connection.get() != null)
        {
            keepConnection = false;
            if(packetListener != null) {
                connection.get().removeAsyncStanzaListener(packetListener);
                packetListener = null;
            }
            if(connectionListener != null) {
                connection.get().removeConnectionListener(connectionListener);
                connectionListener = null;
            }

            killPingThread();

            try {
                connection.get().disconnect();
            } catch (NetworkOnMainThreadException ex)
            {}

            connection = null;
            connectionStatus = false;
        }
    }

    /**
     * Runs on the reconnect timer thread and goes through xp for both steps, then reconnects with
     * the stored credentials.
     */
    public void xmppReset()
    {
        if(xp != null && xp.service.get() != null) {
            LogInterface.createLogRecord(xp.service.get(), TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Remote Access", "Reset Connection with Remote Server ");
        }
        xp.xmppDisconnect();
        xp.xmppConnect(USERNAME, PASSWORD);
    }

    /**
     * Acts only when a session is still wanted, no attempt is running and none has succeeded. For
     * example, when connect has ended in failure, initiated and connectionStatus are both false,
     * so the service is asked for a remote network reset.
     */
    public void xmppConnectTimeout()
    {
        if(keepConnection && !initiated && !connectionStatus && xp != null && xp.service.get() != null) {
            LogInterface.createLogRecord(xp.service.get(), TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Remote Access", "Remote Server Connection Timeout");
            xp.service.get().askNetworkReset(BleService.MSG_RESET_TYPE_REMOTE);
        }
    }

    /**
     * Each call replaces any pending watchdog, so repeated xmppConnect calls give only one
     * timeout, 60 s after the last call.
     */
    public void setConnectTimer()
    {
        if(connectTimer != null)
        {
            connectTimer.cancel();
        }
        if(connectTask != null)
        {
            connectTask.cancel();
        }
        connectTimer = new Timer();
        connectTask = new TimerTask()
        {
            @Override
            public void run()
            {
                xmppConnectTimeout();
                connectTimer = null;
                connectTask = null;
            }
        };
        connectTimer.schedule(connectTask, 60000);
    }

    /**
     * Sends available presence at once, then schedules itself again 60 s later on a fresh Timer,
     * cancelling the one whose task is running. The chain stops on the first run that finds the
     * connection field null. connect starts it after login only in static gateway mode.
     */
    public void setPresenceTimer()
    {
        if(presenceTimer != null)
        {
            presenceTimer.cancel();
        }
        if(presenceTask != null)
        {
            presenceTask.cancel();
        }
        if(connection != null) {
            sendPresence();
            presenceTimer = new Timer();
            presenceTask = new TimerTask() {
                @Override
                public void run() {
                    setPresenceTimer();
                }
            };
            presenceTimer.schedule(presenceTask, 60000);
        }
    }

    /**
     * Synchronized so that two concurrent connect calls cannot both pass the check; it refuses
     * when already connected or when an attempt is running. initiated is cleared at the end of
     * connect, outside this lock.
     */
    private synchronized boolean startAttempt() {
        if (connectionStatus || initiated)
            return false;
        initiated = true;
        return true;
    }

    /**
     * Blocking; runs on the AsyncTask worker and returns at once if startAttempt refuses.
     */
    public void connect(final String usr, final String password) {
        if(startAttempt()) {
            int retryCount = 0;

            XMPPTCPConnectionConfiguration connectionConfiguration = XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(usr, password).setServiceName(SERVICE).setHost(HOST).setPort(PORT).build();

            // This local shadows the field. The field changes only through setConnection after a
            // successful login. Both hold the connection strongly, because Smack's own managers
            // hold it only weakly.
            final AtomicReference<AbstractXMPPConnection> connection = new AtomicReference<AbstractXMPPConnection>(new XMPPTCPConnection(connectionConfiguration));
            if(connection != null && connection.get() != null) {
                // Automatic reconnection is switched on before connecting, so Smack retries later
                // drops on its own, and its events reach connectionListener once it is installed.
                ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(connection.get());
                reconnection.enableAutomaticReconnection();

                boolean isConnected = false;
                // Up to three back-to-back attempts with no delay. For example, two failures
                // followed by a success leave retryCount at 2 and isConnected true. Each failure
                // calls setConnection(null), which detaches the listeners from any connection
                // installed earlier and clears the field.
                while (!isConnected && retryCount < 3) {
                    isConnected = true;
                    try {
                        connection.get().connect();
                    } catch (XMPPException ex) {
                        reportExecption(ex.toString());
                        setConnection(null);
                        isConnected = false;
                        retryCount++;
                    } catch (IOException ex) {
                        reportExecption(ex.toString());
                        setConnection(null);
                        isConnected = false;
                        retryCount++;
                    } catch (SmackException ex) {
                        reportExecption(ex.toString());
                        setConnection(null);
                        isConnected = false;
                        retryCount++;
                    }
                }
                if (isConnected) {
                    try {
                        connection.get().login(usr, password);
                        // The field and listeners change only after login succeeds, so messages
                        // and connection events are handled only for an authenticated session.
                        setConnection(connection);
                        if(xp != null && xp.service.get() != null && xp.service.get().preferences.isGatewayModeStatic(xp.service.get())) {
                            setPresenceTimer();
                        }
                    } catch (XMPPException ex) {
                        reportExecption(ex.toString());
                        isConnected = false;
                        setConnection(null);
                    } catch (SmackException ex) {
                        reportExecption(ex.toString());
                        isConnected = false;
                        setConnection(null);
                    } catch (IOException ex) {
                        reportExecption(ex.toString());
                        isConnected = false;
                        setConnection(null);
                    }
                    // On a login failure the TCP session that did connect is closed; the field was
                    // already cleared.
                    if (!isConnected) {
                        connection.get().disconnect();
                    }
                }
                if (isConnected) {
                    // Enables alarm-driven server pings, sets the PingManager interval to 300 s
                    // and sends one ping now. A failure of that ping is only passed to
                    // reportExecption and does not mark the session failed; later ping failures
                    // reach pingFailedListener.
                    if(!ServerPingWithAlarmManager.getInstanceFor(connection.get()).isEnabled()){
                        ServerPingWithAlarmManager.getInstanceFor(connection.get()).setEnabled(true);
                    }
                    PingManager pm = PingManager.getInstanceFor(connection.get());
                    pm.setPingInterval(300); // seconds
                    try {
                        pm.pingMyServer(); // manually send a ping right now
                    } catch (SmackException ex)
                    {
                        reportExecption(ex.toString());
                    }
                    pm.registerPingFailedListener(pingFailedListener);
                }
                // Published for failures as well, so after three failed TCP attempts xp receives
                // false.
                connectionStatus = isConnected;
                xp.xmppServerConnectionStatusUpdate(connectionStatus);
            }
            // Cleared last so that the watchdog and any new attempt see the attempt as finished
            // only after its status has been published.
            initiated = false;
        }
    }

    /**
     * Nothing is sent while the field is null; NotConnectedException is only printed.
     */
    public void sendPresence()
    {
        if(connection != null && connection.get() != null ) {
            Presence presence = new Presence(Presence.Type.available);
            try {
                connection.get().sendStanza(presence);
            }
            catch(SmackException.NotConnectedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void reportExecption(String ex)
    {
    }

    /**
     * A failed ping schedules xmppReset 10 s later, replacing any reset already pending.
     */
    private PingFailedListener pingFailedListener = new PingFailedListener(){
        @Override
        public void pingFailed()
        {
            startReconnectTimer(10);
        }
    };

    /**
     * Detaches both listeners from the current connection and then installs the given one; passing
     * null only detaches and clears the field.
     */
    public void setConnection(AtomicReference<AbstractXMPPConnection> connection) {

        if(this.connection != null && this.connection.get() != null) {
            if(packetListener != null) {
                this.connection.get().removeAsyncStanzaListener(packetListener);
                packetListener = null;
            }
            if(connectionListener != null) {
                this.connection.get().removeConnectionListener(connectionListener);
                connectionListener = null;
            }
        }
        this.connection = connection;
        if(connection != null && connection.get() != null) {
            // Only Message stanzas reach packetListener.
            StanzaFilter filter = new StanzaTypeFilter(Message.class);
            packetListener = new StanzaListener() {

                @Override
                public void processPacket(Stanza stanza) {
                    Message message = (Message) stanza;
                    // Messages whose type string is "control", and messages with no body, are
                    // dropped; all others go to xp with the sender and body.
                    if (!("control").equals(message.getType().toString())) {
                        if (message.getBody() != null) {
                            xp.iLyfRemoteMessageHandler(message.getFrom(), message.getBody());
                        }
                    }
                }
            };
            connection.get().addAsyncStanzaListener(packetListener, filter);

            connectionListener = new ConnectionListener() {
                // Lets reconnectingIn arm the reconnect timer only once per outage; every other
                // event sets it back. For example, a first reconnectingIn(15) schedules a reset in
                // 25 s, and further reconnectingIn calls are ignored until the flag is reset.
                private boolean timeLeftNotifFlag = true;

                @Override
                public void reconnectionSuccessful() {
                    timeLeftNotifFlag = true;
                    // A successful automatic reconnect cancels the forced reset that was pending.
                    cancelReconnectTimer();
                    connectionStatus = true;
                    if(xp != null && xp.service.get() != null) {
                        LogInterface.createLogRecord(xp.service.get(), TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Remote Access", "Remote Serrver Connection Established");
                    }
                    xp.xmppServerConnectionStatusUpdate(connectionStatus);
                }

                @Override
                public void reconnectionFailed(Exception arg0) {
                    timeLeftNotifFlag = true;
                    cancelReconnectTimer();
                    if(xp != null && xp.service.get() != null) {
                        LogInterface.createLogRecord(xp.service.get(), TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Remote Access", "Remote Server Reconnect Failed");
                    }
                    connectionStatus = false;
                    xp.xmppServerConnectionStatusUpdate(connectionStatus);
                }

                @Override
                public void reconnectingIn(int arg0) {
                    if (timeLeftNotifFlag) {
                        timeLeftNotifFlag = false;
                        // The extra 10 s lets Smack's own attempt run before the forced reset
                        // replaces it.
                        restartReconnectTimer(arg0 + 10);
                    }
                }

                @Override
                public void connectionClosedOnError(Exception arg0) {
                    timeLeftNotifFlag = true;
                    // Starts a reset only when none is pending, so it does not replace a timer
                    // already set by reconnectingIn or by a ping failure.
                    if (reconnectTimer == null) {
                        startReconnectTimer(10);
                    }
                    if(xp != null && xp.service.get() != null) {
                        LogInterface.createLogRecord(xp.service.get(), TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Remote Access", "Connection to Remote Server Closed on Error");
                    }
                    connectionStatus = false;
                    xp.xmppServerConnectionStatusUpdate(connectionStatus);

                }

                @Override
                public void connectionClosed() {
                    timeLeftNotifFlag = true;
                    if(xp != null && xp.service.get() != null) {
                        LogInterface.createLogRecord(xp.service.get(), TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Remote Access", "Connection to Remote Server Closed");
                    }
                    connectionStatus = false;
                    xp.xmppServerConnectionStatusUpdate(connectionStatus);

                }

                @Override
                public void authenticated(XMPPConnection xmppConnection, boolean b) {
                }

                @Override
                public void connected(XMPPConnection xmppConnection) {
                    timeLeftNotifFlag = true;
                }

            };
            connection.get().addConnectionListener(connectionListener);
        }
    }

    /**
     * Converts seconds to milliseconds, so 10 becomes 10000. This is a one-shot timer that runs
     * xmppReset on the timer thread and then clears both fields.
     */
    private void startReconnectTimer(int timeInSecs)
    {
        if(reconnectTimer != null)
        {
            reconnectTimer.cancel();
        }
        if(reconnectTask != null)
        {
            reconnectTask.cancel();
        }
        reconnectTimer = new Timer();
        reconnectTask = new TimerTask()
        {
            @Override
            public void run()
            {
                xmppReset();
                reconnectTimer = null;
                reconnectTask = null;
            }
        };
        reconnectTimer.schedule(reconnectTask, timeInSecs * 1000);
    }

    /**
     * Nulling the fields lets connectionClosedOnError see that no reset is pending.
     */
    private void cancelReconnectTimer()
    {
        if(reconnectTimer != null)
        {
            reconnectTimer.cancel();
        }
        if(reconnectTask != null)
        {
            reconnectTask.cancel();
        }
        reconnectTimer = null;
        reconnectTask = null;
    }

    private void restartReconnectTimer(int timeInSecs)
    {
        cancelReconnectTimer();
        startReconnectTimer(timeInSecs);
    }

    /**
     * Blocks for a roster reload when the roster is not loaded; a SmackException or interruption
     * is swallowed and whatever entries are present are returned. Every roster entry's address is
     * listed, whatever its presence.
     */
    private ArrayList<String> createXmppAvailableUserList(Roster roster) {
        ArrayList<String> users = new ArrayList<>();

        if (!roster.isLoaded())
            try {
                roster.reloadAndWait();
            } catch (SmackException ex)
            {}
            catch (InterruptedException ex)
            {}
        Collection<RosterEntry> entries = roster.getEntries();

        for (RosterEntry entry : entries) {
            users.add(entry.getUser());
        }
        return users;
    }

    /**
     * Searches the roster cached by getXmppAvailableUserList, so it needs that call first; it
     * returns null when no entry matches the address.
     */
    public String getXmppUserDisplayName(String user)
    {
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            if(user.equals(entry.getUser())) {
                return entry.getName();
            }
        }
        return null;
    }

    /**
     * When not connected, it returns a new empty list and leaves the cached roster as it was.
     */
    public ArrayList<String> getXmppAvailableUserList() {
        if(connectionStatus) {
            roster = Roster.getInstanceFor(connection.get());
            users = createXmppAvailableUserList(roster);
        }
        else{
            users = new ArrayList<String>();
        }
        return users;
    }

    public void xmppSendMessage(String to, String msg)
    {
        sendMessage(to, msg);
    }

    /**
     * Sends a chat-type message only when connected; send errors are swallowed, so failures are
     * silent to the caller.
     */
    public void sendMessage(String to, String msg) {
        Message xmppMsg = new Message(to, Message.Type.chat);
        xmppMsg.setBody(msg);
        if(connection != null && connection.get() != null && connection.get().isConnected()) {
            try {
                connection.get().sendStanza(xmppMsg);
            } catch (SmackException ex)
            {
            }
        }
    }

    /**
     * Runs connect with the current credential fields on the shared thread pool; onPostExecute
     * runs on the main thread and drops the reference held in xmppThread.
     */
    private class XMPPConnectionThread extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            connect(USERNAME, PASSWORD);
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            xmppThread = null;
        }
    }
}
