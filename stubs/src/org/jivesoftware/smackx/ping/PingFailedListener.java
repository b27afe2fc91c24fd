// Stand-in for Smack's XEP-0199 ping listener (org.jivesoftware.smackx.ping is not in Smack 3.2.1,
// the newest of that line served).
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {
	void pingFailed();
}
