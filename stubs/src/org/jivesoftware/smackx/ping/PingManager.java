// Stand-in for Smack's XEP-0199 PingManager (org.jivesoftware.smackx.ping is not in Smack 3.2.1,
// the newest of that line served): it pings the server at a fixed interval while the connection is
// logged in, and tells the listeners when a ping gets no answer.
package org.jivesoftware.smackx.ping;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class PingManager {

	private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Ping");
		t.setDaemon(true);
		return t;
	});

	private final Connection connection;
	private final Set<PingFailedListener> listeners = new CopyOnWriteArraySet<PingFailedListener>();
	private ScheduledFuture<?> task;

	/**
	 * This stub only sends pings. Unlike Smack's PingManager it registers no handler, so pings the
	 * server sends go unanswered.
	 */
	private PingManager(Connection connection) {
		this.connection = connection;
	}

	public static synchronized PingManager getInstanceFor(Connection connection) {
		PingManager manager = instances.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	public synchronized void setPingIntervall(int millis) {
		if (task != null)
			task.cancel(false);
		task = millis > 0 ? timer.scheduleWithFixedDelay(this::pingServer, millis, millis, TimeUnit.MILLISECONDS) : null;
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		listeners.add(listener);
	}

	private void pingServer() {
		if (!connection.isAuthenticated())
			return;
		IQ ping = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<ping xmlns='urn:xmpp:ping'/>";
			}
		};
		ping.setType(IQ.Type.GET);
		ping.setTo(connection.getServiceName());
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		connection.sendPacket(ping);
		Packet answer = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null)
			for (PingFailedListener listener : listeners)
				listener.pingFailed();
	}
}
